/*
 * Tests the demo's Jobs template through the two points that list its entries, a grid and a time
 * line. Each test opens the Advanced page. Creating an entry opens the template page with
 * templateGroupIndex set to the entry's number; fillEntry then sets its Activity and Duration and
 * goes back. settle runs the main looper past the page slide between steps. A row move must swap
 * the entries' values, and stored reads them back from the database. Other tests compare bar
 * widths with hour-label spacing and check that leaving a read-only entry clears readOnly.
 */
package com.garlaria.client.Template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlaria.client.Grid.GridPoint;
import com.garlaria.client.TimeLine.TimeLinePoint;
import com.quanolix.android.Language;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The demo's Jobs template: entries Jobs.1..3 (Activity, Duration, Notes) on the hidden "Job entry" page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")                                       // GridPoint sizes its table from the screen height
public class TemplatePointsTest {
	/**
	 * Set by openAdvancedPage, which every test calls first; the helpers below read these fields.
	 */
	private ActivityController<SessionActivity> controller;
	private SessionActivity activity;
	private Project project;

	private void openAdvancedPage() {
		controller = DemoSession.open("Advanced");
		activity = controller.get();
		project = ProjectCache.get();
	}

	/** Fills the template page opened for entry n and goes back to the Advanced page. */
	private void fillEntry(int n, String activityName, String hours) {
		// Checks that the page just opened is entry n, so the values go into the matching Jobs.n
		// points.
		assertEquals(n, activity.templateGroupIndex);
		project.findPoint("Jobs." + n + ".Activity").setValue(Value.String(activityName));
		project.findPoint("Jobs." + n + ".Duration").setValue(Value.String(hours));
		activity.onBackPressed();
		settle();
	}

	/** Lets the 250 ms page slide end, as a user's next tap would. */
	private static void settle() {
		// One second covers the 250 ms slide with time to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String stored(String point) {
		// The session is read back from the database only after the activity is paused, so the
		// latest values are the ones compared.
		controller.pause();
		return project.getDatabase(activity).load(project.session.guid, true, false).get(point).toString();
	}

	@Test
	public void gridCreatesOpensAndReordersTemplateEntries() {
		openAdvancedPage();
		GridPoint grid = (GridPoint) project.findPoint("JobGrid");
		for (String[] entry : new String[][] {{"1", "Travel", "1"}, {"2", "Work", "6"}}) {
			clickText(grid.view, Language.get("GridPoint.ButtonCreateEntry"));
			settle();
			fillEntry(Integer.parseInt(entry[0]), entry[1], entry[2]);
		}
		RecyclerView table = DemoSession.find(grid.view, RecyclerView.class);
		// The second table row holds entry 2, so its first cell reads Work.
		assertEquals("Work", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).getText().toString());

		table.getChildAt(1).performClick();                                   // opens entry 2 again
		settle();
		assertEquals(2, activity.templateGroupIndex);
		activity.onBackPressed();
		settle();

		clickText(grid.view, Language.get("GridPoint.ButtonReorder"));
		// Moving row 0 to row 1 swaps the two entries: Jobs.1.Activity then holds Work, and the
		// stored Jobs.2.Activity holds Travel.
		grid.onItemMove(0, 1);                                                // the row drag ends on row 2
		assertEquals("Work", project.findPoint("Jobs.1.Activity").value.toString());
		assertEquals("Travel", stored("Jobs.2.Activity"));
	}

	@Test
	public void timeLineCreatesOpensAndReordersTemplateEntries() {
		openAdvancedPage();
		TimeLinePoint timeLine = (TimeLinePoint) project.findPoint("JobTimeline");
		for (String[] entry : new String[][] {{"1", "Travel", "1"}, {"2", "Work", "6"}}) {
			timeLine.view.findViewWithTag("Add").performClick();
			settle();
			fillEntry(Integer.parseInt(entry[0]), entry[1], entry[2]);
		}
		assertEquals("Travel", ((TextView) timeLine.view.findViewWithTag("activity_0")).getText().toString());
		assertEquals("Work", ((TextView) timeLine.view.findViewWithTag("activity_1")).getText().toString());

		timeLine.view.findViewWithTag("0").performClick();                   // the first lane opens entry 1
		settle();
		assertEquals(1, activity.templateGroupIndex);
		activity.onBackPressed();
		settle();

		timeLine.view.findViewWithTag("Reorder").performClick();
		// Moving lane 0 to lane 1 swaps Travel and Work, so activity_0 now shows Work.
		timeLine.resequenceActivityFromIndexToIndex(0, 1);                    // the row drag ends on lane 2
		assertEquals("Work", ((TextView) timeLine.view.findViewWithTag("activity_0")).getText().toString());
		assertEquals("Travel", stored("Jobs.2.Activity"));
	}

	@Test
	public void backFromAReadOnlyEntryLeavesTheSessionEditable() {
		openAdvancedPage();
		GridPoint grid = (GridPoint) project.findPoint("JobGrid");
		// Opens entry 1 straight from the grid with these flags; going back must leave readOnly
		// false.
		activity.openTemplatePage(grid, ((TemplatePoint) project.findPoint("Jobs")).getContentPage(), "Jobs", 1, false, true, false, false);
		settle();
		activity.onBackPressed();
		settle();
		assertFalse(project.readOnly);
	}

	@Test
	@Config(qualifiers = "+xhdpi")                                    // a denser screen than the hour labels' pixels
	public void activityBarsAreAsWideAsTheirHours() {
		openAdvancedPage();
		project.findPoint("TaskA").setValue(Value.String("Drill"));
		project.findPoint("TaskAHours").setValue(Value.String("1.5"));
		TimeLinePoint timeLine = (TimeLinePoint) project.findPoint("JobTimeline");
		timeLine.view.findViewWithTag("Add").performClick();
		settle();
		fillEntry(1, "Travel", "2.5");
		View shiftPlan = project.findPoint("ShiftPlan").view;
		// The expected width is hours times the pixel gap between neighbouring hour labels,
		// rounded; with a 100 px gap, 1.5 hours gives 150 px. The shift plan labels hours as 0:0
		// and the time line as 00:00.
		assertEquals(Math.round(1.5 * hourWidth(shiftPlan, "0:0", "1:0")), shiftPlan.findViewWithTag("1").getLayoutParams().width);
		assertEquals(Math.round(2.5 * hourWidth(timeLine.view, "00:00", "01:00")), timeLine.view.findViewWithTag("0").getLayoutParams().width);
	}

	@Test
	public void activityBarKeepsItsWidthWhenTheActivityIsNamedAfterItsHours() {
		openAdvancedPage();
		// Hours are set before the activity name, the reverse of the previous test, and the bar
		// width must come out the same.
		project.findPoint("TaskAHours").setValue(Value.String("1.5"));
		project.findPoint("TaskA").setValue(Value.String("Drill"));
		settle();
		View shiftPlan = project.findPoint("ShiftPlan").view;
		assertEquals(Math.round(1.5 * hourWidth(shiftPlan, "0:0", "1:0")), shiftPlan.findViewWithTag("1").getLayoutParams().width);
	}

	/** How far apart two neighbouring hour labels are laid out. */
	private static int hourWidth(View point, String hour, String next) {
		// Difference of the labels' left edges; both labels must exist, or a null from findText
		// throws here.
		return findText(point, next).getLeft() - findText(point, hour).getLeft();
	}

	private static View findText(View view, String text) {
		// Depth-first search that returns the first TextView whose text matches exactly, or null
		// if none does.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void clickText(View view, String text) {
		// Unlike findText, this clicks every matching view and keeps searching after a match.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			clickText(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
