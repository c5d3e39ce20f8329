/*
 * Drives the Workers one-to-many point on the demo's Advanced page through a real parent and child
 * SessionActivity pair under Robolectric. The first test starts a child from the parent's row and
 * checks that the parent's JobNumber and Location values and its GUID reach the child. It then
 * finishes the child and resumes the parent, which must then count and list that one child. The
 * second test checks that values containing a bracket, quotes and a backslash reach both the list
 * intent's JSON extra and the child unchanged. Both tests rely on ProjectCache.get() returning the
 * project of the session opened most recently.
 */
package com.garlaria.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.SessionListActivity;
import com.quanolix.android.SessionSummary;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import net.garronor.iomobile.mda.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OneToManyPointTest {

	@Test
	public void startsAChildSessionWithTheLinkedValuesCountsItAndListsIt() {
		// ProjectCache.get() on the next line returns the project behind this freshly opened
		// parent session.
		ActivityController<SessionActivity> parent = DemoSession.open("Advanced");
		Project project = ProjectCache.get();
		OneToManyPoint workers = (OneToManyPoint) project.findPoint("Workers");
		// The point's second child is a row whose cells are used below: 0 is the count text, 1
		// starts a child session, 2 lists child sessions.
		ViewGroup row = (ViewGroup) workers.view.getChildAt(1);
		assertEquals("There are no workers", ((TextView) row.getChildAt(0)).getText().toString());
		project.findPoint("JobNumber").setValue(Value.String("J-7"));
		project.findPoint("Location").setValue(Value.String("Pit 3"));
		// Kept as a string so it can be compared with the child's parent GUID and with the list
		// intent's parentUUID extra.
		String parentGuid = project.session.guid.toString();

		row.getChildAt(1).performClick();                                  // "Start a new session"
		Intent newChild = shadowOf(parent.get()).getNextStartedActivity();
		assertEquals("one_to_many_child.ppc", newChild.getData().getSchemeSpecificPart());
		// The parent is paused before the child is built, as it would be when a new screen covers
		// it. From here on ProjectCache.get() returns the child's project, not the parent's.
		parent.pause();
		ActivityController<SessionActivity> child = Robolectric.buildActivity(SessionActivity.class, newChild).setup();
		Project childProject = ProjectCache.get();
		assertEquals("J-7", childProject.findPoint("JobNumber").value.toString());
		assertEquals("Pit 3", childProject.findPoint("Location").value.toString());
		assertEquals(parentGuid, childProject.session.getParentGUID());
		childProject.findPoint("FirstName").setValue(Value.String("Ann"));
		child.get().findViewById(R.id.finish).performClick();
		child.pause().stop().destroy();

		// Resuming the parent is what makes it show the finished child, so both the row text and
		// the point's value are read again afterwards.
		parent.resume();
		// The row is fetched again rather than reusing the earlier reference.
		row = (ViewGroup) workers.view.getChildAt(1);
		assertEquals("There is 1 worker", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("1", workers.value.toString());

		row.getChildAt(2).performClick();                                  // "List child sessions"
		Intent list = shadowOf(parent.get()).getNextStartedActivity();
		assertEquals(SessionListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(parentGuid, list.getStringExtra("parentUUID"));
		Robolectric.buildActivity(SessionListActivity.class, list).setup();
		assertEquals(1, SessionListActivity.adapter.getCount());
		// The summary is built with the project's visible list identifiers, so getValueForColumn
		// can find FirstName in the cursor of the list's first row.
		SessionSummary shown = new SessionSummary(ProjectCache.get().getVisibleSessionListIdentifiers());
		shown.loadFromCursor((android.database.Cursor) SessionListActivity.adapter.getItem(0));
		assertEquals("Ann", shown.getValueForColumn("FirstName"));
	}

	@Test
	public void linkedValuesWithQuotesOrALeadingBracketReachTheChildAsTyped() throws Exception {
		ActivityController<SessionActivity> parent = DemoSession.open("Advanced");
		Project project = ProjectCache.get();
		OneToManyPoint workers = (OneToManyPoint) project.findPoint("Workers");
		ViewGroup row = (ViewGroup) workers.view.getChildAt(1);
		// A leading bracket, embedded quotes and a backslash are the characters a JSON or list
		// encoding could alter on the way to the child.
		project.findPoint("JobNumber").setValue(Value.String("[J-7] north"));
		project.findPoint("Location").setValue(Value.String("Pit \"3\" \\ east"));

		row.getChildAt(2).performClick();                                  // "List child sessions"
		Intent list = shadowOf(parent.get()).getNextStartedActivity();
		// Linked values travel as a JSON array in the prePopulatePoints extra. The first object
		// must hand back Location exactly as typed after parsing.
		assertEquals("Pit \"3\" \\ east", new JSONArray(list.getStringExtra("prePopulatePoints")).getJSONObject(0).getString("Location"));

		row.getChildAt(1).performClick();                                  // "Start a new session"
		Intent newChild = shadowOf(parent.get()).getNextStartedActivity();
		parent.pause();
		Robolectric.buildActivity(SessionActivity.class, newChild).setup();
		Project childProject = ProjectCache.get();
		assertEquals("[J-7] north", childProject.findPoint("JobNumber").value.toString());
		assertEquals("Pit \"3\" \\ east", childProject.findPoint("Location").value.toString());
	}
}
