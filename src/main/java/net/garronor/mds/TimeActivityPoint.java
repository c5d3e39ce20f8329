/*
 * Draws a horizontal timeline of activity steps as a form point whose integer value is the current
 * step, numbered from 1. init splits the semicolon-separated activity and duration point names and
 * subscribes to them and to the shift start point. update pairs the i-th activity with the i-th
 * duration in the activities map, and onDep patches that map as those points change. updateOffsets
 * turns widths into left margins within each activity row, and buildView redraws the hour header,
 * one row per activity name and a button for each step that has a width. Step changes from those
 * buttons or from Previous and Next go through setValue, which asks the session activity to verify
 * the page before it applies, saves and redraws.
 */
package net.garronor.mds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Point;

import java.util.ArrayList;
import java.util.HashMap;

import net.garronor.iomobile.mda.R;

import org.apache.commons.lang.NumberUtils;

/**
 * Acts as the click listener for its own Previous and Next buttons, which it tells apart by their
 * tags.
 */
public class TimeActivityPoint extends Point implements View.OnClickListener {
	 public final static String CLSID = "f373199b-4e2e-4f68-ac8d-441d41157725";
	/**
	 * Context saved by createView; buildView uses it to create every child view.
	 */
	private Context c;

	/**
	 * Null until createView and again after destroyView; update does nothing while it is null.
	 */
	private HorizontalScrollView control = null;

	/**
	 * Above zero, the view is placed inline with a minimum width from getInlineWidth and an 8 dp
	 * left margin; otherwise it is added with no extra parameters.
	 */
	private int size;
	/**
	 * Holds the hour header followed by one horizontal row per activity name, each row tagged with
	 * that name.
	 */
	private LinearLayout scrollerBox;
	/**
	 * Fixed left column with one label per distinct non-empty activity name.
	 */
	private LinearLayout activityList;

	/**
	 * Tags let buildView find the navigation buttons with findViewWithTag and let onClick tell
	 * them apart.
	 */
	private static final String TAG_FOR_NEXT_BUTTON = "Next";
	private static final String TAG_FOR_PREVIOUS_BUTTON = "Previous";
	private Button button = null;
	private Button buttonPrevious = null;

	private String activityString = null;
	private String durationString = null;
	/**
	 * Duration point names; the name at position i supplies the width of step i + 1.
	 */
	private ArrayList<String> duration = null;
	private HashMap<String, String> activeActivities = null;
	/**
	 * Activity point names; the list size is the number of steps and the upper bound for Next.
	 */
	private ArrayList<String> linkedActivities = null;

	private ArrayList<String> activeDurations = null;
	private HashMap<String, String[]> activityDetails = null;
	/**
	 * Keyed by step number as text from "1". Slots: [0] activity name taken from the linked
	 * point's value, [1] step number, [2] offset copied from an entry with the same name, [3]
	 * width in pixels or unconverted text, [4] left margin within the row. Loops walk keys 1 to
	 * size(), so an entry whose key is above the map size is never visited.
	 */
	private HashMap<String, String[]> activities = null;

	/**
	 * Set by buildView: true only when the current step has a nonzero width, and Next is enabled
	 * only then.
	 */
	private boolean proceed = false;
	private int totalHours = 0;
	/**
	 * Parsed from the shift start point in onDep; both stay 0 until that point reports, so the
	 * header then starts at "0:0".
	 */
	private int startHour = 0, startMinute = 0;
	private String ShiftStartTime = "";
	/**
	 * Last value requested through setValue, kept so handleDialogResponse can apply it again.
	 */
	private Value pendingValueChange = null;

	/**
	 * Display density used to turn dp into pixels; at 2.0 the 200 dp name column becomes 400 px.
	 */
	final float scale = Application.instance().getApplicationContext()
			.getResources().getDisplayMetrics().density;

	/**
	 * Only reads the configuration; point names are resolved in init, once the project can find
	 * them.
	 */
	public TimeActivityPoint(CustomPoint point) {
		super(point);

		duration = new ArrayList<String>();

		activeActivities = new HashMap<String, String>();
		linkedActivities = new ArrayList<String>();
		activeDurations = new ArrayList<String>();
		activityDetails = new HashMap<String, String[]>();
		activities = new HashMap<String, String[]>();

		activeDurations.clear();
		activeActivities.clear();
		activities.clear();

		// The setting must be integer text, because Integer.valueOf throws NumberFormatException
		// on "" or on anything that is not a number.
		totalHours = Integer.valueOf(point.getString(
				"point.numberofhours", ""));
		activityString = point.getString("points.activities", "");
		durationString = point.getString("points.duration", "");
		size = point.getInt("size", 0);
		// Name of the point whose value is a time of the form "hour:minute".
		ShiftStartTime = point.getString("point.start", "");
	}

