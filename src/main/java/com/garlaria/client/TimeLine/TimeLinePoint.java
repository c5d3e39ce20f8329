/*
 * Draws the entries of a repeating template as a horizontal hour timeline. A fixed left column
 * holds one name button per entry, and beside it a horizontally scrolling grid holds one row per
 * entry with a bar whose width comes from that entry's duration. The constructor reads
 * configuration from the custom point spec, and createView builds the widget tree.
 * refreshActivityEntries, update and updateOffsets then rebuild the lane list from the template's
 * numbered activity and duration points, and buildTimeLineView redraws every row from that list.
 * The point's own integer value is the selected entry, counted from the template start index;
 * navigation, taps, reordering and deletion all change it through setValue. Reordering and
 * deletion move the stored values of every template page point between numbered slots, then
 * refresh and redraw.
 */
package com.garlaria.client.TimeLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlaria.client.R;
import com.garlaria.client.Template.TemplatePoint;
import com.quanolix.android.Application;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang.NumberUtils;

/**
 * Also acts as the click listener for both rows of navigation and action buttons. onClick
 * dispatches on each button's string tag, and the top and bottom copies share the same tag, so
 * either copy triggers the same action.
 */
public class TimeLinePoint extends Point implements View.OnClickListener, View.OnTouchListener {

  /**
   * Stored in displayMode as an ordinal. In Concurrent mode every bar starts at offset 0 and the
   * header starts at 00:00. In Staggered mode each bar starts where the previous one ended, and
   * the header start time is read from the start point.
   */
  private enum DisplayMode { Concurrent, Staggered}
  /**
   * Chosen in displayPositionIndicator by comparing the incoming y with _lastDragPosition; a
   * smaller y means Up, anything else Down.
   */
  private enum DragDirection { Up, Down }

  /**
   * Tags let onClick tell the buttons apart and let buildTimeLineView find views again with
   * findViewWithTag; the top and bottom rows reuse the same tags.
   */
  private static final String TAG_FOR_MAIN_BOX = "MainBox";
  private static final String TAG_FOR_POSITION_LABEL = "PositionLabel";
  private static final String TAG_FOR_ADD_BUTTON = "Add";
  private static final String TAG_FOR_REORDER_BUTTON = "Reorder";
  private static final String TAG_FOR_PREVIOUS_BUTTON = "Previous";
  private static final String TAG_FOR_NEXT_BUTTON = "Next";
  /**
   * Each prefix is joined with a lane's row to form a per-row tag. For example, row 2 gives
   * "activity_row_2" for the lane container in the scroller and "activity_2" for the name button
   * in the left column.
   */
  private static final String TAG_PREFIX_FOR_ACTIVITY_LANE = "activity_row_";
  private static final String TAG_PREFIX_FOR_ACTIVITY_BUTTON = "activity_";

  /**
   * Pixel x offset of the activity title label; the position label beside it is placed at this
   * offset plus 100.
   */
  private static final int WIDTH_BUFFER = 10;

  /**
   * Ordered name-button tags used while a row is dragged. prepareLaneViewPositions fills it in
   * lane order, displayPositionIndicator swaps entries as rows move past each other, and
   * resetLaneViewPositions sets it back to null.
   */
  public ArrayList<String> _laneViewPositions;
  /**
   * Compared with the current drag y to pick the drag direction; this class only reads it.
   */
  public float _lastDragPosition;
  /**
   * Slot index most recently displaced by displayPositionIndicator.
   */
  public int _newDragIndex;

  /**
   * Number of hour columns, 12 unless configured. The scroll content is numberOfHours * 100 dp
   * wide, and each header hour is laid out as a 1 px divider plus a 99 px label.
   */
  public int numberOfHours = 0;

  /**
   * One past the last template slot with visible content, so empty slots below a filled one are
   * counted; with slots 0 and 2 filled this is 3.
   */
  public int numOfActivities = 0;
  /**
   * The template's numberOfOccurrences. configureAddButtonGesture and canCreateNewEntry compare
   * numOfActivities against it.
   */
  public int maxNumOfActivities = 0;

  /**
   * Holds DisplayMode.ordinal(); Concurrent (0) unless the spec sets point.displaymode.
   */
  public int displayMode = 0;

  /**
   * Name of the point whose "HH:MM" value sets the first header label in Staggered mode.
   */
  private String startPointName = "";
  /**
   * Also marks whether a view exists: update returns early while this is null, and destroyView
   * sets it back to null.
   */
  private HorizontalScrollView control = null;

  private Button buttonNext = null;
  private Button buttonPrevious = null;
  private Button reorderButton = null;

  private Button topButtonNext = null;
  private Button topButtonPrevious = null;
  private Button topReorderButton = null;

  private String activityString = null;
  private String durationString = null;

  /**
   * Paired with activityPointNames by index: entry i of each list names the duration and activity
   * point of the same template slot.
   */
  private ArrayList<String> durationPointNames = null;

  private HashMap<String, String[]> activities;
  private HashMap<String, String> activeActivities = null;
  private ArrayList<String> activityPointNames = null;
  private ArrayList<String> activeDurations = null;

  private HashMap<String, String[]> activityDetails = null;

  /**
   * Start time of the last successful parse, reused when the start point's value cannot be parsed.
   */
  private int startHour = 0;
  private int startMinute = 0;

  /**
   * One lane per template slot, indexed by offset from templateStartIndex. update replaces lanes
   * in place, so within one view's lifetime the list only grows; destroyView empties it.
   */
  private ArrayList<TimeLineLane> activityLanes;

  /**
   * Cached by refreshActivityEntries. openTemplatePage, canCreateNewEntry and canGoToNextEntry
   * dereference it, so they rely on a refresh having found a TemplatePoint.
   */
  public TemplatePoint templatePoint;
  public String templatePointName;
  /**
   * First slot number of the template. Point names use offset plus this value, while the selected
   * value stores only the offset.
   */
  public int templateStartIndex;
  public String activityPointName;
  public String durationPointName;

  /**
   * Read-only flag from the spec; createView combines it with project.readOnly into isReadOnly.
   */
  public boolean sourceReadOnly;
  /**
   * Reorder mode, switched by tappedReorderButton. While true, buildTimeLineView draws a handle
   * icon on each name button.
   */
  public boolean isEditing;
  public boolean isReadOnly;
  public boolean hideDelete;
  public boolean showTimelineNavigation;
  public boolean showEntryNavigation;
  public boolean showEntryCreate;

  /**
   * Text shown on a name button whose slot has a duration but no activity text; falls back to a
   * localized string when the spec leaves it missing or empty.
   */
  public String defaultActivityValue;

  /**
   * Not assigned in this class, so it stays 0 here. A value above 0 selects the inline layout in
   * createView.
   */
  private int size;

  private Context context;
  private TimeLineRowTouchListener rowTouchListener;

  /**
   * Value held until handleDialogResponse gets a positive answer; proceedWithValueChange then
   * applies it and clears it.
   */
  private Value pendingValueChange = null;
  private LinearLayout scrollerBox;

  private LinearLayout activityList;

  private Button addButton;
  private Button topAddButton;

  /**
   * Display density used to turn dp into px. At density 2.0 an hour column of 100 dp is 200 px. It
   * is read once when the object is built.
   */
  final float scale = Application.instance().getApplicationContext().getResources().getDisplayMetrics().density;

  /**
   * Re-entry guard for displayPositionIndicator; set while a drag step is being processed.
   */
  public boolean isDragging;
  // Custom Point spec
  public final static String CLSID = "de58dd11-ae7f-48a8-be8a-07ea583a3963";

