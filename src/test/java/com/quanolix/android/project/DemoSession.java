/*
 * Shared helpers for the project tests. They start a session or load the demo project from an
 * emptied cache with the points' permissions granted, read a column back the way the session list
 * does, and search a view tree. Both open and load clear ProjectCache first, so each test starts
 * with a fresh project and database.
 */
package com.quanolix.android.project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.SessionSummary;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DemoSession {

	/** Opens a new session of the demo project the way the app does, with the permissions its points ask for granted. */
	public static ActivityController<SessionActivity> open(String page) {
		ProjectCache.clear();                                             // the cache outlives a test, and with it the previous test's database
		Application app = Application.instance();
		// Granted before the activity is built, so the permissions already hold when its points
		// are set up.
		allowPermissions();
		// The intent copies the app's own new-session request: an action under the package name, a
		// project URI naming demo.ppc, and the page to show.
		Intent open = new Intent(app.getPackageName() + ".NEW_SESSION", Uri.fromParts("project", "demo.ppc", null))
				.setClass(app, SessionActivity.class).putExtra("page", page);
		// setup takes the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(SessionActivity.class, open).setup();
	}

	/** The demo project loaded afresh (the cache outlives a test, and with it the previous test's database), with the permissions its points ask for granted. */
	public static Project load() throws Exception {
		ProjectCache.clear();
		allowPermissions();
		return ProjectCache.load(Application.instance(), "demo.ppc");
	}

	/** The user has allowed what the demo's points need, as when the app asked at its first start. */
	public static void allowPermissions() {
		shadowOf(Application.instance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
	}

	/** The value that the session list shows in a column for the project's open session. */
	public static String listed(Project project, String column) {
		// Only active sessions are searched, by the open session's guid. The first row is read
		// into a SessionSummary built with the project's visible list columns.
		Cursor cursor = project.getDatabase(Application.instance()).enumerateCursorByUUID(Database.SessionStatus.ACTIVE,
				project.session.guid.toString());
		cursor.moveToFirst();
		SessionSummary summary = new SessionSummary(project.getVisibleSessionListIdentifiers());
		summary.loadFromCursor(cursor);
		cursor.close();
		return summary.getValueForColumn(column);
	}

	/** The first view of a type in a view's tree. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		// The search is depth-first with the root checked before its children, so a match deep in
		// an early child wins over a shallower one in a later child.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		// Null when no view in the tree is of the type.
		return null;
	}
}