	/**
	 * Lays out the name column beside a horizontal scroller whose frame is totalHours × 100 dp
	 * wide, with Previous and Next beneath them. Both buttons start disabled, and buildView
	 * decides whether to enable them.
	 */
	@Override
	public View createView(Context c) {
		super.createView(c, size > 0);
		this.c = c;
		LinearLayout mainLayout = new LinearLayout(c);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout mainInnerLayout = new LinearLayout(c);

		Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.timeactivitybg);

		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		Application.instance().getResources().getDisplayMetrics();
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		control = new HorizontalScrollView(c);
		control.setHorizontalFadingEdgeEnabled(false);
		RelativeLayout frame = new RelativeLayout(c);
		// With 8 hours at density 1.5 the frame is 8 × 150 = 1200 px wide.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (totalHours * (scale * 100)),
				LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(lp);

		scrollerBox = new LinearLayout(c);
		scrollerBox.setFocusableInTouchMode(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		scrollerBox.setLayoutParams(layoutParams);
		scrollerBox.setOrientation(LinearLayout.VERTICAL);
		frame.addView(scrollerBox);
		control.addView(frame, lp);
		activityList = new LinearLayout(c);

		// 200 dp, the same width as the empty header cell in buildView, so the labels line up with
		// the rows.
		LinearLayout.LayoutParams activityListLayoutParams = new LinearLayout.LayoutParams(
				(int) (200 * scale), LayoutParams.WRAP_CONTENT);
		activityList.setLayoutParams(activityListLayoutParams);
		activityList.setOrientation(LinearLayout.VERTICAL);
		activityList.setBackgroundColor(Color.parseColor("#eeeeee"));

		LinearLayout.LayoutParams scrollingInnerLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Weight 1 lets the scroller take the width left beside the fixed column; the same
		// parameters given to both buttons make them split their row equally.
		scrollingInnerLayoutParams.weight = 1.0f;

		mainInnerLayout.addView(activityList);
		mainInnerLayout.addView(control,
				scrollingInnerLayoutParams);

		// Button layout
		buttonPrevious = new Button(c);
		buttonPrevious.setText(Language.get("Buttons.Previous"));
		buttonPrevious.setTag(TAG_FOR_PREVIOUS_BUTTON);
		buttonPrevious.setEnabled(false);
		buttonPrevious.setOnClickListener(this);

		button = new Button(c);
		button.setText(Language.get("Buttons.Next"));
		button.setTag(TAG_FOR_NEXT_BUTTON);
		button.setEnabled(false);
		button.setOnClickListener(this);

		// Add the two horizontal layouts to the main vertical layout
		mainLayout.addView(mainInnerLayout);
		LinearLayout buttonsLayout = new LinearLayout(c);
		buttonsLayout.addView(buttonPrevious, scrollingInnerLayoutParams);
		buttonsLayout.addView(button, scrollingInnerLayoutParams);

		mainLayout.addView(buttonsLayout);

		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.leftMargin = dpi(2);

		// The inline branch replaces the parameters built just above with wrap-content ones that
		// carry an 8 dp margin.
		if (size > 0) {
			mainLayout.setMinimumWidth(getInlineWidth(size));
			layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = dpi(8);
			view.addView(mainLayout, layoutParams);
		} else {
			view.addView(mainLayout);
		}

		// Steps are numbered from 1, so an empty or zero value starts at the first step. It is set
		// without setValue's page check, as the page being built cannot be verified yet.
		if (value() == null || value().getInt() == 0)
			setValueInternal(Value.Int(1));

		// update fills the activities map now that control exists, since the call made from init
		// returns at once before any view is built; buildView then draws from that map.
		update();
		buildView();
		return view;
	}

	/**
	 * Clearing control makes update a no-op until the next createView, and clearing the map makes
	 * that createView rebuild every entry from the points.
	 */
	@Override
	public void destroyView() {
		super.destroyView();
		control = null;
		activities.clear();
	}

