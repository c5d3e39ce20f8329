/*
 * Notification posted under a single name shared by all projects, unlike the per-project variant;
 * the source project rides along in the public field.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;
import com.quanolix.android.project.IProject;

public class SendSessionsCompletedNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "SendSessionsCompletedNotification";

	public SendSessionsCompletedNotification(IProject sourceProject) {
		super(NAME);
		project = sourceProject;
	}

	public IProject project;
}
