/*
 * Numeric entry point that shows an editable text box beside a numpad icon, stores the typed text
 * as its value, and checks it against an optional minimum and maximum range. All settings are read
 * once in the constructor; createView then builds the row, and while the point is editable,
 * afterTextChanged fixes the decimal separator and pushes the text into the value. Tapping the
 * icon opens NumpadDialog, which edits a copy of the text and writes it back through setValue only
 * after number and range checks like those in verify. destroyView clears the control, so later
 * setValue calls change only the stored value.
 */
package com.quanolix.android.project;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.android.Environment;
import com.quanolix.android.InternationalDigitsKeyListener;
import com.quanolix.android.Language;
import com.quanolix.android.Value;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.garronor.iomobile.mda.R;

public class NumpadPoint extends Point implements View.OnClickListener, TextWatcher {
	public static final String CLSID = "4087cccb-f036-408c-86c0-b032163f3795";
	private EditText control;
	
	/**
	 * Maximum number of characters; 0 means no limit, both for the inline box and for the dialog's
	 * buttons.
	 */
	private final int limit;
	/**
	 * When positive, the row gets a minimum width from getInlineWidth(size) and an 8dp left
	 * margin.
	 */
	private final int size;
	private final boolean range;
	private final double rangeMin;
	private final double rangeMax;
	/**
	 * Separator shown and accepted as the decimal point; it is resolved here, so "Auto" never
	 * reaches later code.
	 */
	private final String decimal;
	
	public NumpadPoint(CustomPoint source) throws Exception {
		super(source);
		
		int style = source.getInt("Size", 5);
		this.size = style;
		
		String decimal = source.getString("Decimal", "Auto");
		this.range = source.getBool("Range", false);
		String rangeMinimum = source.getString("RangeMin", "0");
		String rangeMaximum = source.getString("RangeMax", "0");
		this.limit = source.getInt("MaxLength", 0);
		
		// "Auto" or an empty setting takes the separator from Environment's decimal format
		// symbols.
		if ((decimal.equals("Auto")) || (decimal.length()==0)) {
			this.decimal = ""+Environment.getDecimalFormatSymbols().getDecimalSeparator();
		}
		else {
			this.decimal = decimal;
		}
		
		// An unparsable minimum leaves 0.0.
		double min = 0.0;
		try {
			min = Environment.stringToDouble(rangeMinimum);
		} catch (ParseException e) {
		}
		rangeMin = min;

		// an unparsable maximum falls back to the minimum
		double max = min;
		try {
			max = Environment.stringToDouble(rangeMaximum);
		} catch (ParseException e) {
		}
		rangeMax = max;
	}
	
	@Override
	public View createView(Context context) {
		// create common view 
		super.createView(context, this.size>0);

		LinearLayout l = new LinearLayout(context);

		control = new AppCompatEditText(context);
		control.setTransformationMethod(new SingleLineTransformationMethod());
		control.setMaxLines(1);
		control.setLines(1);

		// Shows the stored value with the configured separator, e.g. a stored 1.5 with decimal ','
		// displays as 1,5; other separators are left as they are.
		String value = this.value.toString();
		if (this.decimal.equals(",") && value.contains(".")) {
			value = value.replace(".", this.decimal);
		}
		else if (this.decimal.equals(".") && value.contains(",")) {
			value = value.replace(",", this.decimal);
		}
		control.setText(value);
		
		// With the key listener removed the box takes no typing, and no text watcher is added, so
		// the value never changes from this box.
		if (project.readOnly) {
			control.setKeyListener(null);
		}
		else {
			this.setupText(control);
			
			control.addTextChangedListener(this);
		}
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		p.weight = 1.0f;
		l.addView(control, p);

		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		ip.gravity = Gravity.CENTER_VERTICAL;
		ip.leftMargin = dpi(2);
		ImageView i = new ImageView(context);
		i.setImageResource(R.drawable.numpad);

		if (!project.readOnly) {
			i.setOnClickListener(this);
		}
		l.addView(i, ip);
		
		// put it all together
		if (this.size>0) {
			// size the text box according to its size property
			l.setMinimumWidth(getInlineWidth(this.size));

			LinearLayout.LayoutParams parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			parent.leftMargin = dpi(8);
			this.view.addView(l, parent);
		}
		else {
			this.view.addView(l);
		}

		return this.view;		
	}
	