	@Override
	public void init() {
		super.init();
		// An empty setting still yields one empty name, because split on an empty string returns a
		// single element.
		String[] tempActivities = activityString.split(";");
		for (String link : tempActivities) {
			linkedActivities.add(link);
		}

		String[] tempDuration = durationString.split(";");
		for (String link : tempDuration) {
			duration.add(link);
		}



		// addDep makes onDep run on this point whenever the registered point changes.
		if (ShiftStartTime.length() > 0) {
			Point activityLinkPoint = project.findPoint(ShiftStartTime);
			if (activityLinkPoint != null)
				activityLinkPoint.addDep(this);
		}

		for (String link : linkedActivities) {
			Point activityLinkPoint = project.findPoint(link);

			if (activityLinkPoint != null)
				activityLinkPoint.addDep(this);
		}

		for (String link : duration) {
			Point durationPoint = project.findPoint(link);

			if (durationPoint != null)
				durationPoint.addDep(this);
		}
		update();

	}

	@Override
	public void start() {
		super.start();
		update();

	}

	@SuppressWarnings("deprecation")
	@Override
	public void hide() {
		super.hide();
	}

	/**
	 * Ignores a request for the current step. Otherwise the change is applied only if the page
	 * verifies, after which the step data is rebuilt, the project is saved temporarily and the
	 * view redrawn.
	 */
	@Override
	public void setValue(Value value) {

		if (value.getInt() == this.value.getInt())
			return;

		// The view's context must be a SessionActivity, or this cast throws ClassCastException.
		SessionActivity a = (SessionActivity) view.getContext();

		// Stored before verification so that handleDialogResponse can apply it again if
		// verification defers to the user.
		pendingValueChange = value;
		if (a.verifyPage(false, this)) {

			if (setValueInternal(value))
				update();

			project.temporarySave(a.getApplicationContext());
			buildView();

		}
	}

	/**
	 * Reacts to the three kinds of registered points in turn. A point whose name appears in more
	 * than one setting is handled by each matching branch. Margins are always recomputed and the
	 * view redrawn at the end.
	 */
	@Override
	public void onDep(Point point) {
		super.onDep(point);

		// For example "7:30" gives startHour 7 and startMinute 30; a value without a colon makes
		// times[1] throw ArrayIndexOutOfBoundsException.
		if (point.name.equals((ShiftStartTime))) {
			String time = point.value.toString();
			String[] times = time.split(":");
			startHour = Integer.valueOf(times[0]);
			startMinute = Integer.valueOf(times[1]);

		}

		// duration
		if (duration.contains(point.name)) {
			// A duration change lands on the current step only, as the pixel width of its hours.
			String[] valuesFromActivities1 = activities.get(value.toString());
			if (valuesFromActivities1 != null) {
				valuesFromActivities1[3] = getDurationAsCombinedString(point.value
								.toString());
				activities.put(value.toString(), valuesFromActivities1);
			}

		}

		// activities
		if (linkedActivities.contains(point.name)) {
			// Every non-null entry scanned overwrites offset, so the last entry in key order
			// decides which branch supplies it.
			String offset = "1";
			String durations = "";
			if (activities.size() > 0) {
				offset = "1";
				for (int i = 1; i <= activities.size(); i++) {
					String[] activityDetailsFromSet = activities.get(String
							.valueOf(i));
					if (activityDetailsFromSet != null) {
						if ((activityDetailsFromSet[0]
								.equals(point.value.toString()))) {
							offset = activityDetailsFromSet[2];
						} else if ((activities.get(value.toString()) != null))
							offset = String.valueOf(activityDetails.size());
						else
							offset = String.valueOf(activityDetails.size() + 1);
					}
				}
			}
			// Keeps the current step's width, so a change of activity name does not lose its
			// duration.
			if (activities.get(value.toString()) != null)
				durations = activities.get(value.toString())[3];

			String valuesFromActivities[] = new String[5];
			valuesFromActivities[0] = point.value.toString();
			valuesFromActivities[1] = value.toString();
			valuesFromActivities[2] = offset;
			valuesFromActivities[3] = durations;

			// Replaces the current step's entry; slot [4] stays empty until updateOffsets below
			// sets it for a numeric width.
			activities.put(value.toString(), valuesFromActivities);

		}

		updateOffsets();

		buildView();
	}

