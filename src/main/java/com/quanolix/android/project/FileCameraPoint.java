/*
 * A form point that captures one photo through CameraActivity and stores it as a JPEG file value,
 * shown as a thumbnail. createView builds the thumbnail and, unless the project is read-only, a
 * capture button. The button checks the camera permission and starts CameraActivity with the
 * configured size, and CameraResultHandler turns the returned capture into the point's value. The
 * view is refreshed from the stored file whenever the value changes while it exists.
 */
package com.quanolix.android.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlaria.client.services.PermissionService;
import com.quanolix.android.ActivityResultListener;
import com.quanolix.android.Application;
import com.quanolix.android.CameraActivity;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Point that takes one photo with CameraActivity and keeps it as a "<name>.jpg" file value, shown
 * as a thumbnail. A SketchPoint can use it as its image source.
 */
public class FileCameraPoint extends Point implements View.OnClickListener
{
	/**
	 * Photo size taken from the point's definition and passed to CameraActivity as the width and
	 * height extras.
	 */
	private final int				photoWidth;
	private final int				photoHeight;

	private ImageView				thumbnail		= null;
	private ActivityResultListener	activeListener	= null;		// held here, SessionActivity keeps only a weak reference


	public FileCameraPoint(CustomPoint point)
	{
		super(point);

		// Same defaults as CameraActivity uses when no size is passed
		photoWidth = point.getInt("width", 640);
		photoHeight = point.getInt("height", 480);
	}


	public int getPhotoWidth()
	{
		return photoWidth;
	}


	public int getPhotoHeight()
	{
		return photoHeight;
	}


	@Override
	public boolean requiresPermission()
	{
		return true;
	}


	@Override
	public View createView(Context context)
	{
		super.createView(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		thumbnail = new ImageView(context);
		thumbnail.setAdjustViewBounds(true);
		// With adjustViewBounds the thumbnail keeps its aspect ratio within a maximum height of
		// 120 dp.
		thumbnail.setMaxHeight(dpi(120));
		// Zero width with weight 1 makes the thumbnail take all the width the button leaves.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		layout.addView(thumbnail, lp);

		// No new photo can be taken on a read-only project
		if (!project.readOnly)
		{
			Button button = new Button(context);
			button.setText(Language.get("Point.Camera.TakePhoto"));
			button.setOnClickListener(this);
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = dpi(2);
			layout.addView(button, lp);
		}

		view.addView(layout);
		// Shows any stored photo. This must run after the thumbnail has been created.
		update();

		return view;
	}


	@Override
	public void destroyView()
	{
		super.destroyView();

		thumbnail = null;
		// The result listener is dropped together with the views.
		activeListener = null;
	}


	private void update()
	{
		InputStream s = value.getFileData();
		// With no file data the thumbnail is cleared. Data that cannot be decoded also gives a
		// null bitmap.
		thumbnail.setImageBitmap(s != null ? BitmapFactory.decodeStream(s) : null);
	}


	@Override
	public void setValue(Value value)
	{
		// The thumbnail is refreshed only when setValueInternal returns true and the view exists.
		if (setValueInternal(value) && view != null) update();
	}


	@Override
	public void onClick(View v)
	{
		// Without camera permission a request is shown instead, and the user taps again after
		// granting it.
		if (!PermissionService.hasCameraPermissions())
		{
			PermissionService.displayPermissionRequest();
			return;
		}

		// The point's view is assumed to live in a SessionActivity, whose result-listener
		// mechanism delivers the capture.
		SessionActivity a = (SessionActivity) view.getContext();
		Intent intent = new Intent(a, CameraActivity.class);
		intent.putExtra("width", photoWidth);
		intent.putExtra("height", photoHeight);

		activeListener = new CameraResultHandler();
		a.startActivityWithResultListener(intent, activeListener);
	}


	private class CameraResultHandler implements ActivityResultListener
	{
		@Override
		public void onActivityResult(int resultCode, Intent data)
		{
			// A cancelled capture leaves the current value unchanged.
			if (resultCode != Activity.RESULT_OK) return;

			byte[] jpeg = CameraActivity.getLastCaptureData();
			if (jpeg == null) return;

			// -1 (orientation unknown) and 0 leave the photo as taken
			int degrees = data.getIntExtra(Application.instance().getPackageName() + ".orientation", 0);
			if (degrees > 0) jpeg = rotate(jpeg, degrees);

			// The shared capture buffer is cleared only after a successful read.
			CameraActivity.clearLastCaptureData();
			// The file is named after the point, e.g. point "photo1" stores "photo1.jpg".
			setValue(Value.File(name + ".jpg", jpeg));
		}
	}


	private static byte[] rotate(byte[] jpeg, int degrees)
	{
		// Decodes, rotates with filtering and re-encodes at JPEG quality 90. For example, 90
		// degrees turns a 640x480 photo into 480x640.
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
