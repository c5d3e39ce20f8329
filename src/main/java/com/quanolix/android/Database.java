/*
 * Stores a project's sessions in SQLite. The session table holds each session's metadata,
 * session_data holds its serialized bytes, and session_sorting holds one text value per
 * session-list point for ordering, while retained_values keeps point values that carry over
 * between sessions. Writers serialize sessions with MFCOutputStream, readers rebuild Session
 * objects from the blob, and statuses are stored as enum ordinals. Public methods are synchronized
 * on the instance, and multi-row changes run in one transaction. store and
 * bulkInsertMultipleSessions post DatabaseUpdatedNotification so screens can reload; the marking,
 * status and deletion methods post nothing.
 */
package com.quanolix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanolix.android.project.IProject;
import com.quanolix.android.project.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The session store of one project, in the file "Project<unique>.db". Every method opens the
 * connection it needs, so an instance keeps working after close().
 */
public class Database extends SQLiteOpenHelper {

	/**
	 * Rows store the ordinal, so reordering or inserting constants would change the meaning of
	 * stored sessions.
	 */
	public enum SessionStatus {
		ACTIVE("Active"), SENT("Sent"), DELETED("Deleted");

		private final String description;

		SessionStatus(String description) {
			this.description = description;
		}

		public int getVal() {
			return ordinal();
		}

		public String getStringVal() {
			return String.valueOf(ordinal());
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Only 0, 1 and 2 are valid. Any other value throws ArrayIndexOutOfBoundsException.
		 */
		public static SessionStatus statusFromInt(int val) {
			return values()[val];
		}
	}

	/**
	 * An inner class, so each notification carries the database that posted it.
	 */
	public class DatabaseUpdatedNotification extends LocalNotifications.Notification {
		public DatabaseUpdatedNotification() {
			super("DatabaseUpdatedNotification");
		}

		public Database getDatabase() {
			return Database.this;
		}
	}

	/**
	 * Fixed-width fields make the text sort in time order, which ORDER BY s.saved relies on.
	 */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Raising this makes onUpgrade run once on files created under an older value.
	 */
	private static final int VERSION = 7;
	// Column 0 is named _id for CursorAdapter; readers use the positions of this layout.
	private static final String SELECT = "SELECT s.session_id AS _id, s.guid, s.unit_id, s.created, s.saved, s.keys, "
			+ "s.flags, s.status, s.parent_guid, s.status_timestamp FROM session s";
	/**
	 * An opened subquery; deleteWhere appends the condition and the closing parenthesis.
	 */
	private static final String SESSION_IDS = "session_id IN (SELECT session_id FROM session WHERE ";

	/**
	 * Set by onUpgrade and cleared only when rebuildSortingTable commits.
	 */
	public boolean needsSortTableRebuild = false;

	private final IProject project;