	private void setupText(TextView view) {
		int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		// Negative input is allowed unless a range with a minimum of 0 or more is set; e.g. range
		// 0..10 gives an unsigned keyboard, range -5..5 a signed one.
		if (!this.range || this.rangeMin<0.0) {
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;		
		}
		view.setInputType(inputType);

		java.util.ArrayList<InputFilter> filters = new java.util.ArrayList<InputFilter>();
		
		// The same sign condition goes to the listener, which serves as key listener and is also
		// added as a filter, so pasted text passes through it too.
		InternationalDigitsKeyListener listener = new InternationalDigitsKeyListener((!this.range || this.rangeMin<0.0), true);			
		view.setKeyListener(listener);
		filters.add(listener); 
			
		if (this.limit>0) {
			// maximum length is blocked with an input filter so it works for even pasting in text
			filters.add(new InputFilter.LengthFilter(this.limit));
		}
		// setFilters replaces any earlier filters, so the dialog's field ends up with exactly this
		// set when setupText runs on it.
		view.setFilters( filters.toArray (new InputFilter[ filters.size() ]) );
	}
	
	@Override
	public void destroyView() {
		super.destroyView();
		// With control null, setValue stops writing to a view that no longer exists.
		control = null;
	}
	
	@Override
	public void verify(List<VerifyProblem> problems) {
		if (!runVisible) {
			// don't verify invisible points
			return;
		}

		String value = this.value.toString();
		// A custom separator such as ';' becomes '.' here; a ',' separator stays in the text and
		// is swapped only for the parse test below.
		if (!".,".contains(this.decimal)) {
			value = value.replace(this.decimal, ".");
		}
		
		// required
		if (value==null || value.length()==0) {
			if (this.required) {
				String problem = Language.get("Point.Numpad.NumericValueRequired");
				problems.add(new VerifyProblem(this, problem));
				return;
			}
			return;
		}
		
		// check numeric
		if (!(isNumericValue(value.replace(this.decimal, ".")) || value.length()==0)) {
			String problem = Language.get("Point.Numpad.NumericValueRequired");
			problems.add(new VerifyProblem(this, problem));
			return;
		}
		
		double doubleValue = 0.0;
		// check numeric
		try {
			doubleValue = Environment.stringToDouble(value);
		}
		catch (Exception ex) {
			String problem = Language.get("Point.Numpad.NumericValueRequired");
			problems.add(new VerifyProblem(this, problem));
			return;
		}
			
		// Both bounds are inclusive: a value equal to rangeMin or rangeMax passes.
		if (this.range && (doubleValue<this.rangeMin)) {
			String problem = Language.getWithFormat("Point.Numpad.LessThanMinimum", value, Double.toString(this.rangeMin));
			problems.add(new VerifyProblem(this, problem));
			return;
		}
		
		if (this.range && (doubleValue>this.rangeMax)) {
			String problem = Language.getWithFormat("Point.Numpad.GreaterThanMaximum", value, Double.toString(this.rangeMax));
			problems.add(new VerifyProblem(this, problem));
			return;
		}
	}
	
	private boolean isNumericValue(String value) {
		try {
			@SuppressWarnings("unused")
			double d = Double.parseDouble(value);
			
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	@Override
	public void setValue(Value value) {
		boolean changed = setValueInternal(value);

		// The box is rewritten only when the value actually changed, and only while the view
		// exists.
		if (changed && control!=null) {
			control.setText(value.toString());
		}
	}

	@Override
	public void onClick(View v) {
		focus();

		// show the numpad
		NumpadDialog dialog = new NumpadDialog();
		dialog.show();
	}

	private class NumpadDialog extends Dialog implements View.OnClickListener {
		private final EditText edit;
		
		public NumpadDialog() {
			// The dialog uses the point's view context, so createView must have run first.
			super(NumpadPoint.this.view.getContext());
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.numpad);
			edit = (EditText)findViewById(R.id.value);
			// The dialog edits a copy; the inline box changes only after a successful save.
			edit.setText(control.getText());
			edit.setSelection(edit.length());
			// Gives the dialog's field the same input type, key listener and length filter as the
			// inline box.
			setupText(edit);
			
			Button save = (Button)findViewById(R.id.save);
			save.setText(Language.get("System.Save"));
			
			Button cancel = (Button)findViewById(R.id.cancel);
			cancel.setText(Language.get("System.Cancel"));
			
			Button decimal = (Button)findViewById(R.id.decimal);
			decimal.setText(NumpadPoint.this.decimal);
			
			// Every Button under the root (digits, decimal, save, cancel and backspace) is routed
			// to onClick.
			hookAllButtons(findViewById(R.id.root));
		}
	
		private void hookAllButtons(View v) {
			if (v instanceof Button) {
				v.setOnClickListener(this);
			}
			else if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup)v;
				
				for (int i=0; i<g.getChildCount(); i++) {
					hookAllButtons(g.getChildAt(i));
				}
			}			
		}
		
