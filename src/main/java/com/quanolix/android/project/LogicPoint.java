/*
 * Turns one or two conditions on other points' values into a three-state result: 0 unknown, 1
 * false, 2 true. The constructor reads the conditions, the three output strings and child point
 * ids from the stream. init registers this point as a dependant of its source points, and each
 * child as a dependant of this point. show and onDep evaluate the result, store the matching
 * output string as this point's value, and switch the children's run visibility on only while the
 * result is true and this point is itself run-visible.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.view.View;

import com.quanolix.android.Environment;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

public class LogicPoint extends Point {

	/**
	 * Last result of evaluate (0, 1 or 2), read by updateValue.
	 */
	private int			lastState;
	private boolean		lastVisible;

	private String[]	source				= new String[2];
	private int[]		condition		= new int[2];
	private String[]	test			= new String[2];
	private int			combine			= 0;
	private String		vunknown		= "";
	private String		vfalse			= "False";
	private String		vtrue			= "True";

	/**
	 * Ids of the points whose run visibility this point drives.
	 */
	private int[]		children		= null;

	public LogicPoint(Project project, MFCInputStream stream) throws Exception {
		super(project, stream);
		source[0] = stream.readString();
		condition[0] = stream.readInt();
		test[0] = stream.readString();
		// Second condition and how to combine it with the first
		if (project.version >= 35) {
			combine = stream.readInt();
			source[1] = stream.readString();
			condition[1] = stream.readInt();
			test[1] = stream.readString();
		}
		if (project.version >= 29)
			vunknown = stream.readString();
		if (project.version >= 28)
			vfalse = stream.readString();
		if (project.version >= 28)
			vtrue = stream.readString();
		if (project.version < 18)
			visible = true;
		children = new int[stream.readCount()];
		for (int i = 0; i < children.length; i++)
			children[i] = stream.readInt();
	}

	@Override
	public void init() {
		super.init();
		Point point;
		point = project.findPoint(source[0]);
		if (point != null)
			point.addDep(this);
		// The second source only matters when the conditions are combined, so it is only watched
		// then.
		if (combine > 0) {
			point = project.findPoint(source[1]);
			if (point != null)
				point.addDep(this);
		}
		for (int item : children) {
			point = project.findPoint(item);
			if (point != null)
				addDep(point);
		}
		project.resolve(vtrue, this);
		project.resolve(vfalse, this);
		project.resolve(vunknown, this);
	}

	@Override
	public void show() {
		super.show();
		lastState = evaluate();
		lastVisible = runVisible && lastState == 2;
		updateValue();
		// Passing false sets the children's visibility without re-evaluating them, as on first
		// display.
		updateVisibility(false);
	}

	@Override
	public void onDep(Point point) {
		int checkState = evaluate();
		boolean checkVisible = runVisible && checkState == 2;
		lastState = checkState;
		updateValue();
		// The value is refreshed on every change, but the children are told only when the
		// visibility flips.
		if (lastVisible != checkVisible) {
			lastVisible = checkVisible;
			updateVisibility(true);
		}
	}

	private void updateValue() {
		// An unnamed point keeps no value; only its effect on the children counts.
		if (name.length() == 0)
			return;
		switch (lastState) {
		case 0:
			setValue(vunknown);
			break;
		case 1:
			setValue(vfalse);
			break;
		case 2:
			setValue(vtrue);
			break;
		}
	}

	private boolean updateVisibility(boolean changed) {
		boolean visibleChanged = false;
		for (int item : children) {
			Point point = project.findPoint(item);
			if (point != null && point.setRunVisible(lastVisible)) {
				visibleChanged = true;
				if (changed) {
					// Only logic and link children are re-evaluated, so a visibility change
					// cascades down nested logic points.
					if (point instanceof LogicPoint || point instanceof LinkPoint) {
						point.onDep(this);
					}
				}
			}
		}
		return visibleChanged;
	}

	private int evaluate() {
		boolean[] results = new boolean[2];
		int[] states = new int[2];
		Point point;
		String value;
		String test;
		double num1 = 0.0;
		double num2 = 0.0;
		for (int i = 0; i < 2; i++) {
			point = project.findPoint(source[i]);
			// A missing source point makes the whole result unknown, even when the other condition
			// would decide it.
			if (point == null)
				return 0;
			value = LowercaseStringCache.LowercaseOf(point.value.toString());
			test = LowercaseStringCache.LowercaseOf(project.resolve(this.test[i], null));
			results[i] = false;
			boolean isDouble = false;
			// Conditions 2 to 5 compare numbers and hold only if both value and test parse; with
			// value "abc", condition 2 is false, not unknown.
			if (condition[i] > 1 && condition[i] < 6) {
				try {
					num1 = Environment.stringToDouble(value);
					isDouble = true;
				} catch (Exception exception) {
					isDouble = false;
				}
				try {
					num2 = Environment.stringToDouble(test);
				} catch (Exception exception) {
					isDouble = false;
				}
			}
			switch (condition[i]) {
			case 0:
				if (value.equals(test))
					results[i] = true;
				break;
			case 1:
				if (!value.equals(test))
					results[i] = true;
				break;
			case 2:
				if (isDouble && num1 < num2)
					results[i] = true;
				break;
			case 3:
				if (isDouble && num1 > num2)
					results[i] = true;
				break;
			case 4:
				if (isDouble && num1 <= num2)
					results[i] = true;
				break;
			case 5:
				if (isDouble && num1 >= num2)
					results[i] = true;
				break;
			case 6:
				if (value.indexOf(test) >= 0)
					results[i] = true;
				break;
			case 7:
				if (value.indexOf(test) < 0)
					results[i] = true;
				break;
			}
			if (results[i]) {
				// TRUE
				states[i] = 2;
			} else if (value.length() == 0) {
				// UNKNOWN
				states[i] = 0;
			} else {
				// A math point showing "0" counts as unknown rather than false.
				if (point instanceof MathPoint && "0".equals(value)) {
					// UNKNOWN
					states[i] = 0;
				} else {
					// FALSE
					states[i] = 1;
				}
			}
			// With no combine mode, only the first condition counts.
			if (i == 0 && combine == 0) {
				return states[0];
			}
		}
		switch (combine) {
		case 1:
			// AND: unknown beats false, so states 1 and 0 give 0.
			if (states[0] == 2 && states[1] == 2) {
				// TRUE
				return 2;
			} else if (states[0] == 0 || states[1] == 0) {
				// UNKNOWN
				return 0;
			} else {
				// FALSE
				return 1;
			}
		case 2:
			// OR: one true wins, so states 2 and 0 give 2, but 1 and 0 give 0.
			if (states[0] == 2 || states[1] == 2) {
				// TRUE
				return 2;
			} else if (states[0] == 1 && states[1] == 1) {
				// FALSE
				return 1;
			} else {
				// UNKNOWN
				return 0;
			}
		}
		// Any combine mode other than 1 or 2 yields unknown.
		return 0;
	}

	@Override
	public void setValue(Value value) {
		// Resolves any logic point values that are references to other points
		super.setValue(Value.String(project.resolve(value.toString(), null)));
	}

	@Override
	public void setValue(String value) {
		// Resolves any logic point values that are references to other points
		super.setValue(Value.String(project.resolve(value, null)));
	}

	@Override
	public View createView(Context context) {
		// Logic points have no view of their own
		return null;
	}
}
