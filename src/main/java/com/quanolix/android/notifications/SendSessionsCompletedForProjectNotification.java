/*
 * Per-project notification: getNotificationNameForProject appends the project's file name to a
 * fixed prefix. Observers that subscribe with the same helper hear only about that project, and
 * the project itself travels in the public project field.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;
import com.quanolix.android.project.IProject;

public class SendSessionsCompletedForProjectNotification extends
		LocalNotifications.Notification {
	private static final String NOTIFICATION_NAME_PREFIX = "SendSessionsCompletedForProject_";

	public SendSessionsCompletedForProjectNotification(IProject sourceProject) {
		super(getNotificationNameForProject(sourceProject));
		project = sourceProject;
	}

	public IProject project;

	public static String getNotificationNameForProject(IProject sourceProject) {
		return String.format("%s%s", NOTIFICATION_NAME_PREFIX,
				sourceProject.getFilename());
	}
}
