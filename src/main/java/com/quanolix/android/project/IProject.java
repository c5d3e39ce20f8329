package com.quanolix.android.project;

import android.content.Context;
import android.database.Cursor;

import com.quanolix.android.Database;
import com.quanolix.android.Value;

import java.util.ArrayList;

/**
 * Project features that points use: file and session data, properties, lookup of points by type
 * and child sessions.
 */
public interface IProject {
	// Returns the file name of the project.
	String getFilename();

	// Returns the session revision
	int getRevision();

	// Returns the session unique id
	int getUnique();

	// Database
	Database getDatabase(Context context);

	// Properties
	String getTitle();

	Value getParentUUID();

	Value getProperty(String name);

	// By Type
	ArrayList findPointsByType(String type);

	// SessionList
	ArrayList<String> getSessionListPointNames();

	/**
	 * Counts active child sessions under the named session list point.
	 */
	int getActiveChildSessions(String sessionListPoint);

	Cursor getActiveChildSessionsCursor(String sessionListPoint);
}
