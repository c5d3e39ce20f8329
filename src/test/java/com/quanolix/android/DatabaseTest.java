/*
 * Exercises the demo project's session store through Project and Database. Each test opens
 * demo.ppc before it runs and closes it after. Sessions are built for unit "unit" with a Name and
 * an optional parent guid, then stored with store(session, 0). The tests check what load, the
 * cursor enumeration, status counts, marking, deletion, purging and child-session updates report.
 * Sessions are looked up by guid, while status changes, marking and deletion take the row ids that
 * getSessionId returns.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanolix.android.Database.SessionStatus;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session store of the demo project, which Application installs on first run.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Project project;
	private Database database;

	@Before
	public void openDemoProject() throws Exception {
		DemoSession.allowPermissions();
		project = new Project(RuntimeEnvironment.getApplication(), "demo.ppc");
		database = project.getDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeDemoProject() {
		project.close();
	}

	/**
	 * Builds an unsaved session; a null parent leaves the parent guid unset.
	 */
	private Session session(String name, String parentGuid) {
		Session session = new Session(project, "unit");
		session.put("Name", Value.String(name));
		if (parentGuid != null)
			session.setParentGUID(parentGuid);
		return session;
	}

	/**
	 * Same as session, but stored, with store's success asserted so that a failed write stops the
	 * test here.
	 */
	private Session stored(String name, String parentGuid) {
		Session session = session(name, parentGuid);
		assertTrue(database.store(session, 0));
		return session;
	}

	@Test
	public void storedSessionLoadsBackWithItsValuesAndSummary() {
		Session session = session("Alice", null);
		session.put("Category", Value.String("Plumbing"));
		assertTrue(database.store(session, 0));

		Session loaded = database.load(session.guid, true, false);
		assertEquals("Alice", loaded.get("Name").toString());
		assertEquals("Plumbing", loaded.get("Category").toString());

		Cursor cursor = database.enumerateAllSessions();
		assertTrue(cursor.moveToFirst());
		// The summary reads the cursor's first row using the project's visible session list
		// identifiers, and getValueForColumn then answers by column name.
		SessionSummary summary = new SessionSummary(project.getVisibleSessionListIdentifiers());
		summary.loadFromCursor(cursor);
		cursor.close();
		assertEquals(session.guid.toString(), summary.getGUID());
		assertEquals("Alice", summary.getValueForColumn("Name"));
		assertEquals("Plumbing", summary.getValueForColumn("Category"));
	}

	@Test
	public void statusAndMarkChangesShowInEnumerationsAndCounts() {
		Session sent = stored("Bob", null);
		Session marked = stored("Carol", null);
		database.markSessionWithStatus(sent.guid, SessionStatus.SENT);
		// changeMarked takes row ids, not guids; marking Carol leaves her ACTIVE, so ACTIVE and
		// SENT each count one session.
		database.changeMarked(Collections.singleton(database.getSessionId(marked.guid)), true, SessionStatus.ACTIVE, null);

		assertEquals(1, database.countSessionsByStatus(SessionStatus.ACTIVE));
		assertEquals(1, database.countSessionsByStatus(SessionStatus.SENT));
		assertEquals(SessionStatus.SENT, database.load(sent.guid, false, false).getStatus());
		ArrayList<UUID> toSend = new ArrayList<UUID>();
		// enumerateMarked fills the given list with the guids of marked sessions, and only Carol's
		// is marked.
		database.enumerateMarked(toSend);
		assertEquals(Collections.singletonList(marked.guid), toSend);
	}

	@Test
	public void deletedSessionIsGone() {
		Session session = stored("Dave", null);
		long id = database.getSessionId(session.guid);
		// Marking DELETED changes only the status, so the session still counts; delete then
		// removes the row, after which load returns null.
		database.markSessionsWithStatus(Collections.singleton(id), SessionStatus.DELETED);
		assertEquals(1, database.countSessionsByStatus(SessionStatus.DELETED));

		database.delete(Collections.singleton(id));
		assertEquals(0, database.countSessionsByStatus(SessionStatus.DELETED));
		assertNull(database.load(session.guid, false, false));
	}

	@Test
	public void purgeRemovesSentSessionsOlderThanThePurgeDays() {
		Session old = session("Old", null);
		old.setStatus(SessionStatus.SENT);
		// The status timestamp is in seconds: now minus DEFAULT_PURGE_DAYS + 1 days of 86400
		// seconds each, one day past the purge limit. With a 30-day limit, for example, that is 31
		// × 86400 = 2,678,400 seconds before now.
		old.setStatus_Timestamp((int) (System.currentTimeMillis() / 1000) - (Settings.DEFAULT_PURGE_DAYS + 1) * 86400);
		assertTrue(database.store(old, 0));
		Session recent = stored("Recent", null);
		// The recent session becomes SENT as of now, which is inside the purge window, so the
		// purge keeps it.
		database.markSessionWithStatus(recent.guid, SessionStatus.SENT);

		database.purgeSentAndDeletedSessions();
		assertNull(database.load(old.guid, false, false));
		assertNotNull(database.load(recent.guid, false, false));
	}

	@Test
	public void childSessionsAreFoundAndUpdatedByParentGuid() {
		String parent = UUID.randomUUID().toString();
		Session first = stored("First", parent);
		stored("Second", parent);
		Session other = stored("Other", UUID.randomUUID().toString());
		// Only the two sessions under this parent count; the third has a different parent.
		assertEquals(2, project.getActiveChildSessions(parent));

		final ArrayList<Integer> progress = new ArrayList<Integer>();
		// The handler records the progress value of each message it gets; idling the main looper
		// delivers them, and 1 then 2 shows one message per updated child.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				progress.add(message.getData().getInt("progress"));
			}
		};
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("Location", "Depot");
		project.updateChildSessions(parent, values, handler);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(1, 2), progress);
		assertEquals("Depot", database.load(first.guid, false, false).get("Location").toString());
		// The session under the other parent gets no Location, since the update reaches only the
		// given parent's children.
		assertNull(database.load(other.guid, false, false).get("Location"));
	}
}
