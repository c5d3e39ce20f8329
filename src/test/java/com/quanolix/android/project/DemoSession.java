package com.quanolix.android.project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.quanolix.android.Application;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DemoSession {

	/** Opens a new session of the demo project the way the app does, with the permissions its points ask for granted. */
	public static ActivityController<SessionActivity> open(String page) {
		ProjectCache.clear();                                             // the cache outlives a test, and with it the previous test's database
		Application app = Application.instance();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		Intent open = new Intent(app.getPackageName() + ".NEW_SESSION", Uri.fromParts("project", "demo.ppc", null))
				.setClass(app, SessionActivity.class).putExtra("page", page);
		return Robolectric.buildActivity(SessionActivity.class, open).setup();
	}
}
