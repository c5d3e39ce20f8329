/*
 * Opens a demo session on its Basics page and exercises one kind of point per test through its
 * real views and dialogs under Robolectric. Most tests end in finish(), which fills Name, presses
 * the finish button, drains the main looper and loads the stored session back from the project's
 * Database by GUID, so values are checked both as shown and as stored. Where a test needs a
 * different formula or decimal mark, reflection sets a private field on the point and the point is
 * re-run. The main looper is drained after each step that posts work, and the controller is torn
 * down after every test.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlaria.client.extensions.StringToDateExtensions;
import com.quanolix.android.Application;
import com.quanolix.android.Environment;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.Session;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.views.SelectionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import net.garronor.iomobile.mda.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Basics page of the demo project: each point does its job in a new session, which is then
 * finished with Name filled and read back from the Database and the session list.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicPointsTest {
	private ActivityController<SessionActivity> controller;
	private Project project;

	@Before
	public void openBasics() {
		// The Basics page's views only exist after the session opens, and the cache's project is
		// read after idling so it is the one just opened.
		controller = DemoSession.open("Basics");
		idle();
		project = ProjectCache.get();
	}

	@After
	public void close() {
		// The activity is taken all the way to destroy so the next test's session starts cleanly.
		controller.pause().stop().destroy();
	}

	@Test
	public void typedTextAndSpunNumberAreStoredAndTotalled() {
		type("Comments", "Roof leaks\nat the back");
		// The spin-up button is the second child of the field's parent. One press takes Quantity
		// from 1 to 2, and Total becomes 2 x 2.50 = 5.00.
		View spinUp = ((ViewGroup) view("Quantity", EditText.class).getParent()).getChildAt(1);
		spinUp.performClick();
		assertEquals("2", view("Quantity", EditText.class).getText().toString());
		assertEquals("5.00", view("Total", EditText.class).getText().toString());

		Session stored = finish();
		assertEquals("Roof leaks\nat the back", stored.get("Comments").toString());
		assertEquals("2", stored.get("Quantity").toString());
		assertEquals("5.00", stored.get("Total").toString());
		// listed reads the value back from the session list for the stored session.
		assertEquals("Ann", DemoSession.listed(project, "Name"));
		assertEquals("5.00", DemoSession.listed(project, "Total"));
	}

	@Test
	public void booleanAnswerShowsTheLogicChildOnlyWhileTrue() {
		Point checked = project.findPoint("Checked");
		Point reason = project.findPoint("Reason");
		assertEquals(View.GONE, reason.view.getVisibility());
		ViewGroup options = (ViewGroup) checked.view.getChildAt(1);
		options.getChildAt(3).performClick(); // cross: "No"
		assertEquals(View.VISIBLE, reason.view.getVisibility());
		// Tapping the chosen answer a second time clears it, which hides Reason again.
		options.getChildAt(3).performClick(); // tapped again: cleared
		assertEquals("", checked.value.toString());
		assertEquals(View.GONE, reason.view.getVisibility());
		options.getChildAt(1).performClick(); // tick: "Yes"

		Session stored = finish();
		assertEquals("Yes", stored.get("Checked").toString());
		// Only the chosen answer is stored; NotChecked has no value.
		assertNull(stored.get("NotChecked"));
	}

	@Test
	public void listTapsStoreTheChosenItemOrCodes() {
		tap("Colour", 2);
		tap("Extras", 0);
		// Each list has three items in one row. Extras takes two taps, on cells 0 and 2, and
		// stores them as "R; F; ", each code followed by a separator.
		tap("Extras", 2);

		Session stored = finish();
		assertEquals("Blue", stored.get("Colour").toString());
		assertEquals("R; F; ", stored.get("Extras").toString());
	}

	@Test
	public void dropListIsSearchedAndPickedFrom() throws InterruptedException {
		view("Category", Spinner.class).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// The dialog's list fills asynchronously, so the test waits until all five items are
		// there.
		waitFor(list, 5);
		((EditText) dialog.findViewById(R.id.searchBar)).setText("plu");
		// After the search text "plu" it waits until exactly one match remains.
		waitFor(list, 1);
		assertEquals("Plumbing", list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(dialog.isShowing());
		assertEquals("Plumbing", ((TextView) view("Category", Spinner.class).getSelectedView()).getText().toString());

		assertEquals("Plumbing", finish().get("Category").toString());
		assertEquals("Plumbing", DemoSession.listed(project, "Category"));
	}

	@Test
	public void pickedDateAndTimeAreStoredInTheOutputFormat() {
		view("StartTime", EditText.class).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is shown and stored as 03.
		date.updateDate(2025, 2, 14);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the date opens the time picker next, so the latest dialog is now the time
		// dialog.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2025-03-14 09:30", view("StartTime", EditText.class).getText().toString());
		// Tapping TimeOnly without a dialog answer still leaves a time in hours and minutes.
		view("TimeOnly", EditText.class).performClick();

		Session stored = finish();
		// The field shows minutes, but the stored value is in the output format with seconds
		// added.
		assertEquals("2025-03-14 09:30:00", stored.get("StartTime").toString());
		assertTrue(stored.get("TimeOnly").toString().matches("\\d\\d:\\d\\d"));
		assertEquals("2025-03-14 09:30:00", DemoSession.listed(project, "StartTime"));
	}

	@Test
	public void linksOpenTheUrlAndJumpToTheirPage() {
		type("Name", "Ann");
		view("Website", TextView.class).performClick();
		Intent web = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.com/", web.getDataString());

		view("GoLocation", TextView.class).performClick();
		idle();
		assertEquals("Location", controller.get().currentView.page.caption);
	}

	@Test
	public void layoutShowsItsLabelAndOutlookJustLoads() {
		// The page's first point is the layout point, and its first child is the label.
		TextView label = (TextView) ((ViewGroup) project.pages.get(0).points.get(0).view).getChildAt(0);
		assertEquals("Basic fields: text, numbers, choices, dates and logic.", label.getText().toString());
		assertTrue(project.findPoint("OutlookSync") instanceof OutlookPoint);
	}

	@Test
	public void numpadChecksTheRangeBeforeSaving() {
		((ViewGroup) view("Reading", EditText.class).getParent()).getChildAt(1).performClick();
		Dialog numpad = ShadowDialog.getLatestDialog();
		// Six digits are entered, which is out of range, so save raises an alert quoting 123456
		// and keeps the numpad open.
		for (String key : new String[] { "1", "2", "3", "4", "5", "6" })
			press(numpad, key);
		numpad.findViewById(R.id.save).performClick();
		assertTrue(numpad.isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("123456"));
		// After the labelLongitude view is clicked, save succeeds and the value kept is 12345, one
		// digit shorter.
		numpad.findViewById(R.id.labelLongitude).performClick();
		numpad.findViewById(R.id.save).performClick();
		assertFalse(numpad.isShowing());

		assertEquals("12345", finish().get("Reading").toString());
	}

	@Test
	public void numpadWithADecimalCommaTakesADecimalValue() throws Exception {
		NumpadPoint reading = (NumpadPoint) project.findPoint("Reading");
		// The private decimal field is set to a comma so the point accepts "1,5", which it then
		// stores as given.
		Field decimal = NumpadPoint.class.getDeclaredField("decimal");
		decimal.setAccessible(true);
		decimal.set(reading, ",");
		reading.setValue(Value.String("1,5"));
		assertEquals("1,5", finish().get("Reading").toString());
	}

	@Test
	public void incrementorTakesTheNextNumberOnShowAndOnTap() {
		// The incrementor takes a number when it is first shown (1000), and another on a tap
		// (1001).
		assertEquals("R-1000", view("ReportNo", EditText.class).getText().toString());
		((ViewGroup) view("ReportNo", EditText.class).getParent()).getChildAt(1).performClick();
		assertEquals("R-1001", view("ReportNo", EditText.class).getText().toString());

		assertEquals("R-1001", finish().get("ReportNo").toString());
		// The saved counter is the next number to hand out, one past the 1001 last used.
		assertEquals(1002, Application.instance().getSharedPreferences("Incrementor", 0).getInt("DemoReportNo", 0));
	}

	@Test
	public void formatterAndTimeSetFollowQuantity() {
		Point changedAt = project.findPoint("ChangedAt");
		assertEquals("", changedAt.value.toString());
		type("Quantity", "4");
		// ChangedAt is stored in year-month-day order with seconds and must be within a minute of
		// now.
		Calendar stamp = TimePoint.parseDate(changedAt.value.toString(), "{year}-{month:2}-{day:2} {hour-24:2}:{minute:2}:{second:2}");
		assertTrue(Math.abs(System.currentTimeMillis() - stamp.getTimeInMillis()) < 60000);
		// The field shows the same moment as day-month-year without seconds.
		assertEquals(StringToDateExtensions.stringFromDate(stamp, "{day:2}-{month:2}-{year} {hour-24:2}:{minute:2}"),
				view("ChangedAt", EditText.class).getText().toString());

		Session stored = finish();
		// The formatter combines Name, Quantity, the unit price and the total: 4 x 2.50 = 10.00.
		assertEquals("Ann: 4 x 2.50 = 10.00", stored.get("Summary").toString());
		assertEquals(changedAt.value, stored.get("ChangedAt"));
	}

	@Test
	public void randomFractionLiesWithinItsRange() throws Exception {
		double random = Environment.stringToDouble(evaluate("frnd(10)"));
		assertTrue(random >= 0 && random <= 10);
	}

	@Test
	public void mathGroupsSubtractionWithAdditionAndDivisionWithMultiplicationFromTheLeft() throws Exception {
		// Left-to-right grouping gives 10-2+3 = 11, not 10-(2+3) = 5, and 8/4*2 = 4, not 8/(4*2) =
		// 1.
		assertEquals("11.00", evaluate("10-2+3"));
		assertEquals("4.00", evaluate("8/4*2"));
		assertEquals("6.00", evaluate("10-2+3-5"));
	}

	private String evaluate(String formula) throws Exception {
		// Total's private expression is replaced by the formula, then init() and onDep(null) run
		// again, and the new value is read back as text.
		MathPoint total = (MathPoint) project.findPoint("Total");
		Field expression = MathPoint.class.getDeclaredField("expression");
		expression.setAccessible(true);
		expression.set(total, formula);
		total.init();
		total.onDep(null);
		return total.value.toString();
	}

	private Session finish() {
		// Name is filled first because each session is finished with Name set, and the list checks
		// read it back.
		type("Name", "Ann");
		controller.get().findViewById(R.id.finish).performClick();
		idle();
		assertTrue(controller.get().isFinishing());
		// The session is read from the database, not the in-memory project, so the assertions see
		// what was actually stored.
		return project.getDatabase(Application.instance()).load(project.session.guid, true, false);
	}

	private void type(String point, String text) {
		EditText edit = view(point, EditText.class);
		// Focus is taken before the text is set and dropped after it, as when a user enters and
		// leaves the field.
		edit.requestFocus();
		edit.setText(text);
		edit.clearFocus();
	}

	/** The demo's lists have three short items, laid out in one row of three cells. */
	private void tap(String point, int index) {
		SelectionView cells = view(point, SelectionView.class);
		// Taps the centre of the chosen cell. With a width of 300, index 2 gives (2 + 0.5) x 300 /
		// 3 = 250, in the middle of the row's height.
		cells.onTap((index + 0.5f) * cells.getWidth() / 3, cells.getHeight() / 2f);
	}

	private static void press(Dialog numpad, String key) {
		ArrayList<View> found = new ArrayList<View>();
		// Matching is narrowed to buttons whose text equals the key exactly, because
		// findViewsWithText also returns views whose text only contains it.
		numpad.getWindow().getDecorView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && ((Button) v).getText().toString().equals(key))
				v.performClick();
	}

	private <T extends View> T view(String point, Class<T> type) {
		// DemoSession.find looks inside the point's view for the first descendant of the requested
		// type.
		return DemoSession.find(project.findPoint(point).view, type);
	}

	/** The drop list filters on a worker thread and publishes on the main looper. */
	private static void waitFor(ListView list, int count) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, about five seconds, and returns either way; the
		// assertion that follows reports a wrong count.
		for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private static void idle() {
		// Runs every task posted to the main looper, which dialogs, focus changes and finishing
		// depend on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
