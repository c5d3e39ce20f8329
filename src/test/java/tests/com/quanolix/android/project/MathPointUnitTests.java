/*
 * Checks that decimal text with either a dot or a comma as separator converts to the same double,
 * under both US and Spanish number formats. Each case compares two converters against one expected
 * value: the private static MathPoint.stringToNumber, reached through reflection, and
 * Environment.stringToDouble. The helper at the end asserts both for a single input.
 */
package tests.com.quanolix.android.project;

import com.quanolix.android.Environment;
import com.quanolix.android.project.MathPoint;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;

import junit.framework.Assert;

import org.junit.Test;

public class MathPointUnitTests {
	@Test
	public void StaticStringToNumber() throws Exception {
		 // The parameter types must match the declared signature exactly, and setAccessible lets
		 // the test call the private method.
		 Method method = MathPoint.class.getDeclaredMethod("stringToNumber", String.class, NumberFormat.class, NumberFormat.class);
		 method.setAccessible(true);
		 NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.US);
		 NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
		 
		 ensureMethodReturnsActual(method, cf, df, "0", 0d);
		 ensureMethodReturnsActual(method, cf, df, "0.0", 0d);
		 ensureMethodReturnsActual(method, cf, df, "0.12345236", 0.12345236d);
		 ensureMethodReturnsActual(method, cf, df, "-0.12345236", -0.12345236d);
		 
		 Assert.assertEquals(0.12345236d, Environment.stringToDouble("0.12345236"));
		 Assert.assertEquals(-0.12345236d, Environment.stringToDouble("-0.12345236"));
		 
		 ensureMethodReturnsActual(method, cf, df, "0", 0d);
		 // Comma input under US formats goes through both converters only as "0,0"; the longer
		 // comma values are checked with stringToDouble alone.
		 ensureMethodReturnsActual(method, cf, df, "0,0", 0d);
		 
		 Assert.assertEquals(0.12345236d, Environment.stringToDouble("0,12345236"));
		 Assert.assertEquals(-0.12345236d, Environment.stringToDouble("-0,12345236"));
	}
	@Test
	public void StaticStringToNumberWithSpanishLocale() throws Exception {
		 Method method = MathPoint.class.getDeclaredMethod("stringToNumber", String.class, NumberFormat.class, NumberFormat.class);
		 method.setAccessible(true);
		 NumberFormat cf = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
		 NumberFormat df = NumberFormat.getNumberInstance(new Locale("es", "ES"));
		 
		 ensureMethodReturnsActual(method, cf, df, "0", 0d);
		 // Dot input under Spanish formats reaches stringToNumber only as "0.0"; the longer dot
		 // values are checked with stringToDouble alone.
		 ensureMethodReturnsActual(method, cf, df, "0.0", 0d);
		 
		 Assert.assertEquals(0.12345236d, Environment.stringToDouble("0.12345236"));
		 Assert.assertEquals(-0.12345236d, Environment.stringToDouble("-0.12345236"));
		 
		 ensureMethodReturnsActual(method, cf, df, "0", 0d);
		 ensureMethodReturnsActual(method, cf, df, "0,0", 0d);
		 ensureMethodReturnsActual(method, cf, df, "0,12345236", 0.12345236d);
		 ensureMethodReturnsActual(method, cf, df, "-0,12345236", -0.12345236d);
		 
		 Assert.assertEquals(0.12345236d, Environment.stringToDouble("0,12345236"));
		 Assert.assertEquals(-0.12345236d, Environment.stringToDouble("-0,12345236"));
	}
	
	private void ensureMethodReturnsActual(Method method, NumberFormat cf, NumberFormat df, String value, Double actual) throws Exception {
		// The null target works because the method is static. Its String result is parsed with
		// Double.valueOf and compared to actual with Double.equals.
		Assert.assertEquals(actual, Double.valueOf((String) method.invoke(null, value, cf, df)));
		Assert.assertEquals(actual, Environment.stringToDouble(value));
	}
}
