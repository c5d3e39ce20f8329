/*
 * Drives the Sketch, File and Print points of the Media page through touches, intents and activity
 * results, then reads back what the session stored. Each test gets a fresh session from
 * openMediaPage. stored pauses the activity before reloading the session by guid, so it belongs at
 * the end of a test. drag simulates a finger stroke in ten even steps.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The demo project's Media page: Sketch, File and Print points in a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPointsTest {

	/**
	 * The same application instance the activity uses, for its cache directory, database and
	 * content resolver.
	 */
	private final Application app = Application.instance();
	private ActivityController<SessionActivity> controller;
	private Project project;

	@Before
	public void openMediaPage() {
		controller = DemoSession.open("Media");
		project = ProjectCache.get();
	}

	private Value stored(String name) {
		// Pausing lets the session be saved; the value is then read back from the database.
		controller.pause();
		return project.getDatabase(app).load(project.session.guid, true, false).get(name);
	}

	private static void drag(View view, float x1, float y1, float x2, float y2) {
		// All events share one timestamp. The stroke goes from down through ten evenly spaced
		// moves to up; for example, from x 10 to x 110 it moves in steps of 10.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void fingerLineIsStoredAndTheEraserCutsItInTwo() throws Exception {
		SketchPoint signature = (SketchPoint) project.findPoint("Signature");
		View pad = signature.view.getChildAt(signature.view.getChildCount() - 1);
		// palette, Point.dpi(16), is used as the height of the palette row along the pad's bottom
		// edge, and h - palette / 2 taps its middle.
		int w = pad.getWidth(), h = pad.getHeight(), palette = Point.dpi(16);

		// A horizontal line at y 40 across almost the whole width.
		drag(pad, 10, 40, w - 10, 40);
		// Palette row: black, then the eraser cell on the right
		drag(pad, w * 3 / 4, h - palette / 2, w * 3 / 4, h - palette / 2);
		// The eraser stroke runs down the middle from y 10 to y 80, crossing the line at y 40.
		drag(pad, w / 2, 10, w / 2, 80);

		// The stored sketch is read as a stroke count, then for each stroke a count expected to be
		// 0, a point count and that many x,y int pairs; two strokes remain after the cut.
		MFCInputStream in = new MFCInputStream(new ByteArrayInputStream(stored("Signature").getByteArray()));
		assertEquals(2, in.readCount());
		assertEquals(0, in.readCount());
		int n = in.readCount(), x = 0;
		// Only the x of the last point is kept, which is the end of the left piece.
		for (int i = 0; i < n; i++) {
			x = in.readInt();
			in.readInt();
		}
		// Each piece must stop more than 8 pixels short of the middle, where the eraser passed.
		assertTrue("first piece ends at " + x, x < w / 2 - 8);
		assertEquals(0, in.readCount());
		in.readCount();
		x = in.readInt();
		assertTrue("second piece starts at " + x, x > w / 2 + 8);
	}

	@Test
	public void pickedFileIsStoredOpenedAndExported() throws Exception {
		FilePoint attachment = (FilePoint) project.findPoint("Attachment");
		ViewGroup row = (ViewGroup) attachment.view.getChildAt(attachment.view.getChildCount() - 1);
		ShadowActivity session = shadowOf(controller.get());
		// The file that the picker will return is written to the cache directory first.
		File picked = new File(app.getCacheDir(), "notes.txt");
		FileUtils.writeStringToFile(picked, "site notes");

		// Import (last button) asks the file picker, which answers with the chosen file
		row.getChildAt(3).performClick();
		Intent pick = session.getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
		// The picker answers with a file URI, and the row's first child then shows the file name.
		session.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("notes.txt", ((TextView) row.getChildAt(0)).getText().toString());

		// Open (first button) hands a FileProvider copy to a viewer
		row.getChildAt(1).performClick();
		Intent open = session.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The viewer gets a content URI, so the bytes are read through the content resolver.
		assertEquals("site notes", IOUtils.toString(app.getContentResolver().openInputStream(open.getData())));

		// Export (middle button) writes the file where the picker says
		File target = new File(app.getCacheDir(), "exported.txt");
		row.getChildAt(2).performClick();
		Intent export = session.getNextStartedActivityForResult().intent;
		session.receiveResult(export, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		assertEquals("site notes", FileUtils.readFileToString(target));

		// The stored value holds the file name and its exact bytes.
		assertEquals(Value.File("notes.txt", "site notes".getBytes()), stored("Attachment"));
	}

	@Test
	public void reportIsWrittenFromTheTemplateAndOpenedOrEmailed() throws Exception {
		// The ampersand checks that the name is HTML-escaped in the report.
		project.findPoint("Name").setValue("Ann & Bob");
		PrintPoint report = (PrintPoint) project.findPoint("Report");
		ShadowActivity session = shadowOf(controller.get());

		report.view.getChildAt(report.view.getChildCount() - 1).performClick();
		// The dialog's positive button opens the report in a viewer; the negative button below
		// emails it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent print = session.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, print.getAction());
		// The report is read back as UTF-16 text.
		String html = IOUtils.toString(app.getContentResolver().openInputStream(print.getData()), "UTF-16");
		assertTrue(html, html.contains("<p>Name: Ann &amp; Bob</p>"));

		// As the platform does for an app targeting API 24 and later, a file:// URI may not leave the app
		ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
		report.view.getChildAt(report.view.getChildCount() - 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The lax policy is restored right after the click, so later code and tests run without
		// the file URI check.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		// No toast means the email path raised no error under the strict policy.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The started intent wraps the email in EXTRA_INTENT; its first stream is the report, with
		// the same content as the viewed copy.
		Intent email = session.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		Uri attached = (Uri) email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals(html, IOUtils.toString(app.getContentResolver().openInputStream(attached), "UTF-16"));
	}
}
