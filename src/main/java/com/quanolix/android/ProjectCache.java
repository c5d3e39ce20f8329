/*
 * Keeps at most one loaded Project in a static slot shared by the whole process, plus a
 * per-filename record of each loaded project's alertSound flag. Every method synchronizes on the
 * class. load returns the cached project when its path matches and otherwise replaces it;
 * loadNoReplace can open a different project without evicting the cached one.
 */
package com.quanolix.android;

import android.content.Context;

import com.garlaria.client.ContentLicensing;
import com.quanolix.android.project.Project;

import java.util.HashMap;

public abstract class ProjectCache {

    /**
     * Passed as unique to skip the unique-id check in loadNoReplace.
     */
    public static final int UNIQUE_ID_NOT_PROVIDED = -1;

    private static Project cached;
    /**
     * Keyed by lower-cased filename; clear() leaves it intact, so getAlertSound still answers for
     * projects no longer cached.
     */
    private static HashMap<String, Boolean> alertSound;

    static {
        alertSound = new HashMap<String, Boolean>();
    }

    public static synchronized Project load(Context context, String projectFilename) throws Exception {
        // The two-argument form passes the negation of Project.ENSURE_CONTENT_IS_LICENSED as the
        // flag.
        return load(context, projectFilename, !Project.ENSURE_CONTENT_IS_LICENSED);
    }

    public static synchronized Project load(Context context, String projectFilename, Boolean flag) throws Exception {
        boolean alreadyHave = cached != null;

        // A cached project validated before its license was required is dropped and reloaded
        if (alreadyHave) {
            if (ContentLicensing.isLicenseRequiredForProject(cached)) {
                if (ContentLicensing.projectWasValidatedBeforeLicense(cached)) {
                    clear();
                    alreadyHave = false;
                }
            }
        }

        if (alreadyHave) {
            // Same path: the cached project is reused. Different path: it is dropped before the
            // new one is built.
            if (cached.path.equals(projectFilename))
                return cached;
            clear();
        }

        // cached is always null when this line is reached, so if the constructor throws, the cache
        // stays empty and the exception goes to the caller.
        cached = new Project(context, projectFilename, flag);
        alertSound.put(projectFilename.toLowerCase(), cached.alertSound);
        return cached;
    }

    public static synchronized Project get() {
        return cached;
    }

    public static synchronized void clear() {
        cached = null;
    }

    public static synchronized void set(Project project) {
        cached = project;
    }

    /**
     * Returns null instead of throwing in three cases: a unique mismatch with the cached project
     * of the same path, a failed load, or a freshly loaded project with the wrong unique, which is
     * closed first. A project loaded here becomes the cached one only when the slot is empty.
     */
    public static synchronized Project loadNoReplace(Context context, String projectFilename, int unique) {
        if ((cached != null) && cached.path.equals(projectFilename)) {
            if (unique == UNIQUE_ID_NOT_PROVIDED || cached.getUnique() == unique) {
                return cached;
            } else {
                return null;
            }
        }
        Project project;
        try {
            project = new Project(context, projectFilename);
        }
        catch (Exception e) {
            return null;
        }
        if (unique != UNIQUE_ID_NOT_PROVIDED) {
            if (project.getUnique() != unique) {
                project.close();
                return null;
            }
        }
        if (cached == null) {
            cached = project;
        }
        alertSound.put(projectFilename.toLowerCase(), project.alertSound);
        return project;
    }

    /**
     * Defaults to true for a filename never loaded. Matching ignores case, so "A.prj" and "a.prj"
     * share one entry.
     */
    public static synchronized boolean getAlertSound (String fileName) {
        Boolean boolValue = alertSound.get(fileName.toLowerCase());
        if (boolValue != null) {
            return boolValue.booleanValue();
        }
        return true;
    }

}
