/*
 * Tests the app's sync against a replacement server started in the same process. Each test
 * launches the project list with the demo project listed. connect opens settings through the
 * list's button, fills in the server's address, port and password, saves, and returns to the list,
 * which then connects. Tests then drive a SyncDialog or make the server push, revise or remove
 * projects and sessions, and poll with waitFor. The server's projects and sessions folders are
 * per-test temporary folders, so files a test writes there are what the server serves, and files
 * it receives land there.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quanolix.android.project.Project;
import com.quanolix.android.project.ProjectNoLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.garronor.iomobile.mda.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import replacementserver.ReplacementServer;

/**
 * The sync jobs against the replacement server on a free loopback port. The app is pointed at it from the settings
 * screen; its version check, which asks the fixed productionWebDomain, reaches the server's HTTP side through Ion's proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * Gives each test fresh projects and sessions folders, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final android.app.Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by openSettings; tests that never connect leave it null, which stop checks.
	 */
	private ReplacementServer server;
	/**
	 * connect stops and restarts this list around the settings screen, as a device does when
	 * settings covers it.
	 */
	private ActivityController<ProjectListActivity> list;
	/**
	 * Its revision and unique id name the files the server and app exchange.
	 */
	private Project demo;
	private File projects, sessions;

	@Before
	public void launch() throws Exception {
		// Server and project cache outlive a test, and with them the previous test's application.
		Server.destroy();
		ProjectCache.clear();
		projects = folder.newFolder("projects");
		sessions = folder.newFolder("sessions");
		// Past the licence agreement, and with a unit id, so the list opens neither registration nor settings.
		Application.instance().getSharedPreferences().edit().putBoolean("has_accepted_eula", true).putString("unit_id", "Unit1").commit();
		// The user has allowed what the app asks for; projects load only then.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		// Built with the launcher intent, the one Android starts the app with.
		list = Robolectric.buildActivity(ProjectListActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		waitFor(() -> listed("Demo"));
		// The list's scan closes each project it reads, so the test takes the demo once the scan has ended.
		Start.idle();
		demo = ProjectCache.load(app, "demo.ppc");
	}

	@After
	public void stop() throws Exception {
		// The list is paused, the app's connection destroyed and Ion's proxy removed before the
		// server stops; JUnit runs this after failing tests too.
		list.pause();
		Server.destroy();
		// The proxy set in openSettings is on Ion's default instance for the app, so it is removed
		// here.
		Ion.getDefault(app).configure().disableProxy();
		if (server != null)
			server.stop();
	}

	@Test
	public void connectsFromSettings() throws Exception {
		// Clicks Connect without saving, so the test checks the button itself and the status text
		// it sets.
		SettingsActivity settings = openSettings().get();
		settings.findViewById(R.id.settingsConnect).performClick();
		TextView status = (TextView) settings.findViewById(R.id.settingsConnectionStatus);
		waitFor(() -> Server.instance().isConnected() && status.getText().toString().equals(Language.get("Toolbar.Connected")));
	}

	@Test
	public void sendsMarkedSessionsOneAtATime() throws Exception {
		sendsMarkedSessions();
	}

	@Test
	public void sendsMarkedSessionsInABatch() throws Exception {
		// Same flow with the server started with --batch 1.
		sendsMarkedSessions("--batch", "1");
	}

	@Test
	public void downloadsAProjectRevisedOnTheServer() throws Exception {
		// A copy of the app's own demo.ppc, so only the revision differs from the installed one.
		byte[] revised = Files.readAllBytes(Environment.getFileFromDocumentsDirectory("demo.ppc").toPath());
		// The revision is the i32 at byte 40 of demo.ppc's header.
		ByteBuffer.wrap(revised).order(ByteOrder.LITTLE_ENDIAN).putInt(40, demo.getRevision() + 1);
		Files.write(new File(projects, "demo.ppc").toPath(), revised);
		connect();
		// The dialog is created for the list with the demo project and not kept; the test then
		// waits for the alert it leads to.
		new SyncDialog(list.get(), demo, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(Language.get("Sync.UpdateProjectTitle")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A fresh ProjectNoLoad reads the file on each poll, so this passes only once the download
		// has replaced demo.ppc on disk.
		waitFor(() -> new ProjectNoLoad(app, "demo.ppc").getRevision() == demo.getRevision() + 1);
	}

	@Test
	public void installsAndListsAProjectPushedByTheServer() throws Exception {
		// The server gets its own copy before the app deletes its copy, so the push has something
		// to send.
		Files.copy(Environment.getFileFromDocumentsDirectory("demo.ppc").toPath(), new File(projects, "demo.ppc").toPath());
		connect();
		list.get().deleteProjectFile("demo.ppc", demo.getUnique());
		// Deleting takes the project off the list without any idling.
		assertFalse(listed("Demo"));
		server.pushProject("demo.ppc");
		waitFor(() -> listed("Demo") && Environment.getFileFromDocumentsDirectory("demo.ppc").exists());
		// The user is told of the new project.
		assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aSecondListShowsAProjectPushedByTheServer() throws Exception {
		Files.copy(Environment.getFileFromDocumentsDirectory("demo.ppc").toPath(), new File(projects, "demo.ppc").toPath());
		connect();
		list.get().deleteProjectFile("demo.ppc", demo.getUnique());
		// A second list, as a /configure link opens one, listens after the first.
		ListView second = (ListView) Robolectric.buildActivity(ProjectListActivity.class).setup().get().findViewById(R.id.projects);
		server.pushProject("demo.ppc");
		waitFor(() -> listed("Demo"));
		assertEquals(list.get().getKnownProjects().size(), second.getCount());
	}

	@Test
	public void storesASessionPushedByTheServerAsUnread() throws Exception {
		// Written in the office's name to the server's outbox, named after the demo's unique id
		// and the session's guid, the same pattern the sent-session test checks.
		Session pushed = new Session(demo, "Office");
		pushed.put("Name", Value.String("From the office"));
		File outbox = new File(sessions, "outbox");
		outbox.mkdirs();
		MFCOutputStream out = new MFCOutputStream(new FileOutputStream(new File(outbox, demo.getUnique() + "-" + pushed.guid + ".session")));
		pushed.output(out);
		out.close();
		connect();
		new SyncDialog(list.get(), demo, null);
		Database database = demo.getDatabase(app);
		// Tests only the FLAG_UNREAD bit, so other flags set alongside it do not matter.
		waitFor(() -> (database.getFlags(pushed.guid) & Session.FLAG_UNREAD) != 0);
		assertEquals("From the office", database.load(pushed.guid, false, false).get("Name").getString());
	}

	@Test
	public void removesAProjectTheServerRemoves() throws Exception {
		connect();
		server.removeProject("demo.ppc", demo.getUnique());
		waitFor(() -> !listed("Demo") && !Environment.getFileFromDocumentsDirectory("demo.ppc").exists());
	}

	@Test
	public void showsUpdateAvailableForANewerVersion() throws Exception {
		// 1.1.0 build 51 is newer than the app's 1.0.9 build 50: greater in order major, minor, patch, build.
		connect("--version", "1.1.0.51");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(Language.get("Versioning.AvailableUpdate.Title")));
	}

	@Test
	public void requiresTheUpdateOnceItsDateHasPassed() throws Exception {
		// The upgrade date is one minute ago in seconds since the epoch; a clock at 1,000,000 s
		// gives 999,940.
		connect("--version", "1.0.9.51", "--upgrade-date", String.valueOf(System.currentTimeMillis() / 1000 - 60));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(Language.get("Versioning.UpdateRequired.Title")));
		// The required-update alert cannot be dismissed with back.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
	}

	/**
	 * Stores two marked sessions, Alice and Bob, under Unit1 and then syncs. It passes when two
	 * sessions count as sent and the server holds a unique-guid.session file for each one.
	 */
	private void sendsMarkedSessions(String... options) throws Exception {
		Database database = demo.getDatabase(app);
		ArrayList<UUID> marked = new ArrayList<UUID>();
		for (String name : new String[] { "Alice", "Bob" }) {
			Session session = new Session(demo, "Unit1");
			session.put("Name", Value.String(name));
			database.store(session, Session.FLAG_MARKED);
			marked.add(session.guid);
		}
		connect(options);
		new SyncDialog(list.get(), demo, null);
		waitFor(() -> database.countSessionsByStatus(Database.SessionStatus.SENT) == 2);
		for (UUID guid : marked)
			assertTrue(new File(sessions, demo.getUnique() + "-" + guid + ".session").exists());
	}

	/** Starts the server and fills in its address on the settings screen, opened with the list's Settings button. */
	private ActivityController<SettingsActivity> openSettings(String... options) throws Exception {
		// Port 0 lets the server pick free ports, read back with getPort and getHttpPort; a test's
		// own options come after the fixed ones.
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("--port", "0", "--http-port", "0", "--password", "secret",
				"--projects", projects.getPath(), "--sessions", sessions.getPath()));
		args.addAll(Arrays.asList(options));
		server = new ReplacementServer(args.toArray(new String[0]));
		server.start();
		Ion.getDefault(app).configure().proxy("127.0.0.1", server.getHttpPort());
		// The click only records the start; the test stops the list itself and builds
		// SettingsActivity from the recorded intent.
		list.get().findViewById(R.id.settings).performClick();
		list.pause().stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup();
		((EditText) settings.get().findViewById(R.id.settingsHostname)).setText("127.0.0.1");
		((EditText) settings.get().findViewById(R.id.settingsPort)).setText(String.valueOf(server.getPort()));
		((EditText) settings.get().findViewById(R.id.settingsPassword)).setText("secret");
		return settings;
	}

	/** Saves the settings and returns to the project list, which connects. */
	private void connect(String... options) throws Exception {
		ActivityController<SettingsActivity> settings = openSettings(options);
		// Save is clicked before the settings screen is torn down; then the list restarts and
		// resumes, as when the user returns to it.
		settings.get().findViewById(R.id.settingsSave).performClick();
		settings.pause().stop().destroy();
		list.restart().resume();
		Start.idle();                                                     // the rescan on resume
		waitFor(() -> Server.instance().isConnected());
	}

	private boolean listed(String title) {
		return list.get().getKnownProjects().stream().anyMatch(project -> project.title.equals(title));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Idles the main looper before each check so that posted callbacks have run; it fails
		// after 10 s of wall-clock time, checking every 20 ms.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out");
	}
}
