/*
 * Opens the demo project's Media page and presses the LatestLog point's select button with no USB
 * storage present. It expects the no-device alert, and the point's value stays empty.
 */
package net.garronor.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.quanolix.android.ProjectCache;
import com.quanolix.android.project.DemoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		DemoSession.open("Media");
		FileDownloadPoint log = (FileDownloadPoint) ProjectCache.get().findPoint("LatestLog");
		// The buttons row is the first child of the point view's last child; its second button is
		// the one pressed.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) log.view.getChildAt(log.view.getChildCount() - 1)).getChildAt(0);

		buttons.getChildAt(1).performClick();
		assertEquals("No device is attached.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(log.value.isEmpty());
	}
}