	/**
	 * Rebuilds one entry for each activity name in list order, keyed 1, 2, 3 and so on, and then
	 * copies each duration into the entry at the same position. It returns at once when no view
	 * exists.
	 */
	private void update() {

		if (control == null)
			return;

		int count = 1;
		int actCount = 1;
		for (String link : linkedActivities) {
			String offset = "1";
			String duuration = "";
			Point activityLinkPoint;
			activityLinkPoint = project.findPoint(link);
			if (activities.size() > 0) {
				offset = "1";
				for (int i = 1; i <= activities.size(); i++) {
					String[] activityDetailsFromSet = activities.get(String
							.valueOf(i));
					if (activityDetailsFromSet != null) {
						if ((activityDetailsFromSet[0]
								.equals(activityLinkPoint.value.toString()))) {
							offset = activityDetailsFromSet[2];
						} else if ((activities.get(value.toString()) != null))
							offset = String.valueOf(activityDetails.size());
						else
							offset = String.valueOf(activityDetails.size() + 1);
					}
				}
			}
			String valuesFromActivities[] = new String[5];

			if (activities.get(String.valueOf(actCount)) != null) {
				String dur[] = activities.get(String.valueOf(actCount));
				if (dur != null)
					duuration = dur[3];

			}

			valuesFromActivities[0] = activityLinkPoint.value.toString(); // Name
			valuesFromActivities[1] = String.valueOf(actCount); // ACTIVITY
			// Value
			valuesFromActivities[2] = offset;
			// Every rebuilt entry starts with width "0" and margin "0"; the duration loop below
			// fills in the widths.
			valuesFromActivities[3] = "0";
			valuesFromActivities[4] = "0";

			activities.put(String.valueOf(actCount), valuesFromActivities);
			actCount++;

		}

		if (activities.size() > 0) {
			// Durations are matched by position: the count-th duration goes to step count. A
			// missing entry is skipped, but count still advances so later durations keep their
			// positions.
			for (String dura : duration) {
				Point durationPoint;
				durationPoint = project.findPoint(dura);
				if (durationPoint.value != null) {
					if (activities.get(String.valueOf(count)) != null) {
						String dur[] = activities.get(String.valueOf(count));
						dur[3] = getDurationAsCombinedString(durationPoint.value
										.toString());
						activities.put(String.valueOf(count), dur);
					}
				}
				count++;
			}

			updateOffsets();

		}

	}

	/**
	 * Sets slot [4] for each entry with a numeric width. offsetDuration is the absolute x position
	 * where the step starts. For steps 1 "A" 150 px, 2 "B" 100 px and 3 "A" 50 px, the starts are
	 * 0, 150 and 250. Entries with an empty or non-numeric width are skipped and do not advance
	 * the position.
	 */
	private void updateOffsets() {
		int offsetDuration = 0;
		for (int i = 1; i <= activities.size(); i++) {
			String valuesFromActivities[] = activities.get(String.valueOf(i));
			if (valuesFromActivities == null
					|| valuesFromActivities[3].equals("") || !NumberUtils.isNumber(valuesFromActivities[3]))
				continue;
			valuesFromActivities[4] = String.valueOf(offsetDuration);
			// The next offset starts after this one, before earlier instances of the same activity are subtracted
			int nextOffset = Integer.valueOf(valuesFromActivities[3]) + offsetDuration;
			// In a row, a margin is measured from the end of the previous button, so the margin
			// plus width of every earlier step of the same activity is subtracted. In the example,
			// step 3 gets 250 − (0 + 150) = 100, which places it at 250 after step 1's button.
			for (int z = activities.size(); z > 0; z--) {
				String[] activityDetailsFromSet = activities.get(String
						.valueOf(z));
				if (activityDetailsFromSet != null)
					if ((activityDetailsFromSet[0]
							.equals(valuesFromActivities[0]))
							&& (!activityDetailsFromSet[1]
									.equals(valuesFromActivities[1])))
						if (Integer.valueOf(activityDetailsFromSet[1]) < Integer
								.valueOf(valuesFromActivities[1]))
							offsetDuration = offsetDuration
									- (Integer
											.valueOf(activityDetailsFromSet[4]) + Integer
											.valueOf(activityDetailsFromSet[3]));
			}
			valuesFromActivities[4] = String.valueOf(offsetDuration);
			activities.put(String.valueOf(i), valuesFromActivities);
			offsetDuration = nextOffset;

		}

	}

