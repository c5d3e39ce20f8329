/*
 * A point that shows a date/time, stored as a string in the output format, re-rendered in the
 * display format inside a read-only text field. The field is refreshed by update(), which runs
 * when the view is created, on init and start, and whenever setValue actually changes the value.
 * init registers this point with the configured target point through addDep. onDep stamps the
 * current time into the value, either every time or only when the value is empty. getMathValue
 * converts the stored time into minutes from a local-time reference for arithmetic use.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.ContentLicensing;
import com.garlaria.client.extensions.StringToDateExtensions;
import com.quanolix.android.Value;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeSetPoint extends Point implements IMathPointDoubleValue {

	public static final String CLSID = "800f8bdc-238e-4224-bada-5e153ebc3fbb";
	public static final String CustomPointClassName = "Time Set";
	/**
	 * Null until createView and again after destroyView; update() checks it, so value changes
	 * without a view only update the stored value.
	 */
	private TextView control = null;
	private String displayFormat;
	private String outputFormat;
	private String targetPoint;
	/**
	 * A positive size selects the inline layout, with a minimum width taken from
	 * getInlineWidth(size).
	 */
	private int size;
	/**
	 * Any value above zero makes onDep overwrite an existing value instead of only filling an
	 * empty one.
	 */
	private int setAlways;

	public TimeSetPoint(CustomPoint cp) throws Exception {
		super(cp);
		ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);

		displayFormat = cp.getString("display", "");
		outputFormat = cp.getString("output", "");
		targetPoint = cp.getString("targetpoint", "");
		size = cp.getInt("size", 0);
		setAlways = cp.getInt("setalways", 0);
	}

	@Override
	public View createView(Context context) {
		super.createView(context, size > 0);

		LinearLayout llControl = new LinearLayout(context);

		control = new EditText(context);

        control.setInputType(InputType.TYPE_CLASS_DATETIME);
        control.setLines(1);
        control.setMaxLines(1);
        control.setGravity(Gravity.CENTER);
        control.setCursorVisible(false);
        // Removing the key listener stops typing into the field, so it only ever shows the text
        // that update() writes.
        control.setKeyListener(null);

        LinearLayout.LayoutParams ctlParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctlParams.weight = 1;
        llControl.addView(control, ctlParams);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        llParams.gravity = Gravity.CENTER_VERTICAL;
        llParams.leftMargin = dpi(2);

		// Inline layout: the control keeps a minimum width and gets an 8 dp left margin; otherwise
		// it is added with default parameters.
		if (size > 0) {
			llControl.setMinimumWidth(getInlineWidth(size));

			LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			vParams.leftMargin = dpi(8);

			this.view.addView(llControl, vParams);
		} else {
			this.view.addView(llControl);
		}

		// The control exists only from this point, so the current value is rendered now rather
		// than waiting for the next change.
		update();

		return this.view;
	}

	@Override
	public void destroyView() {
		super.destroyView();

		// Clearing the reference turns later update() calls into no-ops until a new view is
		// created.
		control = null;
	}

	@Override
	public void init() {
		super.init();

		// An empty or missing targetpoint setting registers nothing, so onDep is then only reached
		// through other registrations.
		if (targetPoint != null && targetPoint.length() > 0) {
            Point targetPt = project.findPoint(targetPoint);
              if (targetPt != null) {
                  targetPt.addDep(this);
              }
        }

		update();
	}

	@Override
	public void start() {
		super.start();

		update();
	}

	@Override
	public void hide() {
		super.hide();
	}

	@Override
	public void setValue(Value value) {
		// The control is refreshed only when setValueInternal reports a real change, which avoids
		// redundant setText calls.
		boolean changed = this.setValueInternal(value);

		if (changed) {
			update();
		}
	}

	@Override
	public void onDep(Point sourcePoint) {
		super.onDep(sourcePoint);

		String temp = this.value().toString();

		boolean defaultVal = temp == null || temp.length() == 0;
		// With setAlways 0, a value of "10:30" is kept; with setAlways 1, the same value is
		// replaced by the current time.
		defaultVal = setAlways > 0 || defaultVal;

		if (defaultVal) {
			Calendar cal = Calendar.getInstance();
			// Routed through setValue so the control re-renders when the stamped time differs from
			// the old value.
			this.setValue(StringToDateExtensions.stringFromDate(cal, outputFormat));
		}
	}

    private void update() {
		if (control == null) {
			return;
        }

		// An unparsable or empty value gives a null calendar, which leaves the field blank.
		Calendar cal = TimePoint.parseDate(this.value.toString(), outputFormat);
		String newVal = "";

        if (cal != null) {
        	newVal = StringToDateExtensions.stringFromDate(cal, displayFormat);
        }

		control.setText(newVal);
    }

    @Override
    public double getMathValue() throws Exception {
		Calendar cal = TimePoint.parseDate(this.value.toString(), outputFormat);

		if (cal == null) {
			// Unparsable values cannot be turned into a number, so they are reported as an error.
			throw new Exception("Invalid date/time");
		}

	    Date nowTime = cal.getTime();

	    TimeZone tz = TimeZone.getDefault();
	    Calendar calendar = java.util.Calendar.getInstance();
	    calendar.setTimeZone(tz);
	    // The default reference is midnight on 1 January 1970 in the device time zone, not UTC, so
	    // results follow local clock time.
	    calendar.set(1970, 0, 1, 0, 0, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    Date compareTime = calendar.getTime();

	    // Values before the early reference are measured from the start of their own day
	    if (nowTime.before(TimePoint.getEarlyReferenceInLocalTimezone())) {
	    	// For such early values the reference becomes midnight of the value's own day, so
	    	// 07:30 on that day yields 450 minutes.
	    	calendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
	    	calendar.set(Calendar.MILLISECOND, 0);
	    	compareTime = calendar.getTime();
	    }

	    // The millisecond difference is divided by 60000 to give minutes, so 2 January 1970 00:00
	    // local time gives 1440.0.
	    double result = (nowTime.getTime() - compareTime.getTime()) / 60000.0;

	    return result;
    }

	@Override
	public boolean isCustomPoint() {
		return true;
	}

}
