/*
 * Tests the photo point together with the camera screen. A take-photo request goes to
 * CameraActivity; the JPEG it captures comes back as the activity result, is drawn behind the
 * sketch point and is stored byte for byte. A second test checks that the camera preview is
 * running again after the camera screen is paused and resumed. Native graphics mode is on, so
 * drawing to a Canvas gives real pixels that can be sampled.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.quanolix.android.Application;
import com.quanolix.android.CameraActivity;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;

import net.garronor.iomobile.mda.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileCameraPointTest {

	@Test
	public void photoIsStoredInTheSessionAndShownBehindTheSketch() {
		ActivityController<SessionActivity> controller = DemoSession.open("Media");
		Project project = ProjectCache.get();
		FileCameraPoint photo = (FileCameraPoint) project.findPoint("Photo");
		SketchPoint sketch = (SketchPoint) project.findPoint("Drawing");

		// Tap "Take Photo"; the camera is asked for the point's size
		((ViewGroup) photo.view.getChildAt(photo.view.getChildCount() - 1)).getChildAt(1).performClick();
		ShadowActivity session = shadowOf(controller.get());
		Intent cameraIntent = session.getNextStartedActivityForResult().intent;
		assertEquals(1024, cameraIntent.getIntExtra("width", 0));

		// The camera hands its JPEG to CameraActivity's picture callback, which keeps it and sets the result
		byte[] jpeg = redJpeg();
		// The camera screen is built from the very intent the session sent, so it sees the same
		// extras.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
		camera.onPictureTaken(jpeg, null);
		// The camera's result is handed back to the session as if the platform returned it, then
		// the looper is drained so the point handles it.
		session.receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// The sketch's drawing control is the last child of its view, rendered here into a bitmap
		// of its own size.
		View control = sketch.view.getChildAt(sketch.view.getChildCount() - 1);
		Bitmap shown = Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888);
		control.draw(new Canvas(shown));
		int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// The centre pixel must be close to red; the thresholds are loose because JPEG compression
		// shifts the colour slightly.
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60);

		// Pausing lets the session be saved, so the photo can then be read from the database.
		controller.pause();
		Value stored = project.getDatabase(Application.instance()).load(project.session.guid, true, false).get("Photo");
		// The stored file must carry the exact captured bytes under the name Photo.jpg.
		assertEquals(Value.File("Photo.jpg", jpeg), stored);
	}

	@Test
	public void previewComesBackWhenTheCameraScreenResumes() throws Exception {
		// No intent is given, because only the screen itself is needed.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview);
		// The surface callbacks are called by hand with the preview's holder and size, to put the
		// activity in the state where its preview runs.
		activity.surfaceCreated(preview.getHolder());
		activity.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
		// camera is private, so reflection reads it after the resume.
		Field camera = CameraActivity.class.getDeclaredField("camera");
		camera.setAccessible(true);
		// The surface stays alive while the screen is paused, e.g. under a partial overlay
		controller.pause().resume();
		Camera open = (Camera) camera.get(activity);
		// After resume, a camera must be open and previewing even though no new surfaceCreated
		// call arrives.
		assertTrue(open != null && shadowOf(open).isPreviewing());
	}

	private static byte[] redJpeg() {
		// A 320 by 240 solid red bitmap, compressed to JPEG at quality 90, gives real image bytes
		// for the capture.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
