/*
 * Represents a project whose header is read through LoadProjectFromPPC, from either a file path or
 * a stream, without any pages or points, and answers metadata queries from the fields that call
 * fills. Its session database opens on first use. After unowned releases it, the next getDatabase
 * call opens a fresh one. Child-session queries all go through that same database.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.database.Cursor;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectNoLoad extends BaseProject implements IProject {

    protected void unowned() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
    /**
     * Synchronized so that concurrent first calls share one Database instead of each creating its
     * own.
     */
    public synchronized Database getDatabase(Context context) {
        if(database == null) {
            database = new Database(context, this);
        }
        return database;
    }

    public int getUnique() {
        return unique;
    }

    public String getTitle() {
        return title;
    }

    public String getFilename() {
        return path;
    }

    public int getRevision() {
        return revision;
    }

    public Value getProperty(String s) {
        // Keys are matched in lowercase, so names that differ only in case find the same property,
        // and a missing key yields null.
        s = LowercaseStringCache.LowercaseOf(s);
        if (properties.containsKey(s)) {
            return properties.get(s);
        }
        return null;
    }

    public Value getParentUUID() {
        return null;
    }

    public int getActiveChildSessions(String parentUUID) {
        int count;
        // The cursor is opened only to count its rows and is closed before the count is returned.
        Cursor cursor = getDatabase(Application.instance().getBaseContext()).getSubProjectList(Database.SessionStatus.ACTIVE, parentUUID);
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Unlike getActiveChildSessions, this returns the cursor open, so the caller must close it.
     */
    public Cursor getActiveChildSessionsCursor(String parentUUID){
        return getDatabase(Application.instance().getBaseContext()).getSubProjectList(Database.SessionStatus.ACTIVE, parentUUID);
    }

    public ArrayList findPointsByType(String type) {
        return null;
    }

    public ProjectNoLoad(Context context, String path) throws Exception {
        super();

        LoadProjectFromPPC(context, path);
    }

    public ProjectNoLoad(Context context, MFCInputStream stream) throws Exception {
        super();

        LoadProjectFromPPC(context, stream);
    }

    public void updateChildProjects(String sguid, HashMap<String, String> guidNewGuidLookup){ }

    public ArrayList<String> getSessionListPointNames() {
        ArrayList<String> listPointNames = new ArrayList<>();
        // Commas and semicolons both act as separators, and trimming plus the length check drop
        // blanks, so "A, B;;C" gives A, B and C.
        String[] points = sessionName.replace(",",";").split(";");
        for (String point : points) {
            point = point.trim();
            if (point.length() > 0) {
                listPointNames.add(point);
            }
        }
        return listPointNames;
    }
}
