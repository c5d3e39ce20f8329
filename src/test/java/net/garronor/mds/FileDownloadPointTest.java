package net.garronor.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.quanolix.android.Application;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The demo project's FileDownloadPoint "LatestLog" looks for .csv files on USB storage mounts
 * (/proc/mounts). This host has none, so only the answer for a device without one runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadPointTest {

	@Test
	public void selectWithoutUsbStorageSaysNoDeviceIsAttached() {
		ProjectCache.clear();
		Application app = Application.instance();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		Intent open = new Intent(app.getPackageName() + ".NEW_SESSION", Uri.fromParts("project", "demo.ppc", null))
				.setClass(app, SessionActivity.class).putExtra("page", "Media");
		Robolectric.buildActivity(SessionActivity.class, open).setup();
		FileDownloadPoint log = (FileDownloadPoint) ProjectCache.get().findPoint("LatestLog");
		ViewGroup buttons = (ViewGroup) ((ViewGroup) log.view.getChildAt(log.view.getChildCount() - 1)).getChildAt(0);

		buttons.getChildAt(1).performClick();
		assertEquals("No device is attached.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(log.value.isEmpty());
	}
}
