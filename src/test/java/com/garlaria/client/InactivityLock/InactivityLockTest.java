package com.garlaria.client.InactivityLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import com.garlaria.client.R;
import com.quanolix.android.Application;
import com.quanolix.android.BrandedAboutActivity;
import com.quanolix.android.FingerprintActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the handler's thread reads the time from Robolectric's clock.
@Config(instrumentedPackages = "com.garlaria.client.InactivityLock")
public class InactivityLockTest {

	@Test
	public void lockShowsOverTheCurrentScreenOnceTheInactivityMinutesPass() throws Exception {
		Application app = Application.instance();
		app.getSharedPreferences().edit().putString("security_pin", "2580").putInt("inactivity_minutes", 1).apply();
		Activity screen = Robolectric.buildActivity(BrandedAboutActivity.class).setup().get();
		// Android reports that screen on top of the app's task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen.getComponentName();
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

		app.resetInactivityHandler();
		Thread.sleep(1500);
		assertNull(shadowOf(screen).getNextStartedActivity());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		Intent lock = null;
		for (int i = 0; i < 50 && lock == null; i++) {
			Thread.sleep(100);
			lock = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(PinLockActivity.ViewMode.UnlockApp.ordinal(), lock.getIntExtra("ViewMode", -1));
		assertTrue(app.getSharedPreferences().getBoolean("is_app_locked", false));
	}

	@Test
	public void enrolledFingerprintUnlocksTheLockScreen() {
		Application app = Application.instance();
		app.getSharedPreferences().edit().putString("security_pin", "2580").putBoolean("touch_id_enabled", true).apply();
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		Security.addProvider(new DeviceKeyStore());
		try {
			// Settings confirm the finger before switching fingerprint unlock on.
			FingerprintActivity confirm = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
			sensor.authenticationSucceeds();
			assertEquals(FingerprintActivity.FingerprintResult.Success.ordinal(),
					shadowOf(confirm).getResultIntent().getIntExtra("FingerprintResult", -1));

			Intent intent = new Intent(app, PinLockActivity.class).putExtra("ViewMode", PinLockActivity.ViewMode.UnlockApp.ordinal());
			PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();
			assertEquals(View.VISIBLE, lock.findViewById(R.id.passcodeFingerprint).getVisibility());
			sensor.authenticationFails();
			assertFalse(lock.isFinishing());
			sensor.authenticationSucceeds();
			assertTrue(lock.isFinishing());
			assertEquals(PinLockActivity.ResultMode.CloseLockedScreen.ordinal(),
					shadowOf(lock).getResultIntent().getIntExtra("ResultMode", -1));
		} finally {
			Security.removeProvider("AndroidKeyStore");
		}
	}

	/** Stands in for the device's key store, which the JVM lacks: the keys the app generates, by alias. */
	public static class DeviceKeyStore extends Provider {
		static final Map<String, Key> keys = new HashMap<String, Key>();

		DeviceKeyStore() {
			super("AndroidKeyStore", 1.0, "device key store");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Generator.class.getName());
		}

		public static class Generator extends KeyGeneratorSpi {
			private String alias;

			protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
			protected void engineInit(SecureRandom random) { }
			protected void engineInit(int size, SecureRandom random) { }
			protected SecretKey engineGenerateKey() {
				SecretKey key = new SecretKeySpec(new byte[16], "AES");
				keys.put(alias, key);
				return key;
			}
		}

		public static class Store extends KeyStoreSpi {
			public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
			public Certificate[] engineGetCertificateChain(String alias) { return null; }
			public Certificate engineGetCertificate(String alias) { return null; }
			public Date engineGetCreationDate(String alias) { return null; }
			public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
			public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
			public void engineSetCertificateEntry(String alias, Certificate cert) { }
			public void engineDeleteEntry(String alias) { keys.remove(alias); }
			public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
			public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
			public int engineSize() { return keys.size(); }
			public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
			public boolean engineIsCertificateEntry(String alias) { return false; }
			public String engineGetCertificateAlias(Certificate cert) { return null; }
			public void engineStore(OutputStream stream, char[] password) { }
			public void engineLoad(InputStream stream, char[] password) { }
		}
	}
}
