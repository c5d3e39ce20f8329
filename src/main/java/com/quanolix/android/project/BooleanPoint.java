/*
 * A form point that offers a tick, a cross and an optional NA button, and stores its answer as one
 * of three configurable label strings. The constructor reads those labels and a display style from
 * the project stream, and converts the older single-number encoding into the current style scale.
 * createView builds only the buttons the style asks for. update lights each button whose label
 * equals the current value's text. Clicks write the matching label through setValue, and a
 * repeated click clears the value; setValue redraws only while a view exists.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

import net.garronor.iomobile.mda.R;

public class BooleanPoint extends Point implements View.OnClickListener {
	private String vtrue = "True";
	private String vfalse = "False";
	private String vna = "NA";
	/**
	 * Selects the buttons shown: below 3 adds tick, above 0 adds cross, exactly 2 adds zero; so 1
	 * gives tick and cross, and 2 gives all three.
	 */
	private int style = 1;
	
	private ImageView tick = null;
	private ImageView cross = null;
	private ImageView zero = null;
	
	public BooleanPoint(Project p, MFCInputStream stream) throws Exception {
		super(p, stream);
		if(p.version >= 7) {
			vtrue = stream.readString();
			vfalse = stream.readString();
			vna = stream.readString();
			// The stored style is zero-based here; e.g. a stored 1 becomes style 2, which shows
			// all three buttons.
			style = stream.readInt()+1;
		} else {
			style = stream.readInt();
			// older projects encode the label set and the style in one number
			int newStyle = style;
			// Older codes pick both labels and button layout; e.g. stored 2 gives Yes/No with
			// style 1 (no NA button), stored 0 gives Yes/No with style 2.
			switch(style) {
			case 0:
			case 2:
				vtrue = "Yes";
				vfalse = "No";
				vna = "NA";
				newStyle = (style == 2) ? 1 : 2;
				break;
			case 1:
			case 3:
				vtrue = "True";
				vfalse = "False";
				vna = "NA";
				newStyle = (style == 3) ? 1 : 2;
				break;
			case 4:
				vtrue = "Safe";
				vfalse = "Unsafe";
				vna = "NA";
				newStyle = 2;
				break;
			case 5:
				vtrue = "1";
				vfalse = "0";
				vna = "99";
				newStyle = 2;
				break;
			// Unrecognised codes keep the default True/False/NA labels and the raw number as the
			// style.
			default:
				break;
			}
			style = newStyle;
		}
	}

	public View createView(Context c) {
		super.createView(c, true);
		
		LinearLayout bs = new LinearLayout(c);
		
		ImageView bar = new ImageView(c);
		bar.setImageResource(R.drawable.boolean_bar);
		bs.addView(bar);
		
		if(style < 3) {
			tick = new ImageView(c);
			tick.setImageResource(R.drawable.boolean_tick_off);
			tick.setOnClickListener(this);
			bs.addView(tick);
			
			bar = new ImageView(c);
			bar.setImageResource(R.drawable.boolean_bar);
			bs.addView(bar);
		}
		
		if(style > 0) {
			cross = new ImageView(c);
			cross.setImageResource(R.drawable.boolean_cross_off);
			cross.setOnClickListener(this);
			bs.addView(cross);
			
			bar = new ImageView(c);
			bar.setImageResource(R.drawable.boolean_bar);
			bs.addView(bar);
		}
		
		if(style == 2) {
			zero = new ImageView(c);
			zero.setImageResource(R.drawable.boolean_zero_off);
			zero.setOnClickListener(this);
			bs.addView(zero);
			
			bar = new ImageView(c);
			bar.setImageResource(R.drawable.boolean_bar);
			bs.addView(bar);
		}
		
		view.addView(bs);

		// Sets the initial on/off images from the value already held, so the image views must
		// exist before this call.
		update();

		return view;
	}

	public void destroyView() {
		super.destroyView();
		
		// Cleared with the view; setValue checks view for null before calling update, which uses
		// these references.
		tick = null;
		cross = null;
		zero = null;
	}

	public void setValue(Value value) {
		// A false result means the value was not taken, so there is nothing to redraw.
		if(!setValueInternal(value))
			return;
		
		if(view == null)
			return;
		
		update();
	}
	
	private void update() {
		// Matching is exact text, so a value equal to no label leaves every button off.
		String s = value.toString();
		
		if(style < 3)
			tick.setImageResource(s.equals(vtrue) ? R.drawable.boolean_tick_on : R.drawable.boolean_tick_off);

		if(style > 0)
			cross.setImageResource(s.equals(vfalse) ? R.drawable.boolean_cross_on : R.drawable.boolean_cross_off);

		if(style == 2)
			zero.setImageResource(s.equals(vna) ? R.drawable.boolean_zero_on : R.drawable.boolean_zero_off);
	}

	@Override
	public void onClick(View v) {
		focus();
		hideIME();
		
		// Focus and keyboard hiding still happen in read-only projects; only the change is
		// blocked.
		if(project.readOnly)
			return;
		
		String current = value.toString();
		String s;
		
		if(v == tick) {
			s = vtrue;
		} else if(v == cross) {
			s = vfalse;
		} else if(v == zero) {
			s = vna;
		} else {
			s = null;
		}
		
		// clicking the selected option again clears the value
		if(s != null && s.length() > 0 && s.equals(current))
			s = null;
		
		// A cleared selection, an unknown view or an empty label all store Empty rather than an
		// empty string.
		if(s != null && s.length() != 0) {
			setValue(Value.String(s));
		} else {
			setValue(Value.Empty());
		}
	}
}
