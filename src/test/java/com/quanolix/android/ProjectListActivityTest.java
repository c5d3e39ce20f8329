/*
 * Drives ProjectListActivity, the launcher, through first run and through links in its URL scheme.
 * Tests build the activity with Robolectric and call Start.idle to let its background project scan
 * and queued work finish. They read the activities it started from the application's shadow
 * through started(), which drains them once and keeps them oldest first. Most tests grant every
 * permission the app requests and set has_accepted_eula beforehand. The first-run test instead
 * walks through the EULA screen and the permission request.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import net.garronor.iomobile.mda.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The launcher screen: first run, and the commands that arrive through the app's URL scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {
	private final Application app = Application.instance();

	@Test
	public void firstRunShowsTheEulaThenTheDemoProjects() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The project scan that the list starts ends before the list resumes, as on a quick device.
		ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class, launch).create();
		Start.idle();
		list.start().postCreate(null).resume().visible();
		// The last screen started is the EULA; the first, read below, is the permission request.
		Intent eula = started().get(started().size() - 1);
		assertEquals(BrandedEulaActivity.class.getName(), eula.getComponent().getClassName());

		BrandedEulaActivity eulaScreen = Robolectric.buildActivity(BrandedEulaActivity.class, eula).setup().get();
		eulaScreen.findViewById(R.id.brandedEulaAcceptButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
		assertTrue(eulaScreen.isFinishing());

		// The user allows the permissions that the list asked for at its start.
		String[] asked = started().get(0).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		shadowOf(app).grantPermissions(asked);
		// The result comes back with request code 200 and a zero-filled result array, zero being
		// PackageManager.PERMISSION_GRANTED for each name.
		list.get().onRequestPermissionsResult(200, asked, new int[asked.length]);
		Start.idle();

		ListView projects = (ListView) list.get().findViewById(R.id.projects);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < projects.getAdapter().getCount(); i++) {
			TextView title = (TextView) projects.getAdapter().getView(i, null, projects).findViewById(R.id.icon_text);
			if (title != null)    // a hidden sub-project's row has none
				titles.add(title.getText().toString());
		}
		// Sub-projects stay hidden: their parents' records were made before the list showed.
		assertEquals(Arrays.asList("Demo", "One To Many Parent"), titles);
	}

	@Test
	public void aProjectWhosePointsNeedADeniedPermissionIsLeftOut() throws Exception {
		grantPermissionsAndAcceptEula();
		// Every requested permission is granted except CAMERA, so demo.ppc is expected to drop out
		// while one_to_many_parent.ppc stays.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);                // the scan runs in onCreate, before a screen is current
		ListView projects = Robolectric.buildActivity(ProjectListActivity.class).setup().get().findViewById(R.id.projects);
		Start.idle();
		// List rows are tagged with the project file name.
		assertNull(projects.findViewWithTag("demo.ppc"));
		assertNotNull(projects.findViewWithTag("one_to_many_parent.ppc"));
	}

	@Test
	public void newSessionLinkOpensASessionOfTheProject() throws Exception {
		grantPermissionsAndAcceptEula();
		Robolectric.buildActivity(ProjectListActivity.class, link("mda://x/new/session?project=demo.ppc")).setup();
		Start.idle();                     // the list's scan ends here, not in a later test that shares its static state

		Intent session = null;
		// The last SessionActivity intent started is kept; if none started, session stays null and
		// reading its action fails the test.
		for (Intent intent : started())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SessionActivity.class.getName()))
				session = intent;
		assertEquals(app.getPackageName() + ".NEW_SESSION", session.getAction());
		// Building SessionActivity from that intent loads the project into ProjectCache with a new
		// session.
		Robolectric.buildActivity(SessionActivity.class, session).setup();
		assertEquals("Demo", ProjectCache.get().getTitle());
		assertTrue(ProjectCache.get().session.isNew);
	}

	@Test
	public void configureLinkSetsWhatServerReads() throws Exception {
		grantPermissionsAndAcceptEula();
		Robolectric.buildActivity(ProjectListActivity.class,
				link("mda://x/configure?server_address=127.0.0.1&server_port=2101&server_password=pw")).setup();
		Start.idle();

		// The link's server_address, server_port and server_password are read back under hostname,
		// port and password; each default differs from the expected value, so a missing key fails.
		SharedPreferences prefs = app.getSharedPreferences();
		assertEquals("127.0.0.1", prefs.getString("hostname", ""));
		assertEquals(2101, prefs.getInt("port", 2001));
		assertEquals("pw", prefs.getString("password", ""));
		// The link also starts the settings screen; the list's string serves as the failure
		// message.
		assertTrue(started().toString(), started().toString().contains(SettingsActivity.class.getName()));
	}

	private void grantPermissionsAndAcceptEula() throws Exception {
		// Grants exactly the permissions the package requests and marks the EULA accepted, so the
		// list opens without either screen.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		app.getSharedPreferences().edit().putBoolean("has_accepted_eula", true).commit();
	}

	private Intent link(String url) {
		// An explicit VIEW intent, so the URL goes straight to ProjectListActivity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, ProjectListActivity.class);
	}

	/** The screens started so far, oldest first. */
	private List<Intent> started = null;

	private List<Intent> started() {
		// The list is drained only on the first call and then reused, so screens started after
		// that call are missing from it. Each intent goes in at the front because
		// getNextStartedActivity returns the most recent one first.
		if (started == null) {
			started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
				started.add(0, next);
		}
		return started;
	}
}