	public Database(Context context, IProject project) {
		// One file per project, named from the project's unique value.
		super(new DatabaseContext(context), "Project" + project.getUnique() + ".db", null, VERSION);
		this.project = project;
		// Opening now runs onCreate/onUpgrade before callers read needsSortTableRebuild.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade rerun these statements on an existing file without touching
		// its data.
		db.execSQL("CREATE TABLE IF NOT EXISTS session (session_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, "
				+ "unit_id TEXT, created DATETIME, saved DATETIME, keys TEXT, flags INTEGER DEFAULT 0, "
				+ "status INTEGER DEFAULT 0, parent_guid TEXT, status_timestamp INTEGER DEFAULT 0)");
		db.execSQL("CREATE INDEX IF NOT EXISTS session_guid ON session (guid)");
		db.execSQL("CREATE INDEX IF NOT EXISTS session_parent_guid ON session (parent_guid)");
		db.execSQL("CREATE TABLE IF NOT EXISTS session_data (session_id INTEGER PRIMARY KEY, data BLOB)");
		// The REPLACE conflict rule keeps one row per session and field, so rewriting a value
		// overwrites the old row.
		db.execSQL("CREATE TABLE IF NOT EXISTS session_sorting (session_id INTEGER, field TEXT, value TEXT, "
				+ "UNIQUE (session_id, field) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS retained_values (name TEXT PRIMARY KEY, value BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No existing column is altered. An upgrade only adds what is missing and asks for the
		// sorting rows to be rebuilt.
		onCreate(db);
		needsSortTableRebuild = true;
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * Returns null when the session is missing, cannot be read, or is unread and failIfUnread is
	 * set. readIfUnread clears the unread flag.
	 */
	public synchronized Session load(UUID guid, boolean readIfUnread, boolean failIfUnread) {
		// The inner join means a session row without a data row reads as missing.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT s.session_id, s.flags, s.status, s.status_timestamp, d.data "
				+ "FROM session s JOIN session_data d ON d.session_id = s.session_id WHERE s.guid = ?",
				new String[] { guid.toString() });
		try {
			if (!cursor.moveToFirst())
				return null;
			int flags = cursor.getInt(1);
			boolean unread = (flags & Session.FLAG_UNREAD) != 0;
			// The session is returned as missing before its blob is parsed.
			if (unread && failIfUnread)
				return null;
			Session session = new Session(project, new MFCInputStream(new ByteArrayInputStream(cursor.getBlob(4))));
			session.setStatus(SessionStatus.statusFromInt(cursor.getInt(2)));
			session.setStatus_Timestamp(cursor.getInt(3));
			// The flag is cleared only after the blob parsed and the status was read.
			if (unread && readIfUnread)
				getWritableDatabase().execSQL("UPDATE session SET flags = ? WHERE session_id = ?",
						new Object[] { flags & ~Session.FLAG_UNREAD, cursor.getLong(0) });
			return session;
		} catch (Exception e) {
			Log.e("mds", "Failed to load session " + guid, e);
			return null;
		} finally {
			cursor.close();
		}
	}

	public synchronized Session loadLastCreatedSession() {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT guid FROM session ORDER BY created DESC, session_id DESC LIMIT 1", null);
		try {
			return cursor.moveToFirst() ? load(UUID.fromString(cursor.getString(0)), false, false) : null;
		} finally {
			cursor.close();
		}
	}

	public synchronized boolean store(Session session, int flags) {
		boolean stored = storeSessionWithoutBroadcast(session, flags);
		if (stored)
			LocalNotifications.postNotification(new DatabaseUpdatedNotification());
		return stored;
	}

	public synchronized boolean storeSessionWithoutBroadcast(Session session, int flags) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Metadata, blob and sorting rows commit together or are all rolled back.
			write(db, session, flags);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("mds", "Failed to store session " + session.guid, e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores every response that holds a decoded "session", all in one transaction.
	 */
	public synchronized boolean bulkInsertMultipleSessions(ArrayList<Map<String, Object>> responses, int flags,
			boolean partialYield) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map<String, Object> response : responses) {
				Session session = (Session) response.get("session");
				if (session != null) {
					// A throwing session rolls back the batch and returns false without a
					// notification.
					write(db, session, flags);
					if (partialYield)
						db.yieldIfContendedSafely();
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("mds", "Failed to store session batch", e);
			return false;
		} finally {
			db.endTransaction();
		}
		// Posted even when no response held a session.
		LocalNotifications.postNotification(new DatabaseUpdatedNotification());
		return true;
	}

	private void write(SQLiteDatabase db, Session session, int flags) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MFCOutputStream stream = new MFCOutputStream(bytes);
		// Serializing first means a session that cannot be written fails before any row changes.
		session.output(stream);
		stream.flush();

		ContentValues values = new ContentValues();
		values.put("guid", session.guid.toString());
		values.put("unit_id", session.unitID);
		values.put("created", timeFormat.format(session.created.getTime()));
		// A session that was never saved records its creation time as its save time.
		values.put("saved", timeFormat.format((session.saved != null ? session.saved : session.created).getTime()));
		values.put("keys", keys(session));
		values.put("flags", flags);
		values.put("status", session.getStatus().getVal());
		values.put("parent_guid", session.getParentGUID());
		values.put("status_timestamp", session.getStatus_Timestamp());
		// An existing guid updates its row in place, so the session_id that the data and sorting
		// rows key on stays the same.
		long id = getSessionId(session.guid);
		if (id < 0)
			id = db.insertOrThrow("session", null, values);
		else
			db.update("session", values, "session_id = ?", new String[] { String.valueOf(id) });

		values.clear();
		values.put("session_id", id);
		values.put("data", bytes.toByteArray());
		// Replaces any earlier blob for the same session_id.
		db.replaceOrThrow("session_data", null, values);
		writeSorting(db, id, session);
	}

	/**
	 * The summary text: "<(<Name>>=<<value>)>" for every session-list point and the send
	 * validation point, with names spelled as in the project.
	 */
	private String keys(Session session) {
		// A copy, so adding the validation point does not change the project's own list.
		ArrayList<String> names = new ArrayList<String>(project.getSessionListPointNames());
		Value validationPoint = project.getProperty("validate.send.point");
		if (validationPoint != null && !names.contains(validationPoint.toString()))
			names.add(validationPoint.toString());
		StringBuilder keys = new StringBuilder();
		for (String name : names) {
			Value value = session.get(name);
			// A missing value is written as empty text, so the point's name still appears in the
			// text that searches match against.
			keys.append("<(<").append(name).append(">>=<<").append(value != null ? value.toString() : "").append(">)>");
		}
		return keys.toString();
	}

