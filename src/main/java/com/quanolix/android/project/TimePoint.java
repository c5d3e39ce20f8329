/*
 * Implements a date/time form point whose value is a string written in the output pattern and
 * shown in the display pattern, both built from brace tokens such as {year} or {hour-24:2}.
 * parseDate turns a token pattern into a SimpleDateFormat to read values back, and
 * StringToDateExtensions.stringFromDate writes them. A tap either stamps the current time or opens
 * a date picker, a time picker, or a date picker followed by a time picker. Each picker callback
 * merges its fields into the parsed current value. getMathValue exposes the value as minutes for
 * calculations.
 */
package com.quanolix.android.project;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garlaria.client.extensions.StringToDateExtensions;
import com.quanolix.android.Language;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.garronor.iomobile.mda.R;

public class TimePoint extends Point implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, IMathPointDoubleValue {

    private String display = "{weekday-short} {day} {month-short}, {year}"; // Utilised for display on form
    private String output = "{year}-{month:2}-{day:2}"; // Utilised for both input and output from dialog pickers.
    private int picker = 2; // 0=none (tapping sets the current time), otherwise a picker dialog is shown.
    /**
     * When set, show fills an empty value with the current time.
     */
    private boolean setDefault = false;
    /**
     * When set, tapping can no longer change a value once it is non-empty.
     */
    private boolean setLock = false;
    private int size = 0; // 0=default size.

    public TimePoint(Project parent, MFCInputStream stream) throws Exception {
        super(parent, stream);

        // Newer projects store both patterns directly. Older ones store numeric format codes,
        // which are turned into an equivalent display pattern below.
        if (project.version >= 33) {
            display = stream.readString();
            output = stream.readString();
            picker = stream.readInt();
            setDefault = stream.readBool();
            setLock = stream.readBool();
            size = stream.readInt();
        } else {
            int displayFormat = stream.readInt();
            int timeFormat = 0;

            if (project.version >= 4) timeFormat = stream.readInt();

            setDefault = stream.readBool();

            if (project.version >= 6) setLock = stream.readBool();

            if (project.version >= 19) size = stream.readInt();

            if (project.version < 21) size = size * 5;

            switch (displayFormat) {
                case 0:
                    display = "";
                    break;
                case 1:
                    display = "{year}-{month}-{day}";
                    break;
                case 2:
                    display = "{day}-{month}-{year}";
                    break;
                case 3:
                    display = "{month}-{day}-{year}";
                    break;
                case 4:
                    display = "{day}-{month-short}-{year}";
                    break;
                default:
                    display = "UNKNOWN-FORMAT";
                    break;
            }

            // The space is added only when both a date part and a time part exist. For example,
            // date code 2 with time code 1 gives "{day}-{month}-{year} {hour-24:2}:{minute:2}".
            if (timeFormat > 0 && display.length() > 0) {
                display += " ";
            }
            switch (timeFormat) {
                case 0:
                    display = display + "";
                    break;
                case 1:
                    display = display + "{hour-24:2}:{minute:2}";
                    break;
                case 2:
                case 3:
                    display = display + "{hour-24:2}:{minute:2}:{second:2}";
                    break;
                case 4:
                    display = display + "{hour-24:2}:{minute:2}:{second:2}:{millisecond:3}";
                    break;
                default:
                    display = display + "UNKNOWN-FORMAT";
                    break;
            }

            // Legacy points use one pattern for both storage and display. With picker 0, a tap
            // stamps the current time instead of opening a dialog.
            output = display;
            picker = 0;
        }
    }

