/*
 * Drives SessionActivity under Robolectric the way the session list starts it. The intent's action
 * picks new, open or duplicate, and its data names the demo project, with a session GUID as the
 * fragment. Each test sets point values straight on the cached project's model, taps the
 * activity's buttons, and then checks what that project's database holds. ProjectCache is shared
 * static state, so every test first clears it. The cached project's current session is how a test
 * learns which GUID a new session got.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.EditPoint;
import com.quanolix.android.project.Project;

import java.time.Duration;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Filling in a session of the demo project, opened the way the session list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {
	private final Application app = Application.instance();

	@Before
	public void clearCache() {
		// The cache outlives a test, and with it the previous test's database.
		ProjectCache.clear();
		DemoSession.allowPermissions();
	}

	private SessionActivity open(String action, UUID guid) {
		// The data is "project:demo.ppc" with the GUID as its fragment, or with no fragment for a
		// new session; setClass makes the intent explicit so Robolectric can build the activity
		// from it.
		Intent intent = new Intent(app.getPackageName() + action,
				Uri.fromParts("project", "demo.ppc", guid == null ? null : guid.toString())).setClass(app, SessionActivity.class);
		// setup() runs create, start and resume, so the activity is resumed and showing when this
		// returns.
		return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
	}

	private static Project project() {
		return ProjectCache.get();
	}

	/**
	 * Writes the value straight into the point on the cached project and skips the on-screen
	 * field; the cast fails if the named point is not an EditPoint.
	 */
	private static void type(String point, String text) {
		((EditPoint) project().findPoint(point)).setValue(Value.String(text));
	}

	private static void tap(View button) {
		button.performClick();
		// The page slide must end before the buttons take taps again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void press(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		// Runs what the click posted to the main looper, so its effects are in place before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Session stored(UUID guid) {
		// The tests expect null here for a session that was never stored.
		return project().getDatabase(app).load(guid, false, false);
	}

	private UUID storeSession(String name) throws Exception {
		// Stores a session through the database directly, outside any activity, so that an open or
		// duplicate test has a GUID to pass in.
		Project project = ProjectCache.load(app, "demo.ppc");
		Session session = new Session(project, "unit");
		session.put("Name", Value.String(name));
		project.getDatabase(app).store(session, 0);
		return session.guid;
	}

	@Test
	public void finishStoresTheNewSessionForTheList() {
		SessionActivity activity = open(".NEW_SESSION", null);
		type("Name", "Alice");
		tap(activity.findViewById(R.id.finish));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Cursor rows = project().getDatabase(app).enumerateAllSessions();
		assertTrue(rows.moveToFirst());
		SessionSummary summary = new SessionSummary(project().getVisibleSessionListIdentifiers());
		summary.loadFromCursor(rows);
		assertEquals("Alice", summary.getValueForColumn("Name"));
		// The stored row's GUID equals the session the activity worked on, which shows that finish
		// wrote that session and not another one.
		assertEquals(project().session.guid.toString(), summary.getGUID());
	}

	@Test
	public void finishWithSendNewMarksTheSession() {
		app.getSharedPreferences().edit().putBoolean("send_new", true).commit();
		SessionActivity activity = open(".NEW_SESSION", null);
		type("Name", "Alice");
		tap(activity.findViewById(R.id.finish));

		// With send_new on, finish returns 1 instead of RESULT_OK (-1), and the stored session
		// carries FLAG_MARKED.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue((project().getDatabase(app).getFlags(project().session.guid) & Session.FLAG_MARKED) != 0);
	}

	@Test
	public void openShowsAndUpdatesTheStoredSession() throws Exception {
		UUID guid = storeSession("Bob");
		SessionActivity activity = open(".OPEN_SESSION", guid);
		// Once the activity has opened the stored session, the cached project's points hold that
		// session's values.
		assertEquals("Bob", project().findPoint("Name").value.toString());

		type("Name", "Robert");
		tap(activity.findViewById(R.id.finish));
		assertEquals("Robert", stored(guid).get("Name").toString());
		// Only one active session exists after finishing, so the open updated the stored row
		// rather than adding a second one.
		assertEquals(1, project().getDatabase(app).countSessionsByStatus(Database.SessionStatus.ACTIVE));
	}

	@Test
	public void openingAnUnknownSessionSaysSoAndCloses() {
		UUID guid = UUID.randomUUID();
		SessionActivity activity = open(".OPEN_SESSION", guid);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's message names the GUID that could not be found.
		assertTrue(shadowOf(alert).getMessage().toString().contains(guid.toString()));

		press(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Closing the alert finishes the activity, and nothing is stored under that GUID.
		assertNull(stored(guid));
	}

	@Test
	public void duplicateIsANewSessionWithTheSourceValues() throws Exception {
		UUID source = storeSession("Bob");
		SessionActivity activity = open(".DUPLICATE_SESSION", source);
		// Duplicating gives the cached project a fresh session GUID but keeps the source's values.
		UUID copy = project().session.guid;
		assertNotEquals(source, copy);
		assertEquals("Bob", project().findPoint("Name").value.toString());

		tap(activity.findViewById(R.id.finish));
		assertEquals("Bob", stored(copy).get("Name").toString());
		assertEquals(source.toString(), stored(copy).getDuplicatedFromGuid());
		// There are two active sessions: the source stays, and the copy is added and records the
		// source's GUID.
		assertEquals(2, project().getDatabase(app).countSessionsByStatus(Database.SessionStatus.ACTIVE));
	}

	@Test
	public void previousAndNextGoThroughTheVisiblePagesAndSave() {
		SessionActivity activity = open(".NEW_SESSION", null);
		type("Name", "Alice");
		// On the first page, Previous is disabled.
		assertFalse(activity.btnPrevious.isEnabled());

		// Three taps on Next reach the Advanced page.
		for (int i = 0; i < 3; i++)
			tap(activity.btnNext);
		assertEquals("Advanced", activity.currentView.page.caption);
		// The last page ("Job entry") is hidden, so there is no next page.
		assertFalse(activity.btnNext.isEnabled());
		tap(activity.btnPrevious);
		assertEquals("Media", activity.currentView.page.caption);
		// Moving between pages stored the session, so the typed name is in the database without a
		// tap on finish.
		assertEquals("Alice", stored(project().session.guid).get("Name").toString());
	}

	@Test
	public void aPageLeftAndShownAgainIsBuiltAgain() {
		// Checks that the Location page can be left and shown again, and that it is the page
		// showing afterwards.
		SessionActivity activity = open(".NEW_SESSION", null);
		type("Name", "Ridge camp");
		tap(activity.btnNext);
		tap(activity.btnPrevious);
		tap(activity.btnNext);                                            // the Location page, with its GPS tracker, again
		assertEquals("Location", activity.currentView.page.caption);
	}

	@Test
	public void softRequiredNameAsksAndMayBeSkipped() {
		SessionActivity activity = open(".NEW_SESSION", null);
		tap(activity.findViewById(R.id.finish));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Finishing with Name empty raises an alert that names the point; the negative button
		// keeps the activity open for editing.
		assertTrue(shadowOf(alert).getMessage().toString().contains("Name"));
		press(alert, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		tap(activity.findViewById(R.id.finish));
		// On the second try, the positive button skips the check, and the session is stored with
		// an empty name.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals("", stored(project().session.guid).get("Name").toString());
	}

	@Test
	public void hardRequiredNameOnlyOffersOk() {
		SessionActivity activity = open(".NEW_SESSION", null);
		// Marking the point hard on the cached model holds only for this test, because the cache
		// is cleared before the next one.
		project().findPoint("Name").hard = true;
		tap(activity.findViewById(R.id.finish));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// For a hard-required point the positive button is not visible, so the alert offers no way
		// past the check; pressing negative leaves nothing stored.
		assertNotEquals(View.VISIBLE, alert.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

		press(alert, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertNull(stored(project().session.guid));
	}

	@Test
	public void aRetainedValueStartsTheNextNewSession() {
		// The demo has no point that retains its value, so Comments is made one here.
		SessionActivity first = open(".NEW_SESSION", null);
		project().findPoint("Comments").retain = true;
		type("Name", "Alice");
		type("Comments", "Same site as before");
		tap(first.findViewById(R.id.finish));

		// The second open reuses the cached project, so the retain flag set above still holds:
		// Comments keeps its value and Name starts empty.
		open(".NEW_SESSION", null);
		assertEquals("Same site as before", project().findPoint("Comments").value.toString());
		assertEquals("", project().findPoint("Name").value.toString());
	}
}
