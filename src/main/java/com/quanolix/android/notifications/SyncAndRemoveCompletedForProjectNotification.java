/*
 * Completion notification scoped to one project: its name is a fixed prefix followed by the
 * project's file name. The static helper builds that name, and observers must use the same helper
 * to subscribe. The project is kept in a public field.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;
import com.quanolix.android.project.IProject;

public class SyncAndRemoveCompletedForProjectNotification extends
		LocalNotifications.Notification {
	private static final String NOTIFICATION_NAME_PREFIX = "SyncAndRemoveCompletedForProjectNotification_";

	public SyncAndRemoveCompletedForProjectNotification(IProject sourceProject) {
		super(getNotificationNameForProject(sourceProject));
		project = sourceProject;
	}

	public IProject project;

	public static String getNotificationNameForProject(IProject sourceProject) {
		return String.format("%s%s", NOTIFICATION_NAME_PREFIX,
				sourceProject.getFilename());
	}
}
