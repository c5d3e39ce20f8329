/*
 * Opens the demo from the project list with location withdrawn and follows
 * PermissionsWarningActivity through its states. While location can still be requested, the screen
 * lists it as not granted and offers a grant button. Once a request is refused with no rationale
 * allowed, it shows the denied section and a button to the app's details settings. Once location
 * is granted, it finishes. After each change the controller is paused and resumed before the
 * screen is read.
 */
package com.garlaria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.quanolix.android.Application;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.ProjectListActivity;
import com.quanolix.android.project.DemoSession;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PermissionsWarningActivityTest {

	@Test
	public void openingTheDemoWithoutLocationWarnsUntilLocationIsGranted() {
		Application app = Application.instance();
		ShadowApplication device = shadowOf(app);
		// The project list scans the installed projects at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The list starts with permissions allowed; location is withdrawn only after the list is
		// up.
		DemoSession.allowPermissions();

		ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Activities started while the list was set up are dropped, so the next one read is the
		// one the demo click starts.
		device.clearNextStartedActivities();
		// Location is then turned off in the system settings, so Android lets the app ask again.
		device.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		// The scan left a project loaded; as after a restart of the app, none is.
		ProjectCache.clear();
		ListView projects = list.findViewById(R.id.projects);
		View demo = projects.findViewWithTag("demo.ppc");
		// performItemClick needs the row, its adapter position and its id. The row is found by its
		// tag, the project file name.
		projects.performItemClick(demo, projects.getPositionForView(demo), demo.getId());

		Intent warning = device.getNextStartedActivity();
		assertEquals(PermissionsWarningActivity.class.getName(), warning.getComponent().getClassName());
		ActivityController<PermissionsWarningActivity> controller = Robolectric.buildActivity(PermissionsWarningActivity.class, warning).setup();
		PermissionsWarningActivity screen = controller.get();
		// Location was denied while a rationale is still allowed, so it reads as not granted;
		// camera, left untouched, reads as allowed.
		assertEquals("Not granted", screen.labelPermissionLocation.getText().toString());
		assertEquals("Allowed", screen.labelPermissionCamera.getText().toString());
		assertEquals(View.VISIBLE, screen.sectionManageUngrantedPermissions.getVisibility());

		// Grant asks at run time; the user refuses for good, which only the app settings can undo.
		screen.buttonGrantPermissions.performClick();
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// No rationale after the request means the refusal is final, so the label moves to Denied.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
		controller.pause().resume();
		assertEquals("Denied", screen.labelPermissionLocation.getText().toString());
		assertEquals(View.GONE, screen.sectionManageUngrantedPermissions.getVisibility());
		assertEquals(View.VISIBLE, screen.sectionManageDeniedPermissions.getVisibility());

		screen.buttonOpenAppSettings.performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent targets this app through a package: URI.
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
		device.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller.pause().resume();
		assertTrue(screen.isFinishing());
	}
}
