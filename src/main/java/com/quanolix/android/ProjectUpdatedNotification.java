/*
 * Notification under NAME that records which project file changed and its unique id, and on
 * request lazily opens a ProjectNoLoad for that file.
 */
package com.quanolix.android;

import android.content.Context;

import com.quanolix.android.project.IProject;
import com.quanolix.android.project.ProjectNoLoad;

public class ProjectUpdatedNotification extends LocalNotifications.Notification {
    public final static String NAME = "ProjectUpdatedNotification";

    String projectFilename;
    IProject project;
    int unique;
    public Context context;

    public ProjectUpdatedNotification(String projectFilename, int unique, Context context) {
        super(NAME);
        this.projectFilename = projectFilename;
        this.unique = unique;
        this.context = context;
    }

    public String getProjectFilename() {
        return projectFilename;
    }

    public int getProjectUnique() {
        return unique;
    }

    /**
     * Built on the first call and reused after that. If construction throws, the stack trace is
     * printed, null is returned, and the next call tries again.
     */
    public IProject getProjectNoLoad() {
        if (project == null) {
            try {
                project = new ProjectNoLoad(context, projectFilename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return project;
    }
}
