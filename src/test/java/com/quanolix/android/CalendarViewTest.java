package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The demo project's calendar (start point StartTime, duration point DurationMins), opened the way
 * ProjectListActivity opens a project shown as a calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	@Test
	public void showsASessionOnItsDay() throws Exception {
		// The cache outlives a test, and with it the previous test's database.
		ProjectCache.clear();
		DemoSession.allowPermissions();
		Project project = ProjectCache.load(RuntimeEnvironment.getApplication(), "demo.ppc");
		Calendar today = Calendar.getInstance();
		Session session = new Session(project, "unit");
		session.put("StartTime", Value.String(new SimpleDateFormat("yyyy-MM-dd 09:30:00").format(today.getTime())));
		session.put("DurationMins", Value.String("90"));
		project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", project.path, null));
		intent.putExtra("filterStatus", String.valueOf(Database.SessionStatus.ACTIVE.getVal()));
		intent.putExtra("calendarType", "month");
		intent.setClass(RuntimeEnvironment.getApplication(), CalendarView.class);
		CalendarView calendarView = Robolectric.buildActivity(CalendarView.class, intent).setup().get();

		GridView grid = (GridView) calendarView.findViewById(R.id.calendarGrid);
		CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
		int day = Arrays.asList(adapter.days).indexOf(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
		View cell = adapter.getView(day, null, grid);
		assertNotNull(cell.findViewWithTag(session.guid.toString()));
	}

	@Test
	public void theSessionListSwitchesToTheCalendarAndTheProjectOpensSoNextTime() throws Exception {
		ProjectCache.clear();
		DemoSession.allowPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", "demo.ppc", null)).setClass(RuntimeEnvironment.getApplication(), SessionListActivity.class)
				.putExtra("filterStatus", "0");
		SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class, intent).setup().get();

		shadowOf(list).clickMenuItem(R.id.view_calendar);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CalendarView.class.getName(), next.getComponent().getClassName());
		assertEquals("month", next.getStringExtra("calendarType"));
		assertEquals("calendar", ProjectCache.load(RuntimeEnvironment.getApplication(), "demo.ppc").getOpenAs());
	}
}