    /**
     * Returns null for a null or empty value, or one that does not match the pattern, so callers
     * treat all three cases as unset. Parsing uses the default locale and time zone.
     */
    public static Calendar parseDate(String value, String format) {
        if (value == null) return null;

        if (value.length() == 0) return null;

        // Quotes the whole pattern and then reopens the quotes around each token, with literal
        // apostrophes hidden behind a marker. For "{year}-{month:2}" this yields
        // "''{year}'-'{month:2}''".
        String fmt = "'" + format.replace("'", "(!!#!!)").replace("{", "'{").replace("}", "}'") + "'";
        // Empty quote pairs are dropped first, and only then is the marker restored as an escaped
        // apostrophe, so real apostrophes survive. The example becomes "{year}'-'{month:2}" here
        // and "yyyy'-'MM" after the token replacements.
        fmt = fmt.replace("''", "").replace("(!!#!!)", "''");
        // Each replacement matches a whole braced token, so "{month}" does not touch
        // "{month-short}" and the order of these calls does not matter.
        fmt = fmt.replace("{day}", "d").replace("{day:2}", "dd").
                replace("{month}", "M").replace("{month:2}", "MM").
                replace("{year}", "yyyy").replace("{year:2}", "yy").
                replace("{millisecond}", "S").replace("{millisecond:3}", "SSS").
                replace("{second}", "s").replace("{second:2}", "ss").
                replace("{minute}", "m").replace("{minute:2}", "mm").
                replace("{hour-12}", "h").replace("{hour-12:2}", "hh").
                replace("{hour-24}", "H").replace("{hour-24:2}", "HH").
                replace("{weekday-short}", "EEE").replace("{weekday-long}", "EEEE").
                replace("{month-short}", "MMM").replace("{month-long}", "MMMM").
                replace("{am-pm}", "aa").replace("{AM-PM}", "aa"); // Both AM/PM forms map to the single Android pattern.

        Date date = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt, Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            date = simpleDateFormat.parse(value);
        } catch (Exception e) {
            return null;
        }
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // Point overrides:

    private TextView control = null;

    public View createView(Context context) {
        super.createView(context, (size > 0));

        // Text field:
        LinearLayout inputLayout = new LinearLayout(context);

        control = new EditText(context);
        control.setInputType(InputType.TYPE_CLASS_DATETIME);
        control.setLines(1);
        control.setMaxLines(1);
        control.setGravity(Gravity.CENTER);
        control.setCursorVisible(false);
        // With no key listener and a hidden cursor, the field cannot be typed into, so values
        // arrive only through the click handler and the pickers.
        control.setKeyListener(null);
        // Read-only projects get no click handlers, so the field only displays the value.
        if (!project.readOnly) control.setOnClickListener(this);

        LinearLayout.LayoutParams controlLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        controlLayoutParams.weight = 1;

        inputLayout.addView(control, controlLayoutParams);

        // Icon field:
        LinearLayout.LayoutParams clockLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        clockLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        clockLayoutParams.leftMargin = dpi(2);

        ImageView clock = new ImageView(context);
        clock.setImageResource(R.drawable.clock);
        if (!project.readOnly) clock.setOnClickListener(this);
        inputLayout.addView(clock, clockLayoutParams);

        // Add layout:
        if (size > 0) {
            // A positive size gives the input a minimum inline width and a left margin. With size
            // 0 it is added with default layout parameters.
            inputLayout.setMinimumWidth(getInlineWidth(size));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.leftMargin = dpi(8);
            view.addView(inputLayout, layoutParams);
        } else {
            view.addView(inputLayout);
        }

        // Fills the field immediately; update does nothing while control is null.
        update();

        return view;
    }

    public void destroyView() {
        super.destroyView();

        control = null;
    }

    private void update() {
        if (control == null) return;
        // The stored value is read with the output pattern and re-rendered with the display
        // pattern. An empty or unparseable value shows the tap prompt instead.
        Calendar calendar = parseDate(value.toString(), output);
        if (calendar != null) {
            control.setText(StringToDateExtensions.stringFromDate(calendar, display));
        } else {
            control.setText(Language.get("Point.Time.TapToSet"));
        }
    }

    @Override
    public void setValue(Value value) {
        // Redraws only when the value actually changed.
        if (!setValueInternal(value)) return;

        update();
    }

    @Override
    public void show() {
        super.show();

        if (setDefault) {
            // Only an empty value is replaced, so a saved value survives reopening the form.
            if (value.toString().length() == 0) {
                setValue(StringToDateExtensions.stringFromDate(Calendar.getInstance(), output));

            }
        }
    }

    // View.OnClickListener overrides:

