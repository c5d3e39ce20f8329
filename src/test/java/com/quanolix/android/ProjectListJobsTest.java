package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quanolix.android.project.Project;

import net.garronor.iomobile.mda.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The project list: search, open, delete, the unlinked-project banner, and the URL-scheme commands on sessions and projects.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectListJobsTest {
	/**
	 * The application under test. Its preferences carry state between the setup, the activity and
	 * the assertions.
	 */
	private final Application app = Application.instance();
	/**
	 * Intent actions are prefixed with the package name, for example pkg + ".OPEN_PROJECT".
	 */
	private final String pkg = app.getPackageName();

	@Before
	public void grantPermissionsAndAcceptEula() throws Exception {
		// The cache outlives a test, and with it the previous test's project.
		ProjectCache.clear();
		// Every permission the manifest requests is granted up front, so the list never waits on a
		// runtime permission request.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Unit7 matches the unit id given to every session the helpers create.
		app.getSharedPreferences().edit().putBoolean("has_accepted_eula", true).putString("unit_id", "Unit7").commit();
	}

	@Test
	public void searchFiltersTheList() throws Exception {
		ProjectListActivity list = list(null);
		assertTrue(titles(list).contains("Demo"));
		((EditText) list.findViewById(R.id.searchBar)).setText("parent");
		// The search text "parent" narrows the list to exactly one title, which also shows that
		// matching ignores case.
		assertEquals(Collections.singletonList("One To Many Parent"), titles(list));
	}

	@Test
	public void tappingAProjectOpensItsSessionList() throws Exception {
		ProjectListActivity list = list(null);
		ListView projects = (ListView) list.findViewById(R.id.projects);
		int demo = titles(list).indexOf("Demo");
		// A click goes through performItemClick with the row's real view, position and id, the
		// same path as a user's tap.
		projects.performItemClick(projects.getAdapter().getView(demo, null, projects), demo, projects.getItemIdAtPosition(demo));

		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(pkg + ".OPEN_PROJECT", open.getAction());
		assertEquals(SessionListActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(SessionListActivity.class, open).setup();
		// Building the started activity loads the project, so the cache then holds Demo.
		assertEquals("Demo", ProjectCache.get().getTitle());
	}

	@Test
	public void longPressDeletesAProjectUnlessPrevented() throws Exception {
		File ppc = Environment.getFileFromDocumentsDirectory("demo.ppc");
		// The id 4242 passed to the long-press listener below matches this Project4242.db file,
		// which must go along with demo.ppc.
		File sessions = Environment.getDatabaseFile("Project4242.db");
		// A stored session makes the sessions database exist before deletion is attempted.
		stored("Alice");
		app.getSharedPreferences().edit().putBoolean("prevent_project_delete", true).commit();
		ProjectListActivity list = list(null);
		ListView projects = (ListView) list.findViewById(R.id.projects);
		int demo = titles(list).indexOf("Demo");
		// With deletion prevented, the listener returns false, shows the error toast and leaves
		// both files in place.
		assertFalse(projects.getOnItemLongClickListener().onItemLongClick(projects, null, demo, 4242));
		assertEquals(Language.get("Project.ErrorProjectDeleteDisabled"), ShadowToast.getTextOfLatestToast());

		app.getSharedPreferences().edit().putBoolean("prevent_project_delete", false).commit();
		assertTrue(ppc.exists() && sessions.exists());
		// Once deletion is allowed, the listener returns true and deletes only after the
		// confirmation dialog's positive button is pressed.
		assertTrue(projects.getOnItemLongClickListener().onItemLongClick(projects, null, demo, 4242));
		confirm();
		assertFalse(ppc.exists());
		assertFalse(sessions.exists());
		assertFalse(titles(list).contains("Demo"));
	}

	@Test
	public void unlinkedProjectShowsTheBanner() throws Exception {
		ProjectListActivity list = list(null);
		View banner = list.findViewById(R.id.projectListNotificationsView);
		assertEquals(View.GONE, banner.getVisibility());
		// What Server does when the server no longer links the project to this unit.
		list.updateProjectIsLinkedStatus("demo.ppc", false);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void anUnlinkedProjectsSessionListShowsTheBanner() throws Exception {
		ProjectListActivity list = list(null);
		// The project is marked unlinked before its session list opens, so that screen starts with
		// its banner visible.
		list.updateProjectIsLinkedStatus("demo.ppc", false);
		ListView projects = (ListView) list.findViewById(R.id.projects);
		int demo = titles(list).indexOf("Demo");
		projects.performItemClick(projects.getAdapter().getView(demo, null, projects), demo, projects.getItemIdAtPosition(demo));
		SessionListActivity sessions = Robolectric.buildActivity(SessionListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, sessions.findViewById(R.id.sessionListNotificationsView).getVisibility());
	}

	@Test
	public void openSessionLinkOpensTheStoredSession() throws Exception {
		UUID guid = stored("Alice");
		list("mda://x/open/session?project=demo.ppc&session=" + guid);
		List<Intent> started = started();
		// The open-session link starts two screens: the project first, then the session, so the
		// last two intents are taken in that order.
		assertEquals(pkg + ".OPEN_PROJECT", started.get(started.size() - 2).getAction());
		Intent open = started.get(started.size() - 1);
		assertEquals(pkg + ".OPEN_SESSION", open.getAction());

		Robolectric.buildActivity(SessionActivity.class, open).setup();
		assertEquals(guid, ProjectCache.get().session.guid);
		assertEquals("Alice", ProjectCache.get().session.get("Name").toString());
	}

	@Test
	public void duplicateLinkOpensACopyOfTheSession() throws Exception {
		UUID guid = stored("Alice");
		// The duplicate command's params value is JSON that names a project and a list of session
		// GUIDs, URI-encoded so it survives as one query value.
		String params = "{\"duplicate\":[{\"project\":\"demo.ppc\",\"sessions\":[\"" + guid + "\"]}]}";
		list("mda://x/duplicate/sessions?params=" + Uri.encode(params));
		// This intent is read from the application's shadow rather than the activity's.
		Intent duplicate = shadowOf(app).getNextStartedActivity();
		assertEquals(pkg + ".DUPLICATE_SESSION", duplicate.getAction());

		Robolectric.buildActivity(SessionActivity.class, duplicate).setup();
		// The copy gets a new GUID but carries the original's Name value.
		assertNotEquals(guid, ProjectCache.get().session.guid);
		assertEquals("Alice", ProjectCache.get().session.get("Name").toString());
	}

	@Test
	public void deleteSessionLinkDeletesAfterConfirmation() throws Exception {
		UUID guid = stored("Alice");
		list("mda://x/delete/session?project=demo.ppc&session=" + guid);
		confirm();
		// A fresh Project instance reads the database directly, independent of the activity's
		// state.
		Project project = new Project(app, "demo.ppc");
		// A deleted session is still loadable; only its status changes to DELETED.
		assertEquals(Database.SessionStatus.DELETED, project.getDatabase(app).load(guid, false, false).getStatus());
		project.close();
	}

	@Test
	public void deleteProjectLinkDeletesAfterConfirmation() throws Exception {
		ProjectListActivity list = list("mda://x/delete/project?project=demo.ppc");
		confirm();
		assertFalse(Environment.getFileFromDocumentsDirectory("demo.ppc").exists());
		assertFalse(titles(list).contains("Demo"));
	}

	@Test
	public void sendLinkHandsTheSessionsToTheSyncDialog() throws Exception {
		// A server address that refuses: the dialog shows while it connects, and closes on the refusal.
		app.getSharedPreferences().edit().putString("hostname", "127.0.0.1").putInt("port", 9).commit();
		UUID guid = stored("Alice");
		String sessions = "[{\"project\":\"demo.ppc\",\"sessions\":[\"" + guid + "\"]}]";
		list("mda://x/send/sessions?sessions=" + Uri.encode(sessions));
		try {
			SyncDialog sync = (SyncDialog) ShadowDialog.getLatestDialog();
			assertEquals(1 + 3, sync.getMax());    // one step a session, and three of its own
		} finally {
			Server.instance().disconnect();
		}
	}

	@Test
	public void configureLinkKeepsTheOptionsUnderTheNamesTheAppReads() throws Exception {
		// The link's option names (server_port, auto_send_new and so on) differ from the
		// preference keys under Settings, and flags given as 1 must be read as true.
		list("mda://x/configure?unit_id=CF-8&server_port=2101&auto_send_new=1&auto_send_old=1&show_subjects=1");
		SharedPreferences prefs = app.getSharedPreferences();
		assertTrue(prefs.getBoolean(Settings.SEND_NEW, false) && prefs.getBoolean(Settings.SEND_OLD, false) && prefs.getBoolean(Settings.SHOW_SUB_PROJECTS, false));
		assertEquals(2101, prefs.getInt(Settings.PORT, 0));
		// The link's own key name must not be copied into the preferences as well.
		assertFalse(prefs.contains("server_port"));
	}

	@Test
	public void configureLinkTakesFlagsGivenAsWords() throws Exception {
		// Flags also accept the words true and false, and each word is checked against a default
		// of the opposite value.
		list("mda://x/configure?unit_id=CF-9&auto_send_new=true&auto_send_old=false");
		SharedPreferences prefs = app.getSharedPreferences();
		assertTrue(prefs.getBoolean(Settings.SEND_NEW, false));
		assertFalse(prefs.getBoolean(Settings.SEND_OLD, true));
		assertEquals("CF-9", prefs.getString(Settings.UNIT_ID, null));
	}

	@Test
	public void aParentProjectCountsTheActiveSessionsOfItsSubProjects() throws Exception {
		ProjectListActivity list = list(null);
		Project child = new Project(app, "one_to_many_child.ppc");
		// Storing one session in the child project should make the parent's count reach 1 although
		// the parent has no sessions of its own.
		assertTrue(child.getDatabase(app).store(new Session(child, "Unit7"), 0));
		child.close();
		assertEquals(1, list.getActiveSessionCountIncludingSubProjects(new Project(app, "one_to_many_parent.ppc")));
	}

	private ProjectListActivity list(String url) throws Exception {
		// With no URL the list opens normally; otherwise the URL is delivered as an ACTION_VIEW
		// intent aimed at the list, just as an external link would be.
		Intent intent = url == null ? new Intent(app, ProjectListActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, ProjectListActivity.class);
		ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class, intent).setup().get();
		// Start.idle() runs before the activity is returned, so the tests look at the list only
		// after it.
		Start.idle();
		return list;
	}

	/**
	 * Stores one Demo session with the given Name in its database and closes the project,
	 * returning the GUID the link commands refer to.
	 */
	private UUID stored(String name) throws Exception {
		Project project = new Project(app, "demo.ppc");
		Session session = new Session(project, "Unit7");
		session.put("Name", Value.String(name));
		assertTrue(project.getDatabase(app).store(session, 0));
		project.close();
		return session.guid;
	}

	/**
	 * Presses the positive button of the latest alert, which is where every delete command waits,
	 * then calls Start.idle().
	 */
	private static void confirm() throws InterruptedException {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}

	/**
	 * Reads the titles in adapter order, which is what the search and delete assertions compare
	 * against.
	 */
	private static List<String> titles(ProjectListActivity list) {
		ListView projects = (ListView) list.findViewById(R.id.projects);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < projects.getAdapter().getCount(); i++)
			titles.add(((ProjectListActivity.KnownProject) projects.getAdapter().getItem(i)).title);
		return titles;
	}

	/** The screens started so far, oldest first. */
	private List<Intent> started() {
		List<Intent> started = new ArrayList<Intent>();
		// Each call yields the most recent intent not yet consumed, so inserting at the front
		// rebuilds the list oldest first. The loop stops at the first null.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
			started.add(0, next);
		return started;
	}
}
