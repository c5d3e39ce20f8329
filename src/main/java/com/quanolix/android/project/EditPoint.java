/*
 * Defines an editable text or numeric form point that reads its settings from a project stream and
 * builds an Android edit field. The constructor decodes flags, range, size, length limit and zero
 * padding, and the stream layout depends on project.version. createView turns these settings into
 * an input type, filters, a transformation and optional spin buttons. Typed text flows to the
 * point's value through afterTextChanged and onFocusChange. setValue pushes values back into the
 * field with updating set, so ReadOnlyFilter lets that programmatic text through. verify checks
 * required values, including numeric range bounds.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanolix.android.Environment;
import com.quanolix.android.InternationalDigitsKeyListener;
import com.quanolix.android.Language;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

import java.util.ArrayList;
import java.util.List;

import net.garronor.iomobile.mda.R;

public class EditPoint extends Point implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    private boolean numeric = false;
    private boolean spin = false;
    private boolean range = false;
    private boolean masked = false;
    private int rangeMin = 0;
    private int rangeMax = 100;
    /**
     * Number of lines when above 1; zero or negative makes an inline single-line field whose width
     * comes from getInlineWidth(1 - size).
     */
    private int size = 1;
    /**
     * Maximum text length; zero adds no length filter.
     */
    private int limit = 0;
    /**
     * Length to reach by prepending zeros; zero disables padding.
     */
    private int zeroPad = 0;
    private boolean readOnly = false;
    /**
     * True while code writes the field text, which lets ReadOnlyFilter accept that change.
     */
    private boolean updating = false;
    private boolean isCarriageReturnAllowed = false;

    private CustomEditText control = null;
    private ImageView spinUp = null;
    private ImageView spinDown = null;

    /**
     * Reads must follow the stream order exactly; fields newer than the project version are not
     * read and keep their defaults.
     */
    public EditPoint(Project project, MFCInputStream stream) throws Exception {
        super(project, stream);

        numeric = stream.readBool();
        if (project.version >= 44)
            masked = stream.readBool();
        range = stream.readBool();
        rangeMin = stream.readInt();
        rangeMax = stream.readInt();
        spin = stream.readBool();
        if (project.version >= 10) {
            size = stream.readInt();
        } else if (project.version >= 5) {
            stream.readInt();
            size = stream.readInt();
            size = ((size != 0) && numeric) ? 0 : 1;
        } else {
            size = (numeric) ? 0 : 1;
        }
        // Before version 21 an inline size of 0 becomes -4, so getInlineWidth receives 5 instead
        // of 1.
        if ((project.version < 21) && (size == 0))
            size = -4;

        if (project.version >= 25)
            limit = stream.readInt();

        if (project.version >= 30)
            zeroPad = stream.readInt();

        readOnly = properties.getBool("readonly", false);
        isCarriageReturnAllowed = properties.getBool("allowcarriagereturn", false);
    }

    @Override
    public View createView(Context context) {

        boolean readOnlyLocal;

        // The second argument is true for inline fields, whose size is below 1.
        super.createView(context, size < 1);

        LinearLayout layout = new LinearLayout(context);

        control = new CustomEditText(context, this.isCarriageReturnAllowed);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        layout.addView(control, params);

        // The field is read-only if either the whole project or this point is.
        readOnlyLocal = (project.readOnly || readOnly);

        List<InputFilter> filters = new ArrayList<InputFilter>();

        if (numeric) {
            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

            // Signed input is allowed unless a range with a nonnegative minimum rules negatives
            // out; a range of 0..100 gives unsigned input, and -5..5 gives signed input.
            if (!range || (rangeMin < 0))
                inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            control.setInputType(inputType);

            // The same listener is set as the key listener and also added to the input filters.
            InternationalDigitsKeyListener keyListener = new InternationalDigitsKeyListener((!range || (rangeMin < 0)), true);
            control.setKeyListener(keyListener);
            filters.add(keyListener);
        } else {
            // The text is multi-line only when more than one line is configured.
            int inputType = (size > 1) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
            if (masked) {
                // This adds the password variation to the text class. Masking is applied by
                // the transformation method further down.
                control.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                control.setInputType(inputType);
            }
        }

        if (limit > 0)
            filters.add(new InputFilter.LengthFilter(limit));

        // Read-only mode removes the key listener and replaces any digit or length filter with
        // ReadOnlyFilter alone.
        if (readOnlyLocal) {
            control.setKeyListener(null);
            filters.clear();
            filters.add(new ReadOnlyFilter());
        }

        // Filters are set only when there are any, so otherwise the field keeps its default
        // filters.
        switch (filters.size()) {
            case 0:
                break;
            case 1: {
                control.setFilters(new InputFilter[]{filters.get(0)});
                break;
            }
            default: {
                InputFilter[] array = new InputFilter[filters.size()];
                filters.toArray(array);
                control.setFilters(array);

                break;
            }
        }

        // Masking takes precedence; otherwise inline and one-line fields get the single-line
        // transform, and taller fields get none.
        if (masked) {
            control.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if (size <= 1) {
            control.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            control.setTransformationMethod(null);
        }

        // Spin buttons appear only on numeric fields; both share one layout spec and report to
        // onClick.
        if (numeric && spin) {
            final LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            spinParams.gravity = Gravity.CENTER_VERTICAL;
            spinParams.leftMargin = dpi(2);

            spinUp = new ImageView(context);
            spinUp.setImageResource(R.drawable.spin_up);
            spinUp.setOnClickListener(this);
            layout.addView(spinUp, spinParams);

            spinDown = new ImageView(context);
            spinDown.setImageResource(R.drawable.spin_down);
            spinDown.setOnClickListener(this);
            layout.addView(spinDown, spinParams);
        }

        // Inline fields get a width derived from the negated size, plus room for spin buttons when
        // spin is set; size -4 asks getInlineWidth for 5.
        if (size < 1) {
            int width = getInlineWidth(1 - size);
            if (spin)
                width += dpi(58);
            layout.setMinimumWidth(width);
            control.setMaxWidth(width);

            control.setLines(1);
            control.setMaxLines(1);

            final LinearLayout.LayoutParams inlineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            inlineParams.leftMargin = dpi(8);
            view.addView(layout, inlineParams);
        } else {
            control.setLines(size);
            control.setGravity(Gravity.TOP);
            view.addView(layout);
        }

        // updating is set around setText so ReadOnlyFilter accepts the initial value, and
        // listeners are attached afterwards, so this write does not reach afterTextChanged.
        updating = true;
        control.setText(value.toString());
        updating = false;

        // A read-only field gets no text or focus listeners, so the view never changes its value.
        if (!readOnlyLocal) {
            control.addTextChangedListener(this);
            control.setOnFocusChangeListener(this);
        }

        return view;
    }

    @Override
    public void destroyView() {
        super.destroyView();

        // Dropping these references makes setValue stop writing to a detached field.
        control = null;
        spinUp = null;
        spinDown = null;
    }

    @Override
    public void verify(List<VerifyProblem> problems) {
        // Only points that are both required and runVisible are checked.
        if (!required || !runVisible)
            return;

        String text = value.toString();
        // Numeric text must parse, and a range then bounds it. With a range of 0..100, "150" adds
        // the greater-than-maximum problem and "abc" adds the numeric-value-required problem.
        if (numeric) {
            try {
                double d = Environment.stringToDouble(text);
                if (range) {
                    if (d < rangeMin)
                        problems.add(new VerifyProblem(this, Language.getWithFormat("Point.Numpad.LessThanMinimum", text, Integer.toString(rangeMin))));
                    else if (d > rangeMax)
                        problems.add(new VerifyProblem(this, Language.getWithFormat("Point.Numpad.GreaterThanMaximum", text, Integer.toString(rangeMax))));
                }
            } catch (Exception e) {
                problems.add(new VerifyProblem(this, Language.get("Point.Numpad.NumericValueRequired")));
            }
        } else if (text.length() == 0) {
            // A required non-numeric field fails only when empty, and that problem carries no
            // message.
            problems.add(new VerifyProblem(this, null));
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Reads the field rather than the Editable argument, then pads it with leading zeros; with
        // zeroPad 3, "7" becomes "007". The padded value is stored but not written back into the
        // field.
        String value = control.getText().toString();

        if (zeroPad > 0) {
            while (value.length() < zeroPad)
                value = "0" + value;
        }

        setValueInternal(Value.String(value));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only focus changes on this point's own field count.
        if (v != control)
            return;

        if (!hasFocus) {
            // Commit the typed text once the field loses focus.
            setValue(Value.String(control.getText().toString()));
        }
    }

    /**
     * Pads the value the same way as afterTextChanged, then rewrites the field only when
     * setValueInternal returns true.
     */
    @Override
    public void setValue(Value value) {
        String s;
        if (zeroPad > 0) {
            s = value.toString();
            while (s.length() < zeroPad)
                s = "0" + s;
            value = Value.String(s);
        }

        if (!setValueInternal(value))
            return;

        if (control == null)
            return;

        updating = true;
        control.setText(value.toString());
        updating = false;
    }

    @Override
    protected boolean setValueInternal(Value value) {
        // A point marked read-only in its own properties refuses every value change; project-wide
        // read-only is not checked here.
        if(!this.readOnly)
            return super.setValueInternal(value);
        return false;
    }

    @Override
    public void onClick(View v) {
        // Focus is taken even when the point is read-only.
        focus();

        if (readOnly || project.readOnly)
            return;

        if (v == spinUp || v == spinDown) {
            int increment = (v == spinUp) ? 1 : -1;

            // Text that cannot be parsed counts as 0, so a first spin up gives 1; decimals such as
            // "2.5" also fail integer parsing and restart from 0.
            int number = 0;
            try {
                number = Integer.parseInt(control.getText().toString().trim());
            } catch (Exception e) {
            }

            number += increment;
            // The result is clamped to the range; with 0..10 and the text "10", spin up stays at
            // 10.
            if (range) {
                if (number < rangeMin) {
                    number = rangeMin;
                } else if (number > rangeMax) {
                    number = rangeMax;
                }
            }
            Value newValue = Value.Int(number);
            setValue(newValue);
        }
    }

    /**
     * Cancels any edit by returning the slice of existing text being replaced, except while
     * updating is set, when returning null accepts the change as is.
     */
    private final class ReadOnlyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (updating)
                return null;
            return dest.subSequence(dstart, dend);
        }
    }

    /**
     * Swallows Enter key presses when carriage returns are not allowed, so the keyboard cannot
     * insert a newline.
     */
    class CustomEditText extends AppCompatEditText{

        private boolean isCarriageReturnAllowed = false;

        public CustomEditText(Context context, boolean isCarriageReturnAllowed){
            super(context);
            this.isCarriageReturnAllowed = isCarriageReturnAllowed;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if(!this.isCarriageReturnAllowed) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    //Don't allow entering of enter key
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

    }
}
