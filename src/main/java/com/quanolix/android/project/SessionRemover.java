/*
 * Removes sessions from a project, then cascades the removal to their child sessions in every
 * sub-project referenced by one-to-many points, recursing through nested sub-projects. Sessions
 * whose status is already DELETED are erased from the database, and sessions in any other status
 * are only marked DELETED. Parents are named by row id for the project's own database and by GUID
 * for finding children. Either list, when passed as null, is filled from the same
 * status-and-search query.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.database.Cursor;

import com.garlaria.client.OneToManyPoint;
import com.quanolix.android.Database;
import com.quanolix.android.Debug;
import com.quanolix.android.ProjectListActivity;
import com.quanolix.android.SessionSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class SessionRemover {
    /**
     * Passing null for osessionIds or sessionGUIDs selects every session with the given status
     * whose search fields match SessionSearchStr.
     */
    public static void Remove(Project project, Context context, Database.SessionStatus status, Iterable<Long> osessionIds, Collection<UUID> sessionGUIDs, String SessionSearchStr) {
        Database database = project.getDatabase(context);
        Iterable<Long> sessionIds;
        if (osessionIds == null){
            Cursor sesscursor = project.getDatabase(context).enumerateBySessionStatusWithSearchString(status, SessionSearchStr);
            ArrayList<Long> ids = new ArrayList<Long>();
            while (sesscursor.moveToNext()) {
                // Column 0 of this query holds the session row id.
                ids.add(sesscursor.getLong(0));
            }
            sesscursor.close();
            sessionIds = ids;
        } else {
            sessionIds = osessionIds;
        }
        Collection<UUID> parentids;
        if (sessionGUIDs == null){
            parentids = new ArrayList<UUID>();
            String[] sessionIdentifiers = project.getVisibleSessionListIdentifiers();
            Cursor sesscursor = project.getDatabase(context).enumerateBySessionStatusWithSearchString(status, SessionSearchStr);
            while (sesscursor.moveToNext()) {
                // A fresh summary per row, built from the visible identifiers, supplies the GUID
                // string that child sessions store as their parent id.
                SessionSummary sessionSummary = new SessionSummary(sessionIdentifiers);
                sessionSummary.loadFromCursor(sesscursor);
                parentids.add(UUID.fromString(sessionSummary.getGUID()));
            }
        }else {
            parentids = sessionGUIDs;
        }
        if (status == Database.SessionStatus.DELETED) {
            database.delete(sessionIds);
            // Children are looked up with the original status, so they are still found after their
            // parents have been changed above.
            ChildSessionDeleter(project, context, status, parentids, true);
        }else{
            database.markSessionsWithStatus(sessionIds, Database.SessionStatus.DELETED);
            ChildSessionDeleter(project, context, status, parentids, false);
        }
    }

    /**
     * For each sub-project, collects the children of every parent GUID, applies the same
     * delete-or-mark action, and recurses with those children as the new parents. A failure in one
     * sub-project is printed and the loop continues with the next one. Any failure at this level
     * skips the list refresh at the end.
     */
    private static void ChildSessionDeleter(Project project, Context context, Database.SessionStatus status, Collection<UUID> parentids, boolean delete){
        Collection<UUID> ids;
        boolean onProjectListActivity = false;
        boolean error= false;

        ArrayList<String> subProjectPaths;
        subProjectPaths = new ArrayList<String>();

        for(Page page : project.pages) {
            for (Point point : page.points) {
                if (point instanceof OneToManyPoint) {
                    subProjectPaths.add(((OneToManyPoint) point).getSubProjectPath());
                }
            }
        }

        for (String subProjectPath : subProjectPaths) {
            // find each child project and its child sessions
            try {
                Project p = new Project(context, subProjectPath);
                Database pdb = p.getDatabase(context);
                // Keyed by row id, so a child returned under two parents is changed only once.
                // Column 0 is the child's row id and column 1 its GUID.
                HashMap<Long,UUID> sessionsIdtoGuids = new HashMap<Long,UUID>();
                ids = new ArrayList<UUID>();
                for (UUID parentid : parentids) {
                    Cursor childCursor = p.getChildSessionsCursor(String.valueOf(parentid), status);
                    while (childCursor.moveToNext()) {
                        UUID childUUID = UUID.fromString(childCursor.getString(1));
                        sessionsIdtoGuids.put(childCursor.getLong(0), childUUID);
                        ids.add(childUUID);
                    }
                    childCursor.close();
                }

                if (delete) {
                    pdb.delete(sessionsIdtoGuids.keySet());
                } else{
                    pdb.markSessionsWithStatus(sessionsIdtoGuids.keySet(), Database.SessionStatus.DELETED);
                }
                pdb.close();

                // Recursion stops at projects without one-to-many points, so the cascade depth
                // follows the project nesting.
                if (p.hasOneToManyPoint())
                    ChildSessionDeleter(p, context, status, ids, delete);
            } catch (Exception e) {
                e.printStackTrace();
                error=true;
            }
        }
        // Only a ProjectListActivity context is refreshed, and every recursive level reaches this
        // check too.
        if(!error && context instanceof ProjectListActivity){onProjectListActivity=true;}
        if(onProjectListActivity) {
            try {
                ((ProjectListActivity) context).refreshProjectListActivity();
            } catch (Exception ex) {
                Debug.log("SessionRemover::ChildSessionDeleter failed: " + ex.getLocalizedMessage());
            }
        }
    }
}