		public void onClick(View v) {			
			switch (v.getId()) {
				case R.id.save: {
					save();
					break;
				}
	
				case R.id.cancel: {
					dismiss();
					break;
				}
				
				// backspace
				case R.id.labelLongitude: {
					// Removes the last character whatever the cursor position, then moves the
					// cursor to the end.
					int length = edit.length();
					if (length>0) {
						String value = edit.getText().toString();
						edit.setText(value.substring(0, value.length()-1));
						edit.setSelection(edit.length());
					}
					break;
				}
				
				default: {
					
					// Any other button appends its label; with limit 5 and five characters already
					// entered, the tap is ignored.
					if (NumpadPoint.this.limit == 0 || (edit.length() < NumpadPoint.this.limit)) {
						edit.append(((Button)v).getText());
						edit.setSelection(edit.length());
					}
					break;
				}
			}
		}
		
		private void save() {
			String problem = null;

			String value = edit.getText().toString();
			// Uses the same separator handling and range rules as verify.
			if (!".,".contains(NumpadPoint.this.decimal)) {
				value = value.replace(NumpadPoint.this.decimal, ".");
			}

			try {
				double doubleValue = Environment.stringToDouble(value);

				if (NumpadPoint.this.range) {
					if (doubleValue<NumpadPoint.this.rangeMin) {
						problem = Language.getWithFormat("Point.Numpad.LessThanMinimum", value, Double.toString(NumpadPoint.this.rangeMin));
					}
					else if (doubleValue>NumpadPoint.this.rangeMax) {
						problem = Language.getWithFormat("Point.Numpad.GreaterThanMaximum", value, Double.toString(NumpadPoint.this.rangeMax));
					}
				}
			}
			catch (Exception ex) {
				problem = Language.get("Point.Numpad.NumericValueRequired");
			}

			// When there is a problem, the alert opens over the dialog, which stays open with its
			// text so the user can correct it.
			if (problem!=null) {
				AlertDialog.Builder b = new AlertDialog.Builder(this.getContext());
				b.setTitle(Language.get("Point.ProblemAlertTitle"));
				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.setMessage(problem);
				AlertDialog d = b.create();
				d.setCanceledOnTouchOutside(true);
				d.show();
			}
			else {
				// The raw field text is stored, keeping the user's separator, not the normalized
				// copy used for checking.
				NumpadPoint.this.setValue(Value.String(edit.getText().toString()));
				dismiss();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Hack to support overriding the decimal symbol
		String value = control.getText().toString();
		// Replacing the separator calls setText, which fires this watcher again; the return leaves
		// storing the value to that second pass, which finds nothing to replace.
		if (this.decimal.equals(",") && value.contains(".")) {
			value = value.replace(".", this.decimal);
			// The selection is saved and restored; swapping one character for another keeps the
			// positions valid.
			int selectionStart = control.getSelectionStart();
			int selectionEnd = control.getSelectionEnd();
			control.setText(value);
			if (control.isEnabled()) {
				control.setSelection(selectionStart, selectionEnd);
			}
			return;
		}
		else if (this.decimal.equals(".") && value.contains(",")) {
			value = value.replace(",", this.decimal);
			int selectionStart = control.getSelectionStart();
			int selectionEnd = control.getSelectionEnd();
			control.setText(value);
			if (control.isEnabled()) {
				control.setSelection(selectionStart, selectionEnd);
			}
			return;
		}

		// Uses setValueInternal rather than setValue, so the text is not written back into the box
		// it came from.
		setValueInternal(Value.String(control.getText().toString()));
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