  /**
   * Reads every setting with its default: 12 hours, Concurrent mode, timeline navigation shown,
   * entry navigation and entry create hidden, editable, delete shown. No views are built here;
   * createView does that.
   */
  public TimeLinePoint(CustomPoint point) {
    super(point);

    startPointName = point.getString("point.start", "");
    numberOfHours = point.getInt("point.numberofhours", 12);
    displayMode = point.getInt("point.displaymode", DisplayMode.Concurrent.ordinal());
    templatePointName = point.getString("point.templatepointname");
    activityPointName = point.getString("point.activitypoint");
    durationPointName = point.getString("point.durationpoint");
    sourceReadOnly = point.getBool("point.readonly", false);
    hideDelete = point.getBool("point.hidedelete", false);
    showTimelineNavigation = point.getBool("point.show-timeline-navigation", true);
    showEntryNavigation = point.getBool("point.show-entry-navigation", false);
    showEntryCreate = point.getBool("point.show-entry-create", false);
    defaultActivityValue = point.getString("point.defaultactivityvalue");
    if (defaultActivityValue == null || defaultActivityValue.length() == 0) {
      defaultActivityValue = Language.get("TimeLinePoint.DefaultActivityValue");
    }

    durationPointNames = new ArrayList<>();
    activeActivities = new HashMap<>();
    activityPointNames = new ArrayList<>();
    activeDurations = new ArrayList<>();
    activityDetails = new HashMap<>();
    activityLanes = new ArrayList<>();
    activeDurations.clear();
    activeActivities.clear();
    activityLanes.clear();
  }

  /**
   * Builds the full widget tree. rowContainer holds the timeline (left name column plus the scroll
   * view) and the top button row, and a second button row goes below it. control must be assigned
   * before update is called, because update returns early while control is null. The method ends
   * by filling the lanes with update and drawing them with buildTimeLineView.
   */
  @Override
  public View createView(Context context) {
    // size > 0 is passed as the inline flag, matching the inline branch further down.
    super.createView(context, size > 0);
    // Recomputed on every view creation from the spec flag and the project flag. Every enable
    // check below, and later in buildTimeLineView and onClick, reads this field.
    isReadOnly = sourceReadOnly || project.readOnly;
    isEditing = false;
    this.context = context;

    LinearLayout mainBox = new LinearLayout(context);
    mainBox.setTag(TAG_FOR_MAIN_BOX);
    mainBox.setOrientation(LinearLayout.VERTICAL);
    // -1 is MATCH_PARENT, so the box fills its parent apart from 10 px side margins.
    LinearLayout.LayoutParams mainBoxParams = new LinearLayout.LayoutParams(-1, -1);
    mainBoxParams.setMargins(10, 0, 10, 0);
    mainBox.setLayoutParams(mainBoxParams);

    RelativeLayout rowContainer = new RelativeLayout(context);

    LinearLayout timeLineContainer = new LinearLayout(context);

    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.timeactivitybg);
    BitmapDrawable bd = new BitmapDrawable(b);