	private void writeSorting(SQLiteDatabase db, long id, Session session) {
		ContentValues values = new ContentValues();
		for (String name : project.getSessionListPointNames()) {
			Value value = session.get(name);
			values.put("session_id", id);
			values.put("field", name);
			// A missing value is stored as SQL NULL. In an ascending sort SQLite puts NULLs first.
			values.put("value", value != null ? value.toString() : null);
			db.replace("session_sorting", null, values);
		}
	}

	public synchronized void rebuildSortingTable(Handler progress) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT session_id, guid FROM session", null);
		db.beginTransaction();
		try {
			// Clearing everything also drops rows for points that are no longer in the session
			// list.
			db.delete("session_sorting", null, null);
			while (cursor.moveToNext()) {
				// load locks the same monitor, which Java lets the current thread take again, so
				// this call does not block.
				Session session = load(UUID.fromString(cursor.getString(1)), false, false);
				if (session != null)
					writeSorting(db, cursor.getLong(0), session);
				// Progress counts rows visited from 1, including sessions that failed to load.
				sendProgress(progress, cursor.getPosition() + 1);
			}
			db.setTransactionSuccessful();
			needsSortTableRebuild = false;
		} finally {
			db.endTransaction();
			cursor.close();
		}
	}

	private Cursor query(String sql, String... args) {
		// Callers pass either nothing or a fragment that starts with a space. It is appended after
		// the "FROM session s" alias, so the fragment refers to columns as s.
		return getReadableDatabase().rawQuery(SELECT + sql, args);
	}

	public synchronized Cursor enumerateAllSessions() {
		return query("");
	}

	public synchronized Cursor enumerateCursorByUUID(SessionStatus status, String guid) {
		return query(" WHERE s.guid = ? AND s.status = ?", guid, status.getStringVal());
	}

	/**
	 * Sessions of the status that can be sent: unread ones (received from the server) are left out.
	 */
	public synchronized Cursor enumerateCursorMarkedWithStatus(SessionStatus status) {
		// Any row with the unread bit set is left out, whatever its other flags are.
		return query(" WHERE s.status = ? AND (s.flags & ?) = 0", status.getStringVal(),
				String.valueOf(Session.FLAG_UNREAD));
	}

	public synchronized Cursor enumerateCursorMarkedWithStatusIgnoringFlags(SessionStatus status) {
		return query(" WHERE s.status = ?", status.getStringVal());
	}

	public synchronized Cursor enumerateBySessionStatusWithSearchString(SessionStatus status, String search) {
		if (search == null || search.length() == 0)
			return query(" WHERE s.status = ?", status.getStringVal());
		// The search matches anywhere in the keys text, so it can hit point names as well as
		// values.
		return query(" WHERE s.status = ? AND s.keys LIKE '%' || ? || '%'", status.getStringVal(), search);
	}

