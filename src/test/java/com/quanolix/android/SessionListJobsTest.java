/*
 * Exercises SessionListActivity on the demo project, with three sessions stored before each test.
 * The tests cover search, column sorting and resizing, starting the session screen, the long-press
 * context menu, the options menu, and lists of child sessions under a parent. Most tests read what
 * is shown through SessionListActivity's static adapter, whose cursor names() walks in display
 * order. The GUID of the first stored session is kept as carol, so tests can match intents and
 * database rows against it. Menus and dialogs are driven through Robolectric's shadows, and the
 * main looper is idled after each action so its posted work has run before the test checks.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.EditPoint;
import com.quanolix.android.project.Project;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The demo project's session list with Carol, Alice and Bob stored in that order: search, sort, create, open, the
 * context and options menus, and the child sessions of a parent.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionListJobsTest {
	private final Application app = Application.instance();
	private Project project;
	private Database database;
	/**
	 * Set only on the first pass of the loop, so it holds Carol's GUID even though Alice and Bob
	 * are stored after her.
	 */
	private UUID carol;
	private SessionListActivity activity;

	@Before
	public void storeSessions() throws Exception {
		project = DemoSession.load();
		database = project.getDatabase(app);
		// Each session gets a different category, so sorting by Category gives an order unlike the
		// stored order.
		String[][] rows = { { "Carol", "Electrical" }, { "Alice", "Plumbing" }, { "Bob", "Other" } };
		for (String[] row : rows) {
			Session session = new Session(project, "unit");
			session.put("Name", Value.String(row[0]));
			session.put("Category", Value.String(row[1]));
			database.store(session, 0);
			if (carol == null)
				carol = session.guid;
		}
	}

	private ActivityController<SessionListActivity> open(Intent intent) {
		// Every list opens with the same filterStatus extra; setup() runs create, start and resume
		// before the activity is kept in the field.
		intent.setClass(app, SessionListActivity.class).putExtra("filterStatus", "0");
		ActivityController<SessionListActivity> controller = Robolectric.buildActivity(SessionListActivity.class, intent).setup();
		activity = controller.get();
		return controller;
	}

	private ActivityController<SessionListActivity> openDemo() {
		return open(new Intent(app.getPackageName() + ".OPEN_PROJECT", Uri.fromParts("project", project.path, null)));
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.sessions);
	}

	/**
	 * Walks the adapter's current cursor from before its first row, so a position the list left
	 * behind cannot skip rows, and joins each row's Name with spaces; straight after opening it
	 * gives "Carol Alice Bob".
	 */
	private String names() {
		StringBuilder out = new StringBuilder();
		Cursor cursor = SessionListActivity.adapter.getCursor();
		for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
			SessionSummary summary = new SessionSummary(project.getVisibleSessionListIdentifiers());
			summary.loadFromCursor(cursor);
			out.append(summary.getValueForColumn("Name")).append(' ');
		}
		return out.toString().trim();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Long-presses the row (0 = first session) and picks the context menu item with that title. */
	private void contextMenu(int row, String title) {
		// Child 0 of the list is the column heading, so session row n is child n + 1.
		list().showContextMenuForChild(list().getChildAt(row + 1));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks every item whose text equals the translated title; if none matches, nothing is
		// clicked and the test's later check fails.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(Language.get(title)))
				menu.getListView().performItemClick(null, i, i);
		idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private boolean marked(String name) {
		// Finds the session by searching active sessions for its name, reads only the first match,
		// and closes the cursor before returning.
		Cursor cursor = database.enumerateBySessionStatusWithSearchString(Database.SessionStatus.ACTIVE, name);
		cursor.moveToFirst();
		boolean marked = (cursor.getInt(6) & Session.FLAG_MARKED) != 0;
		cursor.close();
		return marked;
	}

	@Test
	public void searchShowsTheMatchingSessions() {
		openDemo();
		((EditText) activity.findViewById(R.id.searchBar)).setText("Bob");
		// Typing in the search bar narrows the list with no further step; the clear button brings
		// back all three in stored order.
		assertEquals("Bob", names());

		activity.findViewById(R.id.searchBarClearButton).performClick();
		assertEquals("Carol Alice Bob", names());
	}

	@Test
	public void aSendCompletingBeforeAnyContextMenuLeavesTheListShowing() {
		openDemo();
		// The completion arrives before any context menu has picked a session, and the list must
		// still show all three rows.
		activity.onSessionSendComplete(carol);                          // as the sync dialog reports it after a menu sync
		assertEquals("Carol Alice Bob", names());
	}

	@Test
	public void tappingAColumnHeadingSortsByItAndAgainReverses() {
		openDemo();
		ViewGroup heading = (ViewGroup) list().getChildAt(0);
		View category = heading.getChildAt(1);
		// The categories sort as Electrical, Other, Plumbing, so the first tap gives Carol Bob
		// Alice and a second tap on the same heading reverses it to Alice Bob Carol.
		for (String expected : new String[] { "Carol Bob Alice", "Alice Bob Carol" }) {
			// The touch lands in the middle of the Category cell, away from its edges, at a height
			// inside the heading.
			float x = category.getLeft() + category.getWidth() / 2f;
			long now = SystemClock.uptimeMillis();
			heading.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
			heading.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
			idle();
			assertEquals(expected, names());
		}
	}

	@Test
	public void draggingAHeadingEdgeResizesItsColumnNowAndOnTheNextVisit() {
		ActivityController<SessionListActivity> controller = openDemo();
		ViewGroup heading = (ViewGroup) list().getChildAt(0);
		int before = heading.getChildAt(0).getWidth();
		// Starting two pixels inside the right edge of the first heading cell and moving 60 pixels
		// right drags that edge.
		float x = heading.getChildAt(0).getRight() - 2;
		long now = SystemClock.uptimeMillis();
		heading.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		heading.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, x + 60, 5, 0));
		heading.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x + 60, 5, 0));
		idle();
		int after = heading.getChildAt(0).getWidth();
		assertTrue(after > before);
		// The first session row's cell takes on the heading's new width.
		assertEquals(after, ((ViewGroup) list().getChildAt(1)).getChildAt(0).getWidth());

		// A fresh activity opened after this one is destroyed shows the dragged width, so the
		// width outlives the activity.
		controller.pause().stop().destroy();
		openDemo();
		assertEquals(after, ((ViewGroup) list().getChildAt(0)).getChildAt(0).getWidth());
	}

	@Test
	public void createAndTapOpenTheSessionScreen() {
		openDemo();
		activity.findViewById(R.id.create).performClick();
		Intent create = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".NEW_SESSION", create.getAction());
		// The create intent names the project by its path as the scheme-specific part, with no
		// session GUID.
		assertEquals(project.path, create.getData().getSchemeSpecificPart());

		// Position 1 is the first session row, Carol, because position 0 is the heading.
		list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".OPEN_SESSION", open.getAction());
		// The open intent carries the tapped session's GUID as its URI fragment.
		assertEquals(carol.toString(), open.getData().getFragment());
	}

	@Test
	public void contextMenuMarksAndUnmarksASession() {
		openDemo();
		contextMenu(0, "SessionList.Mark");
		assertTrue(marked("Carol"));
		// Only the session in the long-pressed row gains the mark.
		assertFalse(marked("Alice"));

		contextMenu(0, "SessionList.Unmark");
		assertFalse(marked("Carol"));
	}

	@Test
	public void contextMenuDeleteMovesToDeletedThenRemoves() {
		openDemo();
		// The first delete of an active session moves it to the deleted list rather than removing
		// it.
		contextMenu(0, "System.Delete");
		confirm();
		assertEquals("Alice Bob", names());

		activity.findViewById(R.id.button_deleted_sessions).performClick();
		assertEquals("Carol", names());
		contextMenu(0, "System.Delete");
		confirm();
		// Deleting it again from the deleted list removes the row, so the database returns -1 for
		// Carol's GUID.
		assertEquals(-1, database.getSessionId(carol));
	}

	@Test
	public void contextMenuDuplicateOpensADuplicate() {
		openDemo();
		contextMenu(0, "SessionList.Duplicate");
		Intent duplicate = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".DUPLICATE_SESSION", duplicate.getAction());
		assertEquals(carol.toString(), duplicate.getData().getFragment());
	}

	@Test
	public void optionsMenuMarksAndDeletesTheShownSessionsOnly() {
		// Carol is moved to sent before the list opens, so the active list shows only Alice and
		// Bob.
		database.markSessionWithStatus(carol, Database.SessionStatus.SENT);
		openDemo();
		((EditText) activity.findViewById(R.id.searchBar)).setText("Bob");
		// The search narrows the list to Bob, so Mark acts only on that shown row.
		shadowOf(activity).clickMenuItem(R.id.mark);
		assertTrue(marked("Bob"));
		assertFalse(marked("Alice"));

		shadowOf(activity).clickMenuItem(R.id.delete);
		confirm();
		// Delete also acts only on the shown rows: Bob leaves the active list, Alice stays, and
		// Carol in the sent list is untouched.
		assertEquals(1, database.countSessionsByStatus(Database.SessionStatus.ACTIVE));
		assertEquals(1, database.countSessionsByStatus(Database.SessionStatus.SENT));
	}

	@Test
	public void sendAllAsksTheServer() {
		openDemo();
		// No server is set up here, so the sync dialog reports that before it sends.
		shadowOf(activity).clickMenuItem(R.id.sync);
		assertEquals(Language.get("Network.ErrorNoHostname"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theListShowsItsOwnColumnsAgainAfterAChildList() {
		ActivityController<SessionListActivity> demo = openDemo();
		// The demo list is only stopped, not destroyed, while a child project's list is opened and
		// destroyed in between.
		demo.pause().stop();
		open(new Intent(app.getPackageName() + ".OPEN_PROJECT", Uri.fromParts("project", "one_to_many_child.ppc", null))
				.putExtra("parentUUID", UUID.randomUUID().toString())).pause().stop().destroy();
		demo.restart().resume();
		ListView list = (ListView) demo.get().findViewById(R.id.sessions);
		// Builds position 1 fresh from the adapter; it must show Carol under the demo project's
		// Name column, not under a column layout left from the child list.
		SessionCalendarActivity.TextColumns row = (SessionCalendarActivity.TextColumns) list.getAdapter().getView(1, null, list);
		int name = Arrays.asList(project.getVisibleSessionListIdentifiers()).indexOf("Name");
		assertEquals("Carol", row.getTextViewForColumn(name).getText().toString());
	}

	@Test
	public void childListShowsAndCreatesTheChildrenOfItsParent() throws Exception {
		Project child = ProjectCache.load(app, "one_to_many_child.ppc");
		String parent = UUID.randomUUID().toString();
		// Two child sessions point at parent and one at another random GUID, so the list for
		// parent should show two.
		for (String of : new String[] { parent, parent, UUID.randomUUID().toString() }) {
			Session session = new Session(child, "unit");
			session.setParentGUID(of);
			child.getDatabase(app).store(session, 0);
		}
		Intent intent = new Intent(app.getPackageName() + ".OPEN_PROJECT", Uri.fromParts("project", child.path, null))
				.putExtra("parentUUID", parent).putExtra("parentTitle", "Job 7")
				.putExtra("prePopulatePoints", "[{\"JobNumber\":\"J7\"}]");
		ActivityController<SessionListActivity> controller = open(intent);
		assertEquals(2, SessionListActivity.adapter.getCount());
		// The action bar title joins the parent title, the project name and the status filter.
		assertEquals("Job 7 > One To Many Child - Active", activity.getSupportActionBar().getTitle().toString());

		activity.findViewById(R.id.create).performClick();
		// The list is paused while the session screen runs; resuming it later must reload the
		// adapter.
		controller.pause();
		SessionActivity session = Robolectric.buildActivity(SessionActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("J7", child.findPoint("JobNumber").value.toString());
		((EditPoint) child.findPoint("FirstName")).setValue(Value.String("Ann"));
		session.findViewById(R.id.finish).performClick();
		// The finished session is stored with the parent GUID from the list's intent.
		assertEquals(parent, child.getDatabase(app).load(child.session.guid, false, false).getParentGUID());

		controller.resume();
		// After resuming, the list shows the new child as well, three in all.
		assertEquals(3, SessionListActivity.adapter.getCount());
	}
}