    Application.instance().getResources().getDisplayMetrics();
    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); //水平竖直重复模式

    control = new HorizontalScrollView(context);
    control.setHorizontalFadingEdgeEnabled(false);

    RelativeLayout cLayout = new RelativeLayout(context);
    // Sets the scrollable width: numberOfHours * 100 dp, for example 12 hours at density 2 gives
    // 2400 px. The header row and lane rows rely on this width.
    RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams((int)(numberOfHours * (100 * scale)), RelativeLayout.LayoutParams.MATCH_PARENT);
    cLayout.setLayoutParams(rLayoutParams);

    scrollerBox = new LinearLayout(context);
    scrollerBox.setFocusableInTouchMode(true);
    LinearLayout.LayoutParams scrollerBoxLayoutParams = new LinearLayout.LayoutParams(-1, -1);
    scrollerBox.setLayoutParams(scrollerBoxLayoutParams);
    scrollerBox.setOrientation(LinearLayout.VERTICAL);

    cLayout.addView(scrollerBox);
    control.addView(cLayout, rLayoutParams);

    activityList = new LinearLayout(context);
    // The left name column has a fixed width of 200 dp, matching the title cell built in
    // buildTimeLineView.
    LinearLayout.LayoutParams activityListParams = new LinearLayout.LayoutParams((int)(200 * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
    activityList.setLayoutParams(activityListParams);
    activityList.setOrientation(LinearLayout.VERTICAL);
    activityList.setBackgroundColor(Color.parseColor("#eeeeee"));

    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // Weight 1 lets the scroll view take all the width left beside the 200 dp column.
    l2.weight = 1.0f;

    timeLineContainer.addView(activityList);
    timeLineContainer.addView(control, l2);

    // rowContainer is a RelativeLayout, so the top button row added to it below is placed by its
    // own layout parameters over the timeline rather than stacked after it.
    rowContainer.addView(timeLineContainer);

      // Button Row for buttons
    this.topButtonPrevious = new Button(this.context);
    this.topButtonPrevious.setText(Language.get("Buttons.Previous"));
    this.topButtonPrevious.setTag(TAG_FOR_PREVIOUS_BUTTON);
    // Previous and Next start disabled; buildTimeLineView enables them from the selected index.
    this.topButtonPrevious.setEnabled(false);
    this.topButtonPrevious.setOnClickListener(this);

    this.topButtonNext = new Button(this.context);
    this.topButtonNext.setText(Language.get("Buttons.Next"));
    this.topButtonNext.setTag(TAG_FOR_NEXT_BUTTON);
    this.topButtonNext.setEnabled(false);
    this.topButtonNext.setOnClickListener(this);

    this.topAddButton = new Button(this.context);
    this.topAddButton.setText(Language.get("TimeLinePoint.ButtonCreateActivity"));
    this.topAddButton.setTag(TAG_FOR_ADD_BUTTON);
    this.topAddButton.setEnabled(true);
    this.topAddButton.setOnClickListener(this);
    if (isReadOnly) {
      this.topAddButton.setEnabled(false);
    }

    this.topReorderButton = new Button(this.context);
    this.topReorderButton.setText(Language.get("TimeLinePoint.ButtonReorder"));
    this.topReorderButton.setTag(TAG_FOR_REORDER_BUTTON);
    this.topReorderButton.setEnabled(true);
    this.topReorderButton.setOnClickListener(this);
    if (isReadOnly) {
      this.topReorderButton.setEnabled(false);
    }

    // Buttons are 34 dp tall and weighted equally, so the four buttons in a row share its width.
    LinearLayout.LayoutParams topButtonLayoutParams = new LinearLayout.LayoutParams(-1, (int)(34 * scale));
    topButtonLayoutParams.weight = 1.0f;

    LinearLayout buttonRowTop = new LinearLayout(this.context);
    buttonRowTop.setBackgroundColor(Color.WHITE);
    buttonRowTop.addView(this.topButtonPrevious, topButtonLayoutParams);
    buttonRowTop.addView(this.topReorderButton, topButtonLayoutParams);
    buttonRowTop.addView(this.topAddButton, topButtonLayoutParams);
    buttonRowTop.addView(this.topButtonNext, topButtonLayoutParams);
    LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(-1, -2);
    topRowParams.setMargins(0, (int) (30 * scale), 0, 0);

    rowContainer.addView(buttonRowTop, topRowParams);

    mainBox.addView(rowContainer);

    // Button Row for buttons
    this.buttonPrevious = new Button(context);
    this.buttonPrevious.setText(Language.get("Buttons.Previous"));
    this.buttonPrevious.setTag(TAG_FOR_PREVIOUS_BUTTON);
    this.buttonPrevious.setEnabled(false);
    this.buttonPrevious.setOnClickListener(this);

    this.buttonNext = new Button(context);
    this.buttonNext.setText(Language.get("Buttons.Next"));
    this.buttonNext.setTag(TAG_FOR_NEXT_BUTTON);
    this.buttonNext.setEnabled(false);
    this.buttonNext.setOnClickListener(this);

    this.addButton = new Button(context);
    this.addButton.setText(Language.get("TimeLinePoint.ButtonCreateActivity"));
    this.addButton.setTag(TAG_FOR_ADD_BUTTON);
    this.addButton.setEnabled(true);
    this.addButton.setOnClickListener(this);
    if (isReadOnly) {
      this.addButton.setEnabled(false);
    }

    this.reorderButton = new Button(this.context);
    this.reorderButton.setText(Language.get("TimeLinePoint.ButtonReorder"));
    this.reorderButton.setTag(TAG_FOR_REORDER_BUTTON);
    this.reorderButton.setEnabled(true);
    this.reorderButton.setOnClickListener(this);
    if (isReadOnly) {
      this.reorderButton.setEnabled(false);
    }

    // Previous and Next are hidden unless showTimelineNavigation is set; Reorder and Add stay
    // visible in both rows.
    this.buttonNext.setVisibility(View.GONE);
    this.topButtonNext.setVisibility(View.GONE);
    this.buttonPrevious.setVisibility(View.GONE);
    this.topButtonPrevious.setVisibility(View.GONE);
    if (showTimelineNavigation) {
      this.buttonNext.setVisibility(View.VISIBLE);
      this.topButtonNext.setVisibility(View.VISIBLE);
      this.buttonPrevious.setVisibility(View.VISIBLE);
      this.topButtonPrevious.setVisibility(View.VISIBLE);
    }

    LinearLayout buttonRow = new LinearLayout(context);
    buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    buttonRow.addView(this.buttonPrevious, topButtonLayoutParams);
    buttonRow.addView(this.reorderButton, topButtonLayoutParams);
    buttonRow.addView(this.addButton, topButtonLayoutParams);
    buttonRow.addView(this.buttonNext, topButtonLayoutParams);

    // Gives each listed button a text size of 5 * scale sp and a white background. From API 16
    // onward the white background is replaced by a black 2 px stroke rectangle.
    for (Button button : Arrays.asList(this.addButton, this.topAddButton, this.buttonNext, this.topButtonNext, this.buttonPrevious, this.topButtonPrevious, this.addButton, this.topAddButton, this.reorderButton, this.topReorderButton)) {
      button.setTextSize(5 * scale);
      button.setBackgroundColor(Color.WHITE);

      ShapeDrawable borderDrawable = new ShapeDrawable();
      borderDrawable.setShape(new RectShape());
      borderDrawable.getPaint().setColor(Color.BLACK);
      borderDrawable.getPaint().setStrokeWidth(2f);
      borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
      // View.setBackground exists only from API 16, so older devices keep the plain white
      // background.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        button.setBackground(borderDrawable);
      }

    }
    mainBox.addView(buttonRow);

    // In inline mode the box gets a minimum width from getInlineWidth(size) and an 8-unit left
    // margin through dpi. Otherwise it is added with default parameters.
    if (size > 0) {
      mainBox.setMinimumWidth(this.getInlineWidth(size));
      LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2,-2);
      ll.leftMargin = this.dpi(8);
      this.view.addView(mainBox, ll);
    } else {
      this.view.addView(mainBox);
    }

    // Starts the selection at entry 0, so the value().getInt() and value.getInt() calls in
    // buildTimeLineView and onClick have a value to read.
    if (this.value() == null) {
      this.setValue(Value.Int(0));
    }
    // Fills activityLanes before buildTimeLineView draws from them.
    this.update();

    // Update table and show data
    buildTimeLineView();

    return this.view;
  }

  @Override
  public void destroyView() {
    // Clearing control and activityList makes update and buildTimeLineView return early until the
    // next createView. Clearing the lanes lets the next update rebuild them from scratch.
    super.destroyView();
    this.control = null;
    activityList = null;
    activityLanes.clear();
  }

  @Override
  public void init() {
    super.init();
  }

  @Override
  public void start() {
    super.start();
    this.update();
  }

  @Override
  public void hide() {
    super.hide();
  }

  @Override
  public void onDep(Point dep) {
    // Reacts to a dependency notification with a full reload. It refreshes the slot lists,
    // rebuilds the lanes with update (which refreshes again and recomputes offsets), recomputes
    // offsets once more, and redraws.
    super.onDep(dep);
    this.refreshActivityEntries();
    // Populate list with entries from database
    this.update();
    this.updateOffsets();
    buildTimeLineView();
  }

  private void refreshActivityEntries() {
    // Scans every template slot and builds paired lists of activity and duration point names in
    // the form prefix.index.point. For example, prefix "act", index 1 and activity point "name"
    // give "act.1.name". This point registers itself with each of those points through addDep.
    // When the template point is not found, the method returns and all earlier lists and counts
    // stay unchanged.
    ArrayList<String> durationNames = new ArrayList<String>();
    ArrayList<String> activityNames = new ArrayList<String>();

    int lastActivity = -1;

    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      this.templatePoint = (TemplatePoint) point;
      this.templatePoint.addDep(this);
      maxNumOfActivities = this.templatePoint.numberOfOccurrences;
      templateStartIndex = this.templatePoint.startIndex;
      this.templatePoint.getTemplatePage();
      this.templatePoint.getContentPage();
      for (int i = 0; i < this.templatePoint.numberOfOccurrences; i++) {
        int index = i + this.templateStartIndex;
        String name1 = String.format("%s.%d.%s", this.templatePoint.templatePrefix, index, this.activityPointName);
        String name2 = String.format("%s.%d.%s", this.templatePoint.templatePrefix, index, this.durationPointName);
        // p1 and p2 are dereferenced at once, so every slot's activity and duration points must
        // exist.
        Point p1 = project.findPointByName(name1);
        p1.addDep(this);
        Point p2 = project.findPointByName(name2);
        p2.addDep(this);
        durationNames.add(name2);
        activityNames.add(name1);


        // Writes the slot's absolute index into each associated sequence-number point of the slot;
        // with start index 1, slot offset 2 gets Value.Int(3). This runs on every refresh, so
        // after a reorder the numbers match the new slot positions.
        ArrayList<String> assocNumberPoints = templatePoint.getAssociatedSequenceNumberPoints();
        if (templatePoint.hasAssociatedSequenceNumberPoints()) {
          for (String nameS : assocNumberPoints) {
            String assocName = String.format("%s.%d.%s", this.templatePoint.templatePrefix, index, nameS);
            Point a = project.findPointByName(assocName);
            if (a != null) {
              a.changeValue(Value.Int(index));
            }
          }
        }

        // A slot counts as filled when either its activity or its duration point has visible
        // content. lastActivity keeps the highest such slot, so numOfActivities becomes that slot
        // plus one, or 0 when none is filled.
        boolean activity = p1.hasContentForTemplatePage() && p1.isVisibleInTemplateContent();
        boolean duration = p2.hasContentForTemplatePage() && p2.isVisibleInTemplateContent();
        if (activity || duration) {
          lastActivity = i;
        }
      }
    } else {
      return;
    }

    this.durationPointNames = durationNames;
    this.activityPointNames = activityNames;

    this.numOfActivities = lastActivity + 1;
  }

  private void update() {

    // Nothing is built before createView or after destroyView, so lane data is not touched either.
    if (control == null) {
      return;
    }

    // populate list with entries from database -> reset;
    this.refreshActivityEntries();


    int i = 0;
    int index = 0;
    // Builds one fresh lane per activity point from that point's current text, with an empty
    // string when it has no value. Lanes from the last call are replaced, so any state kept on
    // them is dropped.
    for (String activityPointName : this.activityPointNames) {
      Point point = project.findPoint(activityPointName);
      String value = point.value == null ? "" : point.value.toString();
      TimeLineLane line = new TimeLineLane(value, String.valueOf(index), index, "0", "0");
      // Replacing by index keeps the list aligned with slot positions. Adding happens only when
      // there are more slots than lanes so far.
      if (index < activityLanes.size()) {
        activityLanes.set(index, line);
      } else {
        activityLanes.add(line);
      }
      index++;
    }

    if (activityLanes.size() > 0) {
      // Duration names are paired by index with the activity names used above, so lane i gets slot
      // i's duration.
      for (String durationPointName : this.durationPointNames) {
        Point point = project.findPoint(durationPointName);
        TimeLineLane currentLane = activityLanes.get(i);
        if (point.value != null && currentLane != null) {
          // Stored as a pixel width string; for example, a duration value of "1.5" becomes "150".
          currentLane.duration = getDurationAsCombinedString(point.value.toString());
          activityLanes.set(i, currentLane);
        }
        i++;
      }

      updateOffsets();
    }
  }


  private void updateOffsets() {
    // rebuild offsets
    int offsetLoop = 0;
    for (int i = 0; i < activityLanes.size(); i++) {
      TimeLineLane tmpLane = activityLanes.get(i);
      if (tmpLane != null) {
        String tmpDuration = tmpLane.duration;
        if (!NumberUtils.isNumber(tmpLane.duration)) {
          tmpDuration = "0";
        }

        if (displayMode == DisplayMode.Staggered.ordinal()) {
          tmpLane.offset = String.valueOf(offsetLoop);
          offsetLoop += Integer.valueOf(tmpDuration);
        } else {
          offsetLoop = 0;
          tmpLane.offset = String.valueOf(offsetLoop);
        }
      }
    }
  }

  // ##################### Build Entire TimeLine View - used for Initial construction and redraws #####################
  public void buildTimeLineView() {
    // Redraws the left column and the scroller entirely from activityLanes and the selected value.
    // The first pass builds the header, name buttons and empty lane rows; the second pass places a
    // bar in each lane row. Finally Previous and Next are enabled to match the selection.
    System.out.println("DRAG rebuild start");

    // Runs before the null check below and dereferences addButton, so createView must already have
    // created the buttons.
    configureAddButtonGesture();

    // Without the containers from createView, or after destroyView cleared them, there is nothing
    // to draw into.
    if (activityList == null ||
            scrollerBox == null) {
      return;
    }


    Log.d("mds", String.valueOf(scale));
    int rowHeight = (int) (40 * scale);  // 40

    Log.i("V Proceed", "" + value().toString());
    // Selected entry as an offset from templateStartIndex.
    int v = this.value.getInt();

    // Both containers are emptied, so every findViewWithTag lookup below can only find views made
    // during this call.
    activityList.removeAllViews();
    scrollerBox.removeAllViews();
    // The header is 30 dp tall with a 38 dp bottom gap; displayPositionIndicator repeats these two
    // sizes when it computes its header adjustment.
    int rowHeight1 = (int) (scale * 30);
    int gap = (int) (scale * 38);
    LinearLayout scrollTitleCell = new LinearLayout(this.context);
    LinearLayout.LayoutParams scrollTitleCellLayoutParams = new LinearLayout.LayoutParams((int)(200 * scale), rowHeight1);
    scrollTitleCellLayoutParams.setMargins(0, 0, 0, gap);
    scrollTitleCell.setLayoutParams(scrollTitleCellLayoutParams);
    scrollTitleCell.setBackgroundColor(Color.LTGRAY);

    TextView titleVal1 = new TextView(context);
    titleVal1.setText(Language.get("TimeDisplayPoint.Activity"));
    titleVal1.setWidth(100);
    titleVal1.setHeight(50);
    titleVal1.setX(WIDTH_BUFFER);
    titleVal1.setTextColor(Color.BLACK);
    titleVal1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

    scrollTitleCell.addView(titleVal1);

    // The label shows the 1-based selection out of the activity count. With v = 2 and 5 activities
    // it shows 3 and 5; with no activities it shows 0 and 0.
    int currentIndex = v + 1;
    int ttlIndex = this.numOfActivities;

    if (ttlIndex == 0) {
      currentIndex = 0;
    }

    TextView titleVal3 = new TextView(context);
    titleVal3.setText(Language.getWithFormat("TimeLinePoint.PositionValueShort", currentIndex, ttlIndex));
    titleVal3.setTag(TAG_FOR_POSITION_LABEL);
    titleVal3.setWidth(120);
    titleVal3.setHeight(50);
    titleVal3.setX(WIDTH_BUFFER + 100);  // (100, 50);
    titleVal3.setTextColor(Color.BLACK);
    titleVal3.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    scrollTitleCell.addView(titleVal3);
    activityList.addView(scrollTitleCell);

//		Title row; "Activity" in far left control and time series start
    TextView titleVal4 = null;
    LinearLayout scrollTitleCellSmall = new LinearLayout(context);
    // The header row is as wide as the scroll content set in createView, numberOfHours * 100 dp.
    LinearLayout.LayoutParams scrollTitleCellSmallLayoutParams = new LinearLayout.LayoutParams((int) (this.numberOfHours * (100 * scale)), rowHeight1);
    scrollTitleCellSmallLayoutParams.setMargins(0, 0, 0, gap);
    scrollTitleCellSmall.setLayoutParams(scrollTitleCellSmallLayoutParams);
    scrollTitleCellSmall.setBackgroundColor(Color.LTGRAY);

    // Build top time index bar; a failed parse keeps the previous start time
    int cHour1 = this.startHour;
    int cMinute = this.startMinute;

    // set where the T/L starts based on start time from point
    if (this.displayMode == DisplayMode.Concurrent.ordinal()) {
      cHour1 = 0;
      cMinute = 0;
    } else {
      Point p = project.findPoint(this.startPointName);

      if (p == null) {
        cHour1 = 0;
        cMinute = 0;
      }else{

        String startPointValue = p.value == null ? null : p.value.toString();

        if (startPointValue == null || startPointValue.length() == 0) {
          cHour1 = 0;
          cMinute = 0;
        } else {
          try {
            // Expects "HH:MM", so "08:30" gives hour 8 and minute 30. If the value is "9", the
            // hour is set and the missing minute throws, so the minute keeps its earlier value.
            String[] startTime = startPointValue.split(":");
            cHour1 = Integer.valueOf(startTime[0]);
            cMinute = Integer.valueOf(startTime[1]);
          } catch (Exception e2) {

          }
        }
      }
    }

    this.startHour = cHour1;
    this.startMinute = cMinute;

    // Every header label shows the same minute while the hour goes up by one and wraps after 23.
    // Starting at 22:30 with 4 hours gives 22:30, 23:30, 00:30 and 01:30.
    int cHour = this.startHour;
    for (int m = 1; m <= this.numberOfHours; m++) {

      View v2 = new View(context);
      int c_ = Color.parseColor("#EFEFEF");
      v2.setBackgroundColor(c_);
      v2.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
      scrollTitleCellSmall.addView(v2);

      titleVal4 = new TextView(context);
      titleVal4.setText(String.format("%02d", cHour) + ":" + String.format("%02d", cMinute));
      titleVal4.setWidth(99);
      titleVal4.setHeight(50);
      titleVal4.setTextColor(Color.BLACK);
      titleVal4.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

      scrollTitleCellSmall.addView(titleVal4);

      if (cHour == 23) {
        cHour = 0;
      } else {
        cHour++;
      }

    }
    scrollerBox.addView(scrollTitleCellSmall); // add time row


    // ========= Build Activity Rows =========
    int hgt = (int) (38 * scale);
    LinearLayout.LayoutParams activityRowCellLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hgt);
    activityRowCellLayoutParams.setMargins(0, 5, 0, 5);

    LinearLayout.LayoutParams activityListRowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hgt);
    activityListRowLayoutParams.setMargins(0, 5, 0, 5);

    // activityLanes.get(i) needs at least numOfActivities lanes. update creates one lane per
    // template slot, and numOfActivities never exceeds the slot count.
    for (int i = 0; i < this.numOfActivities; i++) {

      TimeLineLane currLane = activityLanes.get(i);
      if (currLane == null) {
        continue;
      }

      // only draw a left-side view if we have content
      boolean isValidRow = true;
      // A row whose activity and duration are both empty strings gets no name button, but it still
      // gets a lane row below, so later rows keep their positions.
      if (currLane.activity.equals("") && currLane.duration.equals("")) {
        isValidRow = false;
      }


      String mTag = TAG_PREFIX_FOR_ACTIVITY_BUTTON + currLane.row;
      // Because both containers were just cleared, this lookup finds a button only if one with the
      // same row tag was already made during this call.
      Button activityInfoBox = (Button) activityList.findViewWithTag(mTag);
      if (activityInfoBox == null && isValidRow) {
        if (currLane.activity.equals("")) {
          // The default text is written into the lane itself, so later checks on lane.activity,
          // such as in resequenceRowToPosition, see this row as named.
          currLane.activity = this.defaultActivityValue;
        }

        activityInfoBox = new Button(context);
        activityInfoBox.setTag(mTag);
        String vShort = currLane.activity;

        activityInfoBox.setText(vShort);
        activityInfoBox.setTextColor(Color.BLACK);
        activityInfoBox.setBackgroundColor(Color.TRANSPARENT);
        activityInfoBox.setLayoutParams(activityRowCellLayoutParams);
        activityInfoBox.setGravity(Gravity.LEFT);
        activityInfoBox.setTextSize(5 * scale);

        // Drag handling is attached only when the point is editable. A new listener is made for
        // each button; the field keeps the last one.
        if (!isReadOnly) {
          rowTouchListener = new TimeLineRowTouchListener(this);
          activityInfoBox.setOnTouchListener(rowTouchListener);
        }

        activityList.addView(activityInfoBox, activityListRowLayoutParams);
        applyBorderToButton(activityInfoBox);

        // In reorder mode a 30 px handle icon is drawn to the left of the name text.
        if (this.isEditing) {
          Drawable icon = context.getResources().getDrawable(R.drawable.fa_bars);
          icon.setBounds(0, 0, 30, 30);
          activityInfoBox.setCompoundDrawables(icon, null, null, null);
          activityInfoBox.setCompoundDrawablePadding(14);
        }
      }


      String rowTag = TAG_PREFIX_FOR_ACTIVITY_LANE + currLane.row;
      LinearLayout lineRow = (LinearLayout) scrollerBox.findViewWithTag(rowTag);
      // Builds a lane row: a RelativeLayout holding numberOfHours thin dividers, with a bordered
      // inner LinearLayout on top. The inner layout carries the row tag, so the second pass can
      // find it and add the bar.
      if (lineRow == null) {
        RelativeLayout lineRowReal = new RelativeLayout(this.context);
        LinearLayout.LayoutParams scrollTitleCellLayoutParams2 = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout lineRowInner = new LinearLayout(this.context);
        lineRowInner.setTag(rowTag);
        ShapeDrawable borderDrawable = new ShapeDrawable();
        borderDrawable.setShape(new RectShape());
        borderDrawable.getPaint().setColor(Color.BLACK);
        borderDrawable.getPaint().setStrokeWidth(1f);
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          lineRowInner.setBackground(borderDrawable);
        }

        // Dividers sit at raw pixel x positions 100, 200 and so on; 12 hours put the last one at x
        // = 1200.
        int dividerX = 100;
        int currentHour = startHour;
        for (int m = 1; m <= this.numberOfHours; m++) {
          View divider = new View(context);
          divider.setX(dividerX);
          divider.setY(0);
          int color = Color.LTGRAY;
          divider.setBackgroundColor(color);
          divider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
          lineRowReal.addView(divider);

          if (currentHour == 23) {
            currentHour = 0;
          } else {
            currentHour++;
          }

          dividerX += 100;
        }
        lineRowReal.addView(lineRowInner, scrollTitleCellLayoutParams2);

        scrollerBox.addView(lineRowReal, activityRowCellLayoutParams);
      }

      System.out.println("DRAG rebuild end");
    }
    // second pass after laying down activities
    for (int i = 0; i < activityLanes.size(); i++) {

      TimeLineLane currentLane = activityLanes.get(i);
      if (currentLane == null) {
        continue;
      }

      int tmpOffset = Integer.valueOf(currentLane.offset);
      // Concurrent mode ignores stored offsets, so every bar starts at the left edge.
      if (this.displayMode == DisplayMode.Concurrent.ordinal()) {
        tmpOffset = 0;
      }

      // A duration of "150" gives a 150 px bar. An empty, zero or non-numeric duration gives a 25
      // px bar, so the entry still shows.
      int tmpDuration = 25;
      if (!currentLane.duration.equals("") &&
              !currentLane.duration.equals("0") &&
              NumberUtils.isNumber(currentLane.duration) &&
              Double.parseDouble(currentLane.duration) != 0) {
        tmpDuration = Integer.valueOf(currentLane.duration);
      }

      String tmpTag = TAG_PREFIX_FOR_ACTIVITY_LANE + i;

      LinearLayout placementRow = (LinearLayout) scrollerBox.findViewWithTag(tmpTag);

      // Only the first numOfActivities lanes got a row in the first pass, so lanes beyond that
      // find no row here and are skipped.
      if (placementRow != null) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(tmpDuration, hgt);
        l.setMargins(tmpOffset, 0, 0, 0);

        // Uses the same "activity_" plus index form as the name-button tags.
        String tag_ = TAG_PREFIX_FOR_ACTIVITY_BUTTON + i;

        TimeLineLaneView activityButton = new TimeLineLaneView(context, this, currentLane, rowHeight, tag_, templateStartIndex);
        activityButton.setPadding(1, activityButton.getPaddingTop(), 1, activityButton.getPaddingBottom());
        activityButton.setTextSize(5 * scale);
        activityButton.setGravity(Gravity.CENTER);

        placementRow.addView(activityButton, l);
      }

    }


    // Next is enabled only while another counted entry follows the selection, and Previous only
    // while the selection is above 0. Both are disabled in read-only mode.
    if (this.buttonNext != null && ((v + 1) < this.numOfActivities) && activityLanes.size() > 0 && !isReadOnly) {
      this.buttonNext.setEnabled(true);
      this.topButtonNext.setEnabled(true);
    } else {
      this.buttonNext.setEnabled(false);
      this.topButtonNext.setEnabled(false);
    }

    if (this.buttonPrevious != null && v > 0 && !isReadOnly) {
      this.buttonPrevious.setEnabled(true);
      this.topButtonPrevious.setEnabled(true);
    } else {
      this.buttonPrevious.setEnabled(false);
      this.topButtonPrevious.setEnabled(false);
    }
  }

  // ##################### Other Views START #################################### //

  public void onTapInItem(View view) {
    // A tap on a timeline bar makes that entry the selection, when editable, redraws, and then
    // opens the entry's template page through editActivity. The page opens read-only when the
    // point is read-only.
    if (view instanceof TimeLineLaneView) {
      TimeLineLaneView lpv = (TimeLineLaneView) view;
      if (!this.isReadOnly) {
        this.setSelectedIndex(lpv.tag);
        buildTimeLineView(); // rebuild all views one last time...
      }
      this.editActivity(lpv.tag, this.isReadOnly);
    }
  }

  @Override
  public void createNewActivity() {
    // Opens the first free slot, just past the last filled one; with start index 1 and 3
    // activities that is slot 4. Returns without doing anything once every template occurrence is
    // in use.
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      Page contentPage = templatePoint.getContentPage();
      int nActiv = this.numOfActivities;
      if (nActiv >= templatePoint.numberOfOccurrences) {
        return;
      }
      this.openTemplatePage(nActiv + this.templateStartIndex, templatePoint.templatePrefix, contentPage.caption, false);
    }
  }

  public void goToPreviousActivity() {
    // Opens the slot before the one the session activity currently has open, using its
    // templateGroupIndex, an absolute slot number. The view's context must be a SessionActivity.
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      Page contentPage = templatePoint.getContentPage();

      SessionActivity sessionActivity = (SessionActivity) this.view.getContext();
      int focus = sessionActivity.templateGroupIndex - 1;
      this.openTemplatePage(focus, templatePoint.templatePrefix, contentPage.caption, false);
    }
  }

  public void goToNextActivity() {
    // Same as goToPreviousActivity, but opens the slot after the current templateGroupIndex.
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      Page contentPage = templatePoint.getContentPage();

      SessionActivity sessionActivity = (SessionActivity) this.view.getContext();
      int focus = sessionActivity.templateGroupIndex + 1;
      this.openTemplatePage(focus, templatePoint.templatePrefix, contentPage.caption, false);
    }
  }

  private void editActivity(int at, boolean isReadOnly) {
    // Turns the selected offset into an absolute slot; with selection 2 and start index 1 it opens
    // slot 3.
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      Page contentPage = templatePoint.getContentPage();
      int v = this.value.getInt();
      int focus = v + this.templateStartIndex;
      this.openTemplatePage(focus, templatePoint.templatePrefix, contentPage.caption, isReadOnly);
    }
  }

  private void openTemplatePage(int index, String prefix, String title, boolean isReadOnly) {
    // The page comes from the cached templatePoint, while the prefix and title come from the
    // caller, so refreshActivityEntries must have set the cache first.
    Page page = templatePoint.getContentPage();

    SessionActivity sessionActivity = (SessionActivity) this.view.getContext();

    // Passes this point to the session activity along with the delete, entry-navigation and
    // entry-create flags from the spec.
    sessionActivity.openTemplatePage(this, page, prefix, index, hideDelete, isReadOnly, showEntryNavigation, showEntryCreate);
  }

  public void finishWithCustomAction(String action) {
    // Maps a localized action label from the template page to create, previous or next; any other
    // label is ignored.
    if (action == Language.get("Template.CreateButton")) {
      this.createNewActivity();
    } else if (action == Language.get("Template.PreviousButton")) {
      this.goToPreviousActivity();
    } else if (action == Language.get("Template.NextButton")) {
      this.goToNextActivity();
    }
  }

  private void tappedReorderButton() {
    // Switches reorder mode. Entering it colors both reorder buttons blue with white text. Leaving
    // it restores white and black and puts the stroke border back, because setBackgroundColor
    // replaced it. A redraw then adds or removes the handle icons.
    if (this.isEditing) {
      topReorderButton.setTextColor(Color.BLACK);
      topReorderButton.setBackgroundColor(Color.WHITE);
      reorderButton.setTextColor(Color.BLACK);
      reorderButton.setBackgroundColor(Color.WHITE);

      applyBorderToButton(this.topReorderButton);
      applyBorderToButton(this.reorderButton);
      this.isEditing = false;
    } else {
      topReorderButton.setTextColor(Color.WHITE);
      topReorderButton.setBackgroundColor(Color.rgb(29, 174, 237));
      reorderButton.setTextColor(Color.WHITE);
      reorderButton.setBackgroundColor(Color.rgb(29, 174, 237));
      this.isEditing = true;
    }
    buildTimeLineView();
  }

  private void applyBorderToButton(Button button) {
    // Uses the same black 2 px stroke rectangle as createView. Before API 16 the button is left as
    // it is.
    ShapeDrawable borderDrawable = new ShapeDrawable();
    borderDrawable.setShape(new RectShape());
    borderDrawable.getPaint().setColor(Color.BLACK);
    borderDrawable.getPaint().setStrokeWidth(2f);
    borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      button.setBackground(borderDrawable);
    }
  }

  // ##################### Other Views END #################################### //




  // Reads the hours as a decimal number and gives the pixel width of that many 100 px hour labels
  private String getDurationAsCombinedString(String duration) {

    // Replaces the locale decimal separator with '.' first, so "1,5" in a comma locale becomes
    // "1.5" and then 150. "0.25" gives 25. A non-numeric value is returned with only the separator
    // replaced.
    char decimalSeparator = Environment.getDecimalFormatSymbols().getDecimalSeparator();

    duration = duration.replace(decimalSeparator, '.');
    return NumberUtils.isNumber(duration) ? String.valueOf(Math.round(Double.parseDouble(duration) * 100)) : duration;

  }

  @Override
  public void onClick(View view) {
    // In read-only mode every button click is ignored, Reorder and Add included.
    if (this.isReadOnly) {
      return; // Readonly;
    }

    int v = this.value.getInt();

    // Dispatch is by tag, so the top and bottom copies of each button act the same.
    String key =  view.getTag().toString();
    if (key.equals(TAG_FOR_PREVIOUS_BUTTON)) {
      // Previous stops at 0. Next is bounded by the number of template slots, while the Next
      // button itself is enabled only while v + 1 < numOfActivities.
      if (v > 0) {
        v--;
        this.setSelectedIndex(v);
        this.buttonPrevious.focusSearch(View.FOCUS_UP);
        this.topButtonPrevious.focusSearch(View.FOCUS_UP);
        buildTimeLineView(); // rebuild all views one last time...
      }

    } else if (key.equals(TAG_FOR_NEXT_BUTTON)) {
      if (v < (this.activityPointNames.size() - 1)) {
        v++;
        this.setSelectedIndex(v);
        buildTimeLineView(); // rebuild all views one last time...
      }
    } else if (key.equals(TAG_FOR_ADD_BUTTON)) {
      this.createNewActivity();
    } else if (key.equals(TAG_FOR_REORDER_BUTTON)) {
      this.tappedReorderButton();
    }
  }

  private void setSelectedIndex(int value) {
    // An index equal to the current value does not go through setValue.
    if (value != this.value().getInt()) {
      this.setValue(Value.Int(value));
    }
  }

  @Override
  public void handleDialogResponse(boolean positive) {
    System.out.println("DEBUG: TimeActivity");
    // On a positive answer the held value change is applied; on a negative answer it stays held.
    if (positive) {
      this.proceedWithValueChange();
    }
  }

  private void proceedWithValueChange() {
    // The field is cleared before setValue, so a call that reaches here again from inside setValue
    // finds nothing held.
    if (this.pendingValueChange != null) {
      Value value = this.pendingValueChange;
      this.pendingValueChange = null;
      this.setValue(value);
    }
  }

  private void configureAddButtonGesture() {
    // Both add buttons are disabled in read-only mode or once every slot is used; with a maximum
    // of 10 and 10 activities they are disabled. Otherwise this point is set again as their click
    // listener.
    if (this.isReadOnly) {
      this.addButton.setEnabled(false);
      this.topAddButton.setEnabled(false);
      return;
    }
    int nActiv = this.numOfActivities;
    if (nActiv >= this.maxNumOfActivities) {
      this.addButton.setEnabled(false);
      this.topAddButton.setEnabled(false);
    } else {
      this.addButton.setOnClickListener(this);
      this.topAddButton.setOnClickListener(this);
    }
  }

  // #################################################################################################### //
    // region: Drag positioning logic
  // # DRAG POSITIONING LOGIC   #//
  // #################################################################################################### //
  public void prepareLaneViewPositions() {
    // Records the name-button tags in lane order, skipping null lanes. It must run before
    // displayPositionIndicator, which indexes this list and swaps entries in it.
    _laneViewPositions = new ArrayList<String>();

    for (int i = 0; i < activityLanes.size(); i++) {
      TimeLineLane l = activityLanes.get(i);
      if (l == null) {
        continue;
      }

      String mTag = TAG_PREFIX_FOR_ACTIVITY_BUTTON + l.row;
      _laneViewPositions.add(mTag);
    }
  }

  public void resetLaneViewPositions() {
    _laneViewPositions = null;
  }

  public void displayPositionIndicator(float y, Button activityInfoBox) {
    // Only one drag step is processed at a time; the flag is cleared on the normal exit paths
    // below.
    if (isDragging) return;
    else { isDragging = true; }
    DragDirection currentDirection = DragDirection.Down;
    if (y < _lastDragPosition) {
      currentDirection = DragDirection.Up;
    }

    final String selfTag = activityInfoBox.getTag().toString();

    // The dragged button's current slot in the recorded order, or -1 if its tag is not there.
    int row = this._laneViewPositions.indexOf(selfTag);
    int rowHeight = (int) (30 * scale);
    int gap = (int) (38 * scale);
    int buffer = (int) (5 * scale);

    int scrollerBoxAdjust = rowHeight + gap;
    int y1 = 0;

    // Converts y to a target slot by dividing by this row-slot size and subtracting 1. At density
    // 1, y = 130 going down gives 130 / 42 = 3, minus 1 = 2. Going up, a 5 dp buffer is subtracted
    // first, giving 125 / 42 = 2, minus 1 = 1. The result is clamped at 0, and any y past
    // numOfActivities * 42 dp maps to the last entry.
    float multiplier = (int) (42 * scale); // height of one row slot

    if (y > 0) {
      if (currentDirection == DragDirection.Down) {
        y1 = (int) (y / multiplier) - 1;
      } else {
        y1 = (int) ((y - buffer) / multiplier) - 1;
      }

      System.out.println(String.format("%f in %f", y, multiplier));

      if (y1 < 0) {
        y1 = 0;
      }

      float maxY = this.numOfActivities * multiplier;
      System.out.println(String.format("y is %f with max of %f", y, maxY));
      if (y >= maxY) {
        y1 = this.numOfActivities - 1;
      }
    }

    // The drag is still over its own slot, so nothing moves.
    if (y1 == row) { isDragging = false; return;}

    System.out.println(String.format("new Index: %d", y1));

    String tagCompare = this._laneViewPositions.get(y1);

    Button b = (Button) activityList.findViewWithTag(tagCompare);

    // The button being passed is moved one slot the other way: down by one when dragging up, up by
    // one when dragging down. When dragging down the result is clamped at 0.
    int toIndex = 0;
    if (currentDirection == DragDirection.Up) {
      toIndex = y1 + 1;

      if (toIndex >= this.numOfActivities) {
        System.out.println("why?");
        return;
      }

      System.out.println(String.format("move up %d to %d | %s to %s", y1, toIndex, selfTag, tagCompare));
    } else {
      toIndex = y1 - 1;
      if (toIndex < 0) {
        toIndex = 0;
      }
      System.out.println(String.format("move down %d to %d | %s to %s", y1, toIndex, selfTag, tagCompare));
    }

    // Target y is the slot offset plus the buffer plus the 30 dp header and 38 dp gap. At density
    // 1 with toIndex 2 this is 84 + 5 + 68 = 157.
    float upDown = (multiplier * toIndex) + buffer + scrollerBoxAdjust;

    if (b != null) {
      // Slides the displaced name button to its new slot over 500 ms.
      b.animate().x(0).y(upDown).setDuration(500).start();
    }

    // change lane views to match new
    Collections.swap(_laneViewPositions, y1, toIndex);
    _newDragIndex = y1;
    isDragging = false;
  }


  /**
   * Works out where a dragged name button was dropped and moves its entry there. fromIndex is the
   * lane whose button tag matches the dragged button. The rows are then checked from top to bottom
   * in this order: above the first row goes to slot 0, inside row i or in the gap above it goes to
   * slot i, and below the last row goes to the last slot.
   */
  public void resequenceRowToPosition(float y, float originalY, Button activityInfoBox) {
    // 1. I need to keep track of each element I want to move and it's "from index"
    int fromIndex = -1;
    for (int i = 0; i < activityLanes.size(); i++) {

      TimeLineLane lane = activityLanes.get(i);
      if (lane == null) {
        continue;
      }

      String tag = TAG_PREFIX_FOR_ACTIVITY_BUTTON + lane.row;
      if (tag.equals(activityInfoBox.getTag())) {
        fromIndex = i;
        break;
      }
    }

    // 2. I need to know if I'm between rectangles
    // 3. I need to know if I'm over an area by position
    // 4. if I've not moved rows move up
    float previousPosition = -1;
    for (int i = 0; i < this.numOfActivities; i++) {

      TimeLineLane lane = activityLanes.get(i);
      if (lane == null) {
        continue;
      }

      // A lane whose activity is still an empty string got no name button in buildTimeLineView, so
      // it is skipped here rather than looked up.
      if (lane.activity.equals("")) {
        continue;
      }

      String tag = TAG_PREFIX_FOR_ACTIVITY_BUTTON + lane.row;
      Button theButton = (Button) activityList.findViewWithTag(tag);
      float rowY = 0;
      float rowYPlus = 0;
      // The dragged row is judged by where it started, with 10 px of slack on each side. A drop
      // within that band only redraws; with a start y of 200 and a height of 80, drops from 190 to
      // 290 change nothing.
      if (theButton == activityInfoBox) {
        rowY = originalY - 10;
        rowYPlus = theButton.getHeight() + rowY + 20;

        if (y >= rowY && y <= rowYPlus) {
          System.out.println("Unchanged");
          buildTimeLineView();
          return;
        }
      } else {
        rowY = theButton.getY();
        rowYPlus = theButton.getHeight() + rowY;
      }

      System.out.println(String.format("LANE %d - %f, %f", i, rowY, rowYPlus));

      // top check.. if you're up there without a prev item
      if (previousPosition < 0) {
        // top of list
        if (y <= rowY) {
          System.out.println("top");
          this.resequenceActivityFromIndexToIndex(fromIndex, 0);
          break;
        }
      }

      // within click of same activity?
      if (rowY <= y && y < rowYPlus) {
        System.out.println(String.format("Dropped on lane: %d", i));
        this.resequenceActivityFromIndexToIndex(fromIndex, i);
        break;
      }

      // in between shift shift
      if (y >= previousPosition && y < rowY) {
        System.out.println("between");
        this.resequenceActivityFromIndexToIndex(fromIndex, i);
        break;
      }

      boolean isLast = (i == (this.numOfActivities - 1));

      // If you end
      if (rowYPlus <= y && isLast) {
        System.out.println("bottom");
        this.resequenceActivityFromIndexToIndex(fromIndex, i);
        break;
      }

      // Takes the 20 px of slack back off the dragged row's bottom before it is used as the upper
      // edge of the gap above the next row.
      if (theButton == activityInfoBox) {
        rowYPlus = rowYPlus - 10 - 10;
      }
      previousPosition = rowYPlus;
    }

  }

  /**
   * Data is moved only when the slots differ. The refresh and redraw always run, so a drop back
   * into its own slot still puts the animated buttons back in place.
   */
  public void resequenceActivityFromIndexToIndex(int fromIndex, int toIndex) {
    System.out.println(String.format("Moving from index %d to index %d", fromIndex, toIndex));
    if (fromIndex != toIndex) {
      this.resequenceSessionDataFromIndexToIndex(fromIndex, toIndex);
    }
    this.refreshActivityEntries();
    buildTimeLineView();
  }

  /**
   * Moves one entry to another slot, like a list rotate, for every point of the template page. All
   * of fromIndex's values are saved, the slots in between shift one step toward the vacated slot,
   * and the saved values go into toIndex. Moving 1 to 3 copies 2 into 1 and 3 into 2, then the
   * saved slot 1 into 3. The selection follows the moved entry, and entries in between shift by
   * one.
   */
  private void resequenceSessionDataFromIndexToIndex(int fromIndex, int toIndex) {
    System.out.println(String.format("Resequence from %d to %d", fromIndex, toIndex));
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      templatePoint.getContentPage();

      Page templatePage = templatePoint.getTemplatePage();

      // Start by loading the values of the entry
      HashMap<String, Value> fromValues = new HashMap<String, Value>();
      // Saved values are written back as they are, including null. Values copied between shifting
      // slots become MakeEmpty when null.
      for (Point p : templatePage.points) {
        String name = String.format("%s.%d.%s",
                this.templatePointName,
                this.templateStartIndex + fromIndex,
                p.name);
        Point p1 = project.findPointByName(name);
        fromValues.put(name, p1.value);
      }

      // Adjust all values up to the to index
      if (fromIndex < toIndex) {
        for (int i = fromIndex + 1; i <= toIndex; i++) {
          for (Point p1 : templatePage.points) {
            String pointNameFrom = String.format("%s.%d.%s",
                    this.templatePointName,
                    this.templateStartIndex + i,
                    p1.name);
            String pointNameTo = String.format("%s.%d.%s",
                    this.templatePointName,
                    this.templateStartIndex + i - 1,
                    p1.name);
            Point from = project.findPointByName(pointNameFrom);
            Point to = project.findPointByName(pointNameTo);
            if (from.value == null) {
              to.setValue(Value.MakeEmpty());
            } else {
              to.setValue(from.value);
            }
          }
        }

        // copy in saved values to pos2
        for (Point point1 : templatePage.points) {

          String baseName = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + fromIndex,
                  point1.name);
          Value saveVal = fromValues.get(baseName);
          String pointName2 = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + toIndex,
                  point1.name);

          Point toPoint = project.findPointByName(pointName2);
          toPoint.setValue(saveVal);
        }

        // Moving down the list: a selection on the moved entry goes to toIndex, and one in between
        // moves up by one; with from 1 and to 3, a selection of 2 becomes 1.
        int v = this.value.getInt();
        if (v == fromIndex) {
          this.setValue(Value.Int(toIndex));
        }
        else if (v > fromIndex && v <= toIndex) {
          this.setValue(Value.Int(v - 1));
        }

      } else if (fromIndex > toIndex) {
        // Moving up the list goes the other way: moving 3 to 1 copies 2 into 3 and 1 into 2, then
        // the saved slot 3 into 1. A selection of 1 becomes 2.
        for (int i = fromIndex - 1; i >= toIndex; i--) {
          for (Point p1 : templatePage.points) {
            String pointNameFrom = String.format("%s.%d.%s",
                    this.templatePointName,
                    this.templateStartIndex + i,
                    p1.name);
            String pointNameTo = String.format("%s.%d.%s",
                    this.templatePointName,
                    this.templateStartIndex + i + 1,
                    p1.name);

            Point from = project.findPointByName(pointNameFrom);
            Point to = project.findPointByName(pointNameTo);
            if (from.value == null) {
              to.setValue(Value.MakeEmpty());
            } else {
              to.setValue(from.value);
            }
          }
        }

        // copy saved value into to index entry
        for (Point point1 : templatePage.points) {

          String baseName = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + fromIndex,
                  point1.name);
          Value saveVal = fromValues.get(baseName);
          String pointName2 = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + toIndex,
                  point1.name);

          Point toPoint = project.findPointByName(pointName2);
          toPoint.setValue(saveVal);
        }

        int v = this.value.getInt();
        if (v == fromIndex) {
          this.setValue(Value.Int(toIndex));
        }
        else if (v >= toIndex && v < fromIndex) {
          this.setValue(Value.Int(v + 1));
        }
      }
    }
  }
  // endregion

  // #################################################################################################### //
  // region: Delete entry
  // # Delete entry dialog               #//
  // #################################################################################################### //
  private void removeActivityFromIndex(int index) {
    // Deletes an entry by copying each later slot one step down, up to and including slot
    // numOfActivities, which is one past the last filled slot. With 4 activities, removing 1
    // copies 2, 3 and 4 into 1, 2 and 3. A source point that is missing or has no value writes
    // MakeEmpty, so the old last slot is emptied. A selection at or after the removed slot moves
    // back by one, but not below 0.
    System.out.println(String.format("Remove from %d", index));
    Point point = project.findPointByName(templatePointName);
    if (point instanceof TemplatePoint) {
      TemplatePoint templatePoint = (TemplatePoint) point;
      templatePoint.getContentPage();

      Page templatePage = templatePoint.getTemplatePage();
      for (int i=index+1; i <= this.numOfActivities; i++) {
        for (Point p1 : templatePage.points) {
          String pointNameFrom = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + i,
                  p1.name);
          String pointNameTo = String.format("%s.%d.%s",
                  this.templatePointName,
                  this.templateStartIndex + i - 1,
                  p1.name);

          Point from = project.findPointByName(pointNameFrom);
          Point to = project.findPointByName(pointNameTo);

          if (from != null && from.value != null) {
            to.setValue(from.value);
          } else {
            to.setValue(Value.MakeEmpty());
          }
        }
      }

      int v = value.getInt();
      if (v >= index) {
        if (v > 0) {
          this.setSelectedIndex(v - 1);
        } else {
          this.setSelectedIndex(0);
        }
      }
      // After the shift the template point's updateDeps is called, once per deletion rather than
      // once per copied slot.
      templatePoint.updateDeps();
    }
  }

  @Override
  public void confirmedDeleteEntry(int idx) { // where we actually delete..  -template entry
    // idx is an absolute slot number; with start index 1, idx 3 removes offset 2.
    this.removeActivityFromIndex(idx - templateStartIndex);
  }
  // endregion

  // #################################################################################################### //
  // region: Used by Delegates in Template Page
  // # TEMPLATE DELEGATION LOGIC        #//
  // #################################################################################################### //
  public void savedGroupNumber(int templateGroupIndex) {
    // Turns the absolute slot number of the saved page into an offset, selects it and redraws.
    this.setSelectedIndex(templateGroupIndex - templateStartIndex);
    buildTimeLineView();
  }

  @Override
  public boolean canCreateNewEntry(int idx) {
    // A new entry is allowed only when editable, when a slot is free, and when idx + 1 is still
    // inside the template. With start 1 and 10 occurrences, lastIndex is 11, so idx 9 passes and
    // idx 10 does not.
    int lastIndex = templatePoint.numberOfOccurrences + templatePoint.startIndex;
    return isReadOnly == false && numOfActivities < maxNumOfActivities && (idx + 1 < lastIndex);
  }

  @Override
  public boolean canGoToPreviousEntry(int idx) {
    // Previous is allowed while the slot before idx is at or above the start index.
    return (idx - 1 >= templateStartIndex);
  }

  @Override
  public boolean canGoToNextEntry(int idx) {
    // Next needs the next slot to exist and to be no further than one past the last filled entry.
    // With start 1 and 3 activities, idx 3 passes because 4 - 1 = 3 ≤ 3, and idx 4 does not
    // because 4 > 3.
    int lastIndex = templatePoint.numberOfOccurrences + templatePoint.startIndex;
    return ((idx + 1) < lastIndex) && (idx + 1 - templateStartIndex <= numOfActivities);
  }

  @Override
  public String validateCreateNewEntry(int idx) {
    // Blocks creating a new entry from the empty slot just past the last filled one. Example: with
    // start index 1 and 3 activities, idx 4 is rejected.
    int next = templateStartIndex + numOfActivities;
    if (idx == next) {
      return Language.get("Template.ValidationErrorIncompleteEntry");
    }
    return null;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Returning false leaves every touch event unconsumed.
    return false;
  }

  // endregion
}