	/**
	 * column is SessionSummary.COLUMN_DATE/COLUMN_TIME (by save time) or a session-list point
	 * name. A parentGuid of null, "" or "0" does not filter on the parent, nor does an empty search.
	 */
	public synchronized Cursor enumerateSortedBy(String column, boolean ascending, SessionStatus status,
			String parentGuid, String search) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "";
		String order = "s.saved";
		// A null column, or either date/time column, orders by save time.
		if (column != null && !column.equals(SessionSummary.COLUMN_DATE) && !column.equals(SessionSummary.COLUMN_TIME)) {
			// The LEFT JOIN keeps sessions that have no sorting row for the field; they sort with
			// a NULL value.
			sql = " LEFT JOIN session_sorting o ON o.session_id = s.session_id AND o.field = ?";
			args.add(column);
			order = "o.value COLLATE NOCASE";
		}
		sql += " WHERE s.status = ?";
		args.add(status.getStringVal());
		if (!allParents(parentGuid)) {
			sql += " AND s.parent_guid = ? COLLATE NOCASE";
			args.add(parentGuid);
		}
		if (search != null && search.length() > 0) {
			sql += " AND s.keys LIKE '%' || ? || '%'";
			args.add(search);
		}
		// Only fixed strings build the ORDER BY clause. The column name is bound as a parameter.
		return query(sql + " ORDER BY " + order + (ascending ? " ASC" : " DESC"), args.toArray(new String[args.size()]));
	}

	private static boolean allParents(String parentGuid) {
		// For example, null, "" and "0" all mean every parent, while "abc" filters on parent_guid
		// "abc" in any case.
		return parentGuid == null || parentGuid.length() == 0 || parentGuid.equals("0");
	}

	/**
	 * The child sessions of a parent session, which live in the child project's database.
	 */
	public synchronized Cursor getSubProjectList(SessionStatus status, String parentGuid) {
		return query(" WHERE s.parent_guid = ? COLLATE NOCASE AND s.status = ?", parentGuid, status.getStringVal());
	}

	public synchronized int getSubProjectListCount(SessionStatus status, String parentGuid) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "session",
				"parent_guid = ? COLLATE NOCASE AND status = ?", new String[] { parentGuid, status.getStringVal() });
	}

	public synchronized long countSessionsByStatus(SessionStatus status) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "session", "status = ?",
				new String[] { status.getStringVal() });
	}

	public synchronized int countSessionsByStatusAndParentGuid(SessionStatus status, String parentGuid) {
		return allParents(parentGuid) ? (int) countSessionsByStatus(status) : getSubProjectListCount(status, parentGuid);
	}

	/**
	 * Adds the sessions marked for sending: active ones with FLAG_MARKED.
	 */
	public synchronized void enumerateMarked(ArrayList<UUID> out) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT guid FROM session WHERE status = ? AND (flags & ?) != 0",
				new String[] { SessionStatus.ACTIVE.getStringVal(), String.valueOf(Session.FLAG_MARKED) });
		while (cursor.moveToNext())
			out.add(UUID.fromString(cursor.getString(0)));
		cursor.close();
	}

	/**
	 * Returns -1 when there is no such session.
	 */
	public synchronized long getSessionId(UUID guid) {
		return longForGuid("SELECT session_id FROM session WHERE guid = ?", guid, -1);
	}

	public synchronized int getFlags(UUID guid) {
		// A missing session reads as having no flags.
		return (int) longForGuid("SELECT flags FROM session WHERE guid = ?", guid, 0);
	}

	private long longForGuid(String sql, UUID guid, long missing) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { guid.toString() });
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : missing;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Null ids mean every session with the status that matches the search.
	 */
	public synchronized void changeMarked(Collection<Long> ids, boolean mark, SessionStatus status, String search) {
		// Marking ORs the bit in and unmarking ANDs it out, so the other flag bits are kept either
		// way.
		String sql = "UPDATE session SET flags = " + (mark ? "flags | ?" : "flags & ~?") + " WHERE ";
		String flag = String.valueOf(Session.FLAG_MARKED);
		SQLiteDatabase db = getWritableDatabase();
		if (ids == null) {
			if (search == null || search.length() == 0)
				db.execSQL(sql + "status = ?", new String[] { flag, status.getStringVal() });
			else
				db.execSQL(sql + "status = ? AND keys LIKE '%' || ? || '%'", new String[] { flag, status.getStringVal(), search });
			return;
		}
		db.beginTransaction();
		try {
			for (Long id : ids)
				db.execSQL(sql + "session_id = ?", new Object[] { flag, id });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void markSessionWithStatus(UUID guid, SessionStatus status) {
		setStatus(status, "guid = ?", guid.toString());
	}

	/**
	 * Null ids mean every session that does not have the status yet.
	 */
	public synchronized void markSessionsWithStatus(Iterable<Long> ids, SessionStatus status) {
		if (ids == null) {
			// Sessions that already have the status keep their old status_timestamp.
			setStatus(status, "status != ?", status.getStringVal());
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Long id : ids)
				setStatus(status, "session_id = ?", String.valueOf(id));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void setStatus(SessionStatus status, String where, String... args) {
		ContentValues values = new ContentValues();
		values.put("status", status.getVal());
		// Seconds since the epoch, the same unit purgeSentAndDeletedSessions compares against.
		values.put("status_timestamp", (int) (System.currentTimeMillis() / 1000));
		getWritableDatabase().update("session", values, where, args);
	}

	/**
	 * Null ids mean every deleted session.
	 */
	public synchronized void delete(Iterable<Long> ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			if (ids == null)
				deleteWhere(db, "status = ?", SessionStatus.DELETED.getStringVal());
			else
				for (Long id : ids)
					deleteWhere(db, "session_id = ?", String.valueOf(id));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void deleteWhere(SQLiteDatabase db, String where, String... args) {
		// The dependent rows go first because their subquery still needs the session rows to
		// select ids.
		db.delete("session_data", SESSION_IDS + where + ")", args);
		db.delete("session_sorting", SESSION_IDS + where + ")", args);
		db.delete("session", where, args);
	}

	/**
	 * Removes sent and deleted sessions whose status is older than the "purge_days" setting.
	 */
	public synchronized void purgeSentAndDeletedSessions() {
		int days = Application.instance().getSharedPreferences()
				.getInt(Settings.PURGE_SENT_AND_DELETED_SESSION_DAYS, Settings.DEFAULT_PURGE_DAYS);
		// For example, 30 days puts the cutoff 2,592,000 seconds before now.
		long before = System.currentTimeMillis() / 1000 - days * 86400L;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The cutoff is inclusive, so a status stamped exactly at the cutoff is purged.
			deleteWhere(db, "status IN (?, ?) AND status_timestamp <= ?", SessionStatus.SENT.getStringVal(),
					SessionStatus.DELETED.getStringVal(), String.valueOf(before));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sessions left with an unknown status become active again.
	 */
	public synchronized void resetSessionStatuses() {
		ContentValues values = new ContentValues();
		values.put("status", SessionStatus.ACTIVE.getVal());
		// Without this, load could not read such rows: statusFromInt throws for them, and load
		// returns null.
		getWritableDatabase().update("session", values, "status NOT IN (?, ?, ?)", new String[] {
				SessionStatus.ACTIVE.getStringVal(), SessionStatus.SENT.getStringVal(), SessionStatus.DELETED.getStringVal() });
	}

	/**
	 * The values of the points that retain them, keyed by point name. The database belongs to one
	 * project, so the path selects nothing more.
	 */
	public synchronized HashMap<String, Value> getProjectRetainedValues(String projectPath) {
		HashMap<String, Value> values = new HashMap<String, Value>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name, value FROM retained_values", null);
		try {
			while (cursor.moveToNext())
				values.put(cursor.getString(0), new MFCInputStream(new ByteArrayInputStream(cursor.getBlob(1))).readValue());
		} catch (Exception e) {
			Log.e("mds", "Failed to read retained values", e);
		} finally {
			cursor.close();
		}
		return values;
	}

	public synchronized void storeProjectRetainedValues(HashMap<String, Value> values) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The whole set is replaced, so names missing from the map are removed.
			db.delete("retained_values", null, null);
			ContentValues row = new ContentValues();
			for (Map.Entry<String, Value> entry : values.entrySet()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				MFCOutputStream stream = new MFCOutputStream(bytes);
				// A null value is stored as an empty Value and comes back from
				// getProjectRetainedValues as that empty Value, not as null.
				stream.writeValue(entry.getValue() != null ? entry.getValue() : new Value());
				stream.flush();
				// The row is reused. Both keys are overwritten on every pass, so no value leaks
				// into the next name.
				row.put("name", entry.getKey());
				row.put("value", bytes.toByteArray());
				db.insertOrThrow("retained_values", null, row);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("mds", "Failed to store retained values", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Puts the values into every child session of the parent and reports each child done to the
	 * handler as Bundle "progress" (the count so far).
	 */
	public synchronized void updateChildSessions(Project childProject, SessionStatus status, String parentGuid,
			HashMap<String, String> values, Handler handler) {
		ArrayList<UUID> guids = new ArrayList<UUID>();
		ArrayList<Integer> flags = new ArrayList<Integer>();
		Cursor cursor = getSubProjectList(status, parentGuid);
		while (cursor.moveToNext()) {
			// Positions 1 and 6 are guid and flags in the SELECT layout.
			guids.add(UUID.fromString(cursor.getString(1)));
			flags.add(cursor.getInt(6));
		}
		// The guids are collected and the cursor closed before any session is rewritten.
		cursor.close();

		for (int i = 0; i < guids.size(); i++) {
			Session session = load(guids.get(i), false, false);
			if (session != null) {
				for (Map.Entry<String, String> entry : values.entrySet())
					session.put(entry.getKey(), Value.String(entry.getValue()));
				// Each child keeps its own flags. Storing without a broadcast leaves a single
				// notification for the whole update, posted below.
				storeSessionWithoutBroadcast(session, flags.get(i));
			}
			// Progress is sent even for a child that failed to load, so the final count equals the
			// number of children.
			sendProgress(handler, i + 1);
		}
		LocalNotifications.postNotification(new DatabaseUpdatedNotification());
	}

	private static void sendProgress(Handler handler, int progress) {
		if (handler == null)
			return;
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("progress", progress);
		message.setData(data);
		handler.sendMessage(message);
	}
}
