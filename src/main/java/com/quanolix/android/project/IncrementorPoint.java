/*
 * Provides a form field whose value is a counter number, stored in the app-private "Incrementor"
 * shared preferences under the point's Unique key. nextValue either reads the stored counter or
 * takes a typed number, stores that number plus the increment, and writes the formatted text into
 * the point's value. Tapping the spin image advances the counter. While the box is editable,
 * gaining focus saves its text in previous, and losing focus parses any change and restarts the
 * counter from it. A non-null previous marks an uncommitted edit, which onClick and destroyView
 * commit first.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Environment;
import com.quanolix.android.Value;

import java.text.ParseException;

import net.garronor.iomobile.mda.R;

public class IncrementorPoint extends Point implements View.OnClickListener, View.OnFocusChangeListener
{
	public final static String CLSID = "ab10ecca-675d-4628-b5ce-7e1d780b130e";
	
	// MDS Attributes
	private final String key;
	/**
	 * Counter used when the preferences hold nothing yet for key.
	 */
	private final int initial;
	/**
	 * Added to each issued number to form the next stored counter.
	 */
	private final int increment;
	/**
	 * Template in which %value% becomes the number and %unitid% becomes Project.getUnitID();
	 * without %value%, nextValue shows Error instead.
	 */
	private final String format;
	private final int size;
	private final boolean readOnly;
	private final boolean manual;
	
	private TextView control;
	/**
	 * Text captured on focus gain; non-null means an edit may be pending, null means none.
	 */
	private String previous;
		
	public IncrementorPoint(CustomPoint p) throws Exception
	{
		super(p);
		
		// MDS Attributes
		key = p.getString("Unique", "Unnamed");
		initial = p.getInt("Initial", 1);
		increment = p.getInt("Increment", 1);
		format = p.getString("Format", "%value%");
		size = p.getInt("Size", 5);
		readOnly = p.getBool("ReadOnly", true);
		manual = p.getBool("Manual", false);
	}
	
	@Override
	public void show()
	{
		super.show();
		
		// Numbers are issued only for an empty, non-manual point, so showing a filled point again
		// does not consume another number.
		if (manual == false && value.toString().length() == 0)
			nextValue(false, 0);
	}
	
	@Override
	public View createView(Context context)
	{
		super.createView(context, size > 0);
		
		LinearLayout layout = new LinearLayout(context);
			
		control = new AppCompatEditText(context);
		control.setTransformationMethod(new SingleLineTransformationMethod());
		
		// With no key listener the box cannot be typed into; read-only is enforced through this.
		if (readOnly || project.readOnly)
			control.setKeyListener(null);
		
		control.setMaxLines(1);
		control.setLines(1);
		
		control.setText(value.toString());
		
		// The focus listener is attached only when the box is editable; otherwise previous stays
		// null and every tap on the image advances the counter.
		if (readOnly == false && project.readOnly == false)
			control.setOnFocusChangeListener(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		layout.addView(control, params);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = dpi(2);
	
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.spin_right);
		
		// The point's own readOnly does not block the image; only a read-only project does.
		if (project.readOnly == false)
			imageView.setOnClickListener(this);
		
		layout.addView(imageView, params);
				
		if (size > 0)
		{
			layout.setMinimumWidth(getInlineWidth(size));
	
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = dpi(8);
			
			this.view.addView(layout, layoutParams);
		}
		else
		{
			this.view.addView(layout);
		}
		
		return this.view;
	}
	
	@Override
	public void destroyView()
	{
		// Commits an edit in progress before control is dropped; without this, a typed number
		// would be lost when the view goes away.
		if (previous != null)
			onFocusChange(control, false);
		
		super.destroyView();
		control = null;
		previous = null;
	}
	
	@Override
	public void setValue(Value x)
	{
		if (setValueInternal(x) && control != null)
			control.setText(x.toString());
	}
	
	@Override
	public void onClick(View view)
	{
		this.focus();
		
		// A tap during an edit applies the typed number instead of issuing the next one.
		if (previous != null)
			onFocusChange(control, false);
		else
			nextValue(false, 0);
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			previous = control.getText().toString();
		}
		else if (previous != null)
		{
			String text = control.getText().toString();
			
			// Unchanged text commits nothing and leaves the counter as it was.
			if (text.equals(previous))
			{
				previous = null;
				return;
			}
			
			// Prefix and suffix are stripped only when the format holds exactly one %value% (7
			// characters). Example: format "A-%value%-X" with text "A-42-X" gives prefix "A-",
			// suffix "-X", and parsed text "42".
			int index0 = format.indexOf("%value%");
			int index1 = format.indexOf("%value%", index0 + 1);
			
			if (index0 >= 0 && index1 < 0)
			{
				String prefix = format.substring(0, index0);
				String suffix = format.substring(index0 + 7);
				
				// The length check prevents prefix and suffix from overlapping on short text.
				if (text.length() >= prefix.length() + suffix.length() && text.startsWith(prefix) && text.endsWith(suffix))
					text = text.substring(prefix.length(), text.length() - suffix.length());
			}
			
			try
			{
				// The typed number becomes the issued value, and the stored counter becomes that
				// number plus increment.
				nextValue(true, Environment.stringToInt(text));
			}
			catch (ParseException x)
			{
				// Unparsable input only restores the displayed text; the value and the stored
				// counter are untouched.
				control.setText(previous);
			}
			
			previous = null;
		}
	}
	
	private void nextValue(boolean manual, int previousValue)
	{
		if (key.length() == 0 || format.contains("%value%") == false)
		{
			setValue("Error");
			return;
		}
		
		SharedPreferences preferences = Application.instance().getSharedPreferences("Incrementor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		
		// Example: initial 1, increment 1, nothing stored: next is 1, 2 is stored, and the value
		// becomes "1"; the following call reads 2 and stores 3.
		int next = (manual ? previousValue : preferences.getInt(key, initial));
		
		editor = preferences.edit();
		editor.putInt(key, next + this.increment);
		// commit writes synchronously, so the counter is persisted before the new value is shown.
		editor.commit();
		
		setValue(format.replace("%value%", Environment.intToString(next)).replace("%unitid%", Project.getUnitID()));
	}
}
