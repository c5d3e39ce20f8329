/*
 * Checks that stored sessions appear in the right day cells of the demo project's month calendar.
 * Each test stores sessions with a start time and a 90 minute duration through the project
 * database. It then builds CalendarView from an OPEN_PROJECT intent like the one the project list
 * sends, and finds a session's view in a day cell by its guid tag. Each cell is built fresh from
 * the grid's adapter, whose days array holds the day-of-month labels of the page shown. The last
 * test starts from SessionListActivity and checks that switching to the calendar is remembered on
 * the project.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The demo project's calendar (start point StartTime, duration point DurationMins), opened the way
 * ProjectListActivity opens a project shown as a calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	@Test
	public void showsASessionOnItsDay() throws Exception {
		Project project = DemoSession.load();
		Calendar today = Calendar.getInstance();
		Session session = new Session(project, "unit");
		// The start is today's date with a fixed 09:30 time, so the session falls in today's cell
		// whatever the clock reads.
		session.put("StartTime", Value.String(new SimpleDateFormat("yyyy-MM-dd 09:30:00").format(today.getTime())));
		session.put("DurationMins", Value.String("90"));
		project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);

		CalendarView calendarView = open(project).get();
		assertNotNull(cell(calendarView, today.get(Calendar.DAY_OF_MONTH)).findViewWithTag(session.guid.toString()));
	}

	@Test
	public void aWeekAcrossTwoMonthsShowsEachSessionOnItsOwnDay() throws Exception {
		Project project = DemoSession.load();
		String[] guids = new String[2];
		// Both sessions start on the first of a month, one month apart, so a cell labelled 1 could
		// show either one if the calendar matched on the day number alone.
		String[] starts = { "2026-12-01 09:30", "2027-01-01 09:30" };
		for (int i = 0; i < starts.length; i++) {
			Session session = new Session(project, "unit");
			session.put("StartTime", Value.String(starts[i]));
			session.put("DurationMins", Value.String("90"));
			project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);
			guids[i] = session.guid.toString();
		}
		CalendarView calendarView = open(project).get();
		// From this week to the week of Sunday 27 December 2026 to Saturday 2 January 2027.
		long weeks = ChronoUnit.WEEKS.between(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)), LocalDate.of(2026, 12, 27));
		for (long i = 0; i < Math.abs(weeks); i++)
			calendarView.findViewById(weeks > 0 ? R.id.calendarNext : R.id.calendarPrevious).performClick();

		// The week shown has only one day labelled 1, in the later month, so only the second
		// session belongs in that cell.
		View first = cell(calendarView, 1);
		assertNotNull(first.findViewWithTag(guids[1]));
		assertNull(first.findViewWithTag(guids[0]));
	}

	@Test
	public void showsASessionStoredOnAnotherScreenOnReturn() throws Exception {
		Project project = DemoSession.load();
		ActivityController<CalendarView> calendar = open(project);
		// The session is stored while the calendar is paused, after it was built, so it can only
		// appear if resuming brings the new session in.
		calendar.pause();
		Session session = new Session(project, "unit");
		session.put("StartTime", Value.String(new SimpleDateFormat("yyyy-MM-dd 09:30").format(new Date())));
		session.put("DurationMins", Value.String("90"));
		project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);
		calendar.resume();
		assertNotNull(cell(calendar.get(), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).findViewWithTag(session.guid.toString()));
	}

	/** The project's calendar, opened the way ProjectListActivity opens it. */
	private static ActivityController<CalendarView> open(Project project) {
		// The intent carries the project path as a "project" URI, the ACTIVE status filter as a
		// string, and month as the calendar type.
		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", project.path, null));
		intent.putExtra("filterStatus", String.valueOf(Database.SessionStatus.ACTIVE.getVal()));
		intent.putExtra("calendarType", "month");
		intent.setClass(RuntimeEnvironment.getApplication(), CalendarView.class);
		return Robolectric.buildActivity(CalendarView.class, intent).setup();
	}

	/** The cell of a day of the month in the week shown. */
	private static View cell(CalendarView calendarView, int dayOfMonth) {
		GridView grid = (GridView) calendarView.findViewById(R.id.calendarGrid);
		CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
		// The position is the first entry in the adapter's day labels equal to the day number, and
		// getView builds that cell anew with no recycled view.
		return adapter.getView(Arrays.asList(adapter.days).indexOf(String.valueOf(dayOfMonth)), null, grid);
	}

	@Test
	public void theSessionListSwitchesToTheCalendarAndTheProjectOpensSoNextTime() throws Exception {
		// The cache is cleared so the list loads demo.ppc fresh instead of reusing a project left
		// by another test.
		ProjectCache.clear();
		DemoSession.allowPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", "demo.ppc", null)).setClass(RuntimeEnvironment.getApplication(), SessionListActivity.class)
				.putExtra("filterStatus", "0");
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class, intent).setup().get();

		// The menu item starts CalendarView in month mode and also records "calendar" as how the
		// project opens, which a fresh load from the cache then shows.
		shadowOf(list).clickMenuItem(R.id.view_calendar);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CalendarView.class.getName(), next.getComponent().getClassName());
		assertEquals("month", next.getStringExtra("calendarType"));
		assertEquals("calendar", ProjectCache.load(RuntimeEnvironment.getApplication(), "demo.ppc").getOpenAs());
	}
}
