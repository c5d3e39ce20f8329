/*
 * Stores three demo sessions directly in the database and marks Carol's as sent. It then opens
 * SessionListActivity filtered to active sessions and counts the rows in the activity's static
 * adapter. Tapping the sent-sessions button switches the filter. The one remaining row is read
 * back through a SessionSummary built from the project's visible list columns.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The session list of the demo project, opened the way ProjectListActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionListActivityTest {

	@Test
	public void listsStoredSessionsAndFiltersByStatus() throws Exception {
		Project project = DemoSession.load();
		Database database = project.getDatabase(RuntimeEnvironment.getApplication());
		for (String name : new String[] { "Alice", "Bob", "Carol" }) {
			Session session = new Session(project, "unit");
			session.put("Name", Value.String(name));
			database.store(session, 0);
			if (name.equals("Carol"))
				database.markSessionWithStatus(session.guid, Database.SessionStatus.SENT);
		}

		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", project.path, null));
		// The filter travels as the string form of the status's numeric value.
		intent.putExtra("filterStatus", String.valueOf(Database.SessionStatus.ACTIVE.getVal()));
		intent.setClass(RuntimeEnvironment.getApplication(), SessionListActivity.class);
		ActivityController<SessionListActivity> controller = Robolectric.buildActivity(SessionListActivity.class, intent).setup();

		// Alice and Bob are active; Carol's sent status keeps her out of this count.
		assertEquals(2, SessionListActivity.adapter.getCount());
		controller.get().findViewById(R.id.button_sent_sessions).performClick();
		assertEquals(1, SessionListActivity.adapter.getCount());
		SessionSummary shown = new SessionSummary(project.getVisibleSessionListIdentifiers());
		// The adapter's item is its cursor moved to that row, which SessionSummary reads by the
		// project's visible column list.
		shown.loadFromCursor((android.database.Cursor) SessionListActivity.adapter.getItem(0));
		assertEquals("Carol", shown.getValueForColumn("Name"));
	}
}