	/**
	 * Does nothing before createView has made both columns. Otherwise it recomputes proceed,
	 * rebuilds the header, the rows and the step buttons from the activities map, and then sets
	 * whether Previous and Next are enabled.
	 */
	private void buildView() {
		if (activityList == null || scrollerBox == null)
			return;
		Log.d("mds", String.valueOf(scale));
		int rowHeight = (int) (40 * scale);
		Log.i("V Proceed", value().toString() + "");
		// When the value is not positive, proceed keeps its previous setting.
		if (value.getInt() > 0) {
			if (activities == null || activities.size() == 0) {
				proceed = false;

			} else {
				String[] activitiesDetails = activities.get(value.toString());
				Log.i("Proceed", " " + (activitiesDetails != null ? activitiesDetails[3] : null));
				// Next may move on only when the current step has a width other than zero.
				if (activitiesDetails == null
						|| activitiesDetails[3].length() <= 0
						|| Integer.valueOf(activitiesDetails[3]) == 0) {

					proceed = false;
				} else
					proceed = true;
				Log.i("Proceed", " " + String.valueOf(proceed));
			}

		}
		activityList.removeAllViews();
		scrollerBox.removeAllViews();

		LinearLayout activityEmptyHeader = new LinearLayout(c);
		LinearLayout.LayoutParams buttonSetting = new LinearLayout.LayoutParams(
				(int) (200 * scale), (int) (50 * scale));
		activityEmptyHeader.setLayoutParams(buttonSetting);
		activityEmptyHeader.setBackgroundColor(Color.LTGRAY);
		activityList.addView(activityEmptyHeader);

		LinearLayout hourHeader = new LinearLayout(c);
		buttonSetting = new LinearLayout.LayoutParams(
				(int) (totalHours * (scale * 100)), (int) (50 * scale));
		hourHeader.setLayoutParams(buttonSetting);
		hourHeader.setBackgroundColor(Color.LTGRAY);

		int currentTime = startHour;

		// Hour labels wrap after 23; starting at 22 with 4 hours they read 22, 23, 0 and 1.
		for (int i = 1; i <= totalHours; i++) {
			TextView hour = new TextView(c);
			hour.setText(String.valueOf(currentTime + ":" + startMinute));
			// 100 px per label matches the 100 px per hour that getDurationAsCombinedString gives
			// step widths.
			hour.setWidth(100);
			hour.setHeight(50);
			hour.setTextColor(Color.BLACK);
			hour.setGravity(Gravity.LEFT | Gravity.CENTER);

			hourHeader.addView(hour);

			if (currentTime == 23)
				currentTime = 0;
			else
				currentTime += 1;

		}

		scrollerBox.addView(hourHeader);

		buttonSetting = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams buttonSpacing = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonSpacing.setMargins(0, 5, 0, 5);

		// First pass: the tag lookups ensure each activity name gets one label and one row,
		// created in the order the names first appear by step.
		for (int z = 1; z <= activities.size(); z++) {
			String[] activityDetailsFromSet = activities.get(String.valueOf(z));

			if (activityDetailsFromSet != null) {
				Button doesHaveButtonActivities = (Button) activityList
						.findViewWithTag(activityDetailsFromSet[0]);

				if (doesHaveButtonActivities == null && (!(activityDetailsFromSet[0].equals("")))) {
					Button activityButton = new Button(c);
					activityButton.setTag(activityDetailsFromSet[0]);
					activityButton.setText(activityDetailsFromSet[0]);
					activityButton.setTextColor(Color.BLACK);
					activityButton.setBackgroundColor(Color
							.parseColor("#75CCCCCC"));
					activityButton.setLayoutParams(buttonSetting);
					activityButton.setGravity(Gravity.LEFT);
					activityButton.setHeight(rowHeight);

					activityList.addView(activityButton, buttonSpacing);
				}

				LinearLayout activityInstance = (LinearLayout) scrollerBox
						.findViewWithTag(activityDetailsFromSet[0]);

				if (activityInstance == null) {

					activityInstance = new LinearLayout(c);
					activityInstance.setTag(activityDetailsFromSet[0]);

					scrollerBox.addView(activityInstance, buttonSetting);

				}
			}
		}

		// Second pass: each step with a width adds a button to its activity's row, sized by slot
		// [3] and shifted by the margin in slot [4].
		for (int i = 1; i <= activities.size(); i++) {
			String[] activityDetailsFromSet = activities.get(String.valueOf(i));
			if (activityDetailsFromSet != null) {
				if (!activityDetailsFromSet[3].equals("")) {
					LinearLayout activityInstance = (LinearLayout) scrollerBox
							.findViewWithTag(activityDetailsFromSet[0]);
					if (activityInstance != null) {

						LinearLayout.LayoutParams addInstancelayoutParams = new LinearLayout.LayoutParams(
								Integer.valueOf(activityDetailsFromSet[3]),
								LayoutParams.WRAP_CONTENT);
						addInstancelayoutParams
								.setMargins(
										Integer.valueOf(activityDetailsFromSet[4]),
										5, 0, 5);

						Button buttonInstance = new Button(c);
						buttonInstance.setTag(activityDetailsFromSet[1]);
						buttonInstance.setText(activityDetailsFromSet[1]);
						buttonInstance.setGravity(Gravity.LEFT);
						// The button for the current step gets its own colour; all others share a
						// second one.
						if (value.toString().equals(activityDetailsFromSet[1])) {
							final int subColour1 = Color.parseColor("#7575A9E0");
							buttonInstance.setBackgroundColor(subColour1);
						} else
							buttonInstance.setBackgroundColor(Color
									.parseColor("#7586e075"));
						buttonInstance.setHeight(rowHeight);

						// The button's tag holds its step number, so a click jumps straight to
						// that step through setValue.
						buttonInstance.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								setValue(Value.Int(Integer.valueOf(button
										.getTag().toString())));
								buildView();
							}
						});

						activityInstance.addView(buttonInstance,
								addInstancelayoutParams);
					}

				}
			}
		}

		// activityList sits in mainInnerLayout, whose parent is mainLayout, which also holds the
		// row with the navigation buttons.
		LinearLayout outer = (LinearLayout) activityList.getParent().getParent();
		Button button = (Button) outer.findViewWithTag(TAG_FOR_NEXT_BUTTON);
		// Next needs a step after the current one, at least one entry and a current step that has
		// a width.
		if (button != null
				&& value.getInt() < linkedActivities.size()
				&& activities.size() > 0 && proceed) {
			button.setEnabled(true);

		} else {
			button.setEnabled(false);

		}

		Button previousButton = (Button) outer.findViewWithTag(TAG_FOR_PREVIOUS_BUTTON);
		// Previous is enabled for any step from 2 up to the number of activities.
		if (previousButton != null && value.getInt() <= linkedActivities.size()
				&& value.getInt() > 1) {
			previousButton.setEnabled(true);

		} else {

			previousButton.setEnabled(false);
		}
	}

	/**
	 * Reads the hours as a decimal number with the locale's separator and gives the pixel width
	 * of that many 100 px hour labels, for example "1.5" becomes "150". Text that is not a number
	 * is kept as it is.
	 */
	private String getDurationAsCombinedString(String stringValue) {

		// The locale's decimal separator is swapped for '.' so NumberUtils and Double can parse
		// the text; with a comma locale "0,25" becomes "0.25" and then "25".
		char separator = Environment.getDecimalFormatSymbols()
				.getDecimalSeparator();

		stringValue = stringValue.replace(separator, '.');

		// Math.round truncates fractions of a pixel, for example "0.333" gives "33".
		return NumberUtils.isNumber(stringValue) ? String.valueOf(Math.round(Double.parseDouble(stringValue) * 100)) : stringValue;
	}

	/**
	 * Moves one step back or forward through setValue, staying within step 1 and the number of
	 * activities.
	 */
	@Override
	public void onClick(View button) {
		if (button.getTag().equals(TAG_FOR_PREVIOUS_BUTTON)) {
			if (value.getInt() > 1) {
				setValue(Value.Int(value.getInt() - 1));
				buttonPrevious.focusSearch(View.FOCUS_UP);
			}
		} else if (button.getTag().equals(TAG_FOR_NEXT_BUTTON)) {
			if (value.getInt() < linkedActivities.size()) {
				setValue(Value.Int(value.getInt() + 1));
			}
		}
	}

	/**
	 * A cancelled dialog leaves the step unchanged; continuing applies the stored request again.
	 */
	@Override
	public void handleDialogResponse(boolean didContinue) {
		System.out.println("DEBUG: TimeActivity");
		if (didContinue) {
			proceedWithValueChange();
		}
	}

	/**
	 * Clears the field before calling setValue, since setValue stores the value again before it
	 * verifies the page.
	 */
	private void proceedWithValueChange() {
		if (pendingValueChange != null) {
			Value value = pendingValueChange;
			pendingValueChange = null;
			setValue(value);
		}
	}

}
