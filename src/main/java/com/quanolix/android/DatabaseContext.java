/*
 * Context wrapper that moves database files into a developer subdirectory when
 * Environment.shouldUseDeveloperPath() is true, and opens databases at the resolved path.
 */
package com.quanolix.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

class DatabaseContext extends ContextWrapper {

	private static final String DEBUG_CONTEXT = "DatabaseContext";

	public DatabaseContext(Context base) {
		super(base);
	}

	/**
	 * Creates the developer directory on demand before returning the file inside it.
	 */
	@Override
	public File getDatabasePath(String name) {
		File databaseFile = super.getDatabasePath(name);
		final File dir = databaseFile.getParentFile();
		if (Environment.shouldUseDeveloperPath()) {
			final File devDir = new File(dir, "developer");
			Environment.ensureDirectoryExists(devDir);
			databaseFile = new File(devDir, name);
		}

		Debug.log(String.format("Database path: %s", databaseFile));
		return databaseFile;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		// Drops the error handler and goes through the three-argument version below.
		return openOrCreateDatabase(name, mode, factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		// Opens the path from getDatabasePath directly, so the developer redirect applies, with no
		// cursor factory.
		SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		if (Log.isLoggable(DEBUG_CONTEXT,Log.WARN)) {
			Log.w(DEBUG_CONTEXT,"openOrCreateDatabase(" + name + ",,) = " + result.getPath());
		}
		return result;
	}
}