    public void onClick(View view) {
        if (setLock) {
            // A locked point can still be set once while it is empty.
            if (value.toString().length() > 0) return;
        }
        if (picker == 0) {
            setValue(StringToDateExtensions.stringFromDate(Calendar.getInstance(), output));
        } else {
            // The picker opens on the current value, or on the current time when the value is
            // empty or unparseable.
            Calendar calendar = parseDate(value.toString(), output);
            if (calendar == null) calendar = Calendar.getInstance();

            // Any date token selects the date picker, which chains to the time picker itself. Only
            // a pattern with time tokens and no date tokens opens the time picker directly, and a
            // pattern with neither does nothing. The clock is 24-hour unless the pattern uses
            // {hour-12.
            if (output.contains("{day") || output.contains("{month") || output.contains("{year") || output.contains("{week")) {
                Dialog dialog = new DatePickerDialog(view.getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else if (output.contains("{hour") || output.contains("{minute") || output.contains("{second")) {
                Dialog dialog = new TimePickerDialog(view.getContext(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), (!output.contains("{hour-12")));
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
    }

    // DatePickerDialog.OnDateSetListener implementation:

    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Ignore calls while the picker isn't shown:

        if (!datePicker.isShown()) return;

        // Commence normal processing.

        Calendar calendar = parseDate(value.toString(), output);
        if (calendar == null) calendar = Calendar.getInstance();

        // Only the date fields change, so any time already in the value is kept.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // The value is stored before the time picker opens, so the chosen date stays even if that
        // picker is dismissed. onTimeSet then re-parses this stored value, which keeps the date.
        setValue(StringToDateExtensions.stringFromDate(calendar, output));

        if (output.contains("{hour") || output.contains("{minute") || output.contains("{second")) {
            Dialog dialog = new TimePickerDialog(datePicker.getContext(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), (!output.contains("{hour-12")));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    // TimePickerDialog.OnTimeSetListener implementation:

    public void onTimeSet(TimePicker view, int hour, int minute) {

        Calendar calendar = parseDate(value.toString(), output);
        if (calendar == null) calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed because the time picker offers no control for them.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        setValue(StringToDateExtensions.stringFromDate(calendar, output));
    }

    public static Date earlyReferenceInLocalTimezone = null;

    public static Date getEarlyReferenceInLocalTimezone() throws ParseException {
        // Computed on the first call in the default time zone and reused by every point
        // afterwards.
        if (earlyReferenceInLocalTimezone == null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            earlyReferenceInLocalTimezone = formatter.parse("19700103000000");
        }
        return earlyReferenceInLocalTimezone;
    }

    // IMathPointDoubleValue
    public double getMathValue() throws Exception {
        // Throws when the value is empty or does not parse, so calculations fail instead of using
        // zero.
        Calendar pointValue = parseDate(value.toString(), output);
        if (pointValue == null) throw new Exception("Invalid date/time");

        Date point = pointValue.getTime();

        TimeZone datesTimeZone = TimeZone.getDefault();

        Calendar ref1970 = Calendar.getInstance();
        ref1970.setTimeZone(datesTimeZone);
        // Local midnight at the start of the epoch year in the default time zone, so results count
        // local clock minutes.
        ref1970.set(1970, 0, 1, 0, 0, 0);
        ref1970.set(Calendar.MILLISECOND, 0);
        Date zero = ref1970.getTime();

        // Values before 1970-01-03 are measured from midnight of their own date, so the result is never negative.

        if (point.before(getEarlyReferenceInLocalTimezone())) {
            // SimpleDateFormat fills a missing date with the start of its epoch. A time-only value
            // such as 01:30 is therefore measured from its own midnight and yields 90.
            ref1970.set(pointValue.get(Calendar.YEAR), pointValue.get(Calendar.MONTH), pointValue.get(Calendar.DATE), 0, 0, 0);
            ref1970.set(Calendar.MILLISECOND, 0);
            zero = ref1970.getTime();
        }

        // Minutes since the reference point.

        return ((point.getTime() - zero.getTime()) / 60000.0);
    }
}
