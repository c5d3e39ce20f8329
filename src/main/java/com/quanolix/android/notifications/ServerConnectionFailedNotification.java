/*
 * Notification with no extra fields; observers register for it with LocalNotifications using NAME.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class ServerConnectionFailedNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "ServerConnectionFailedNotification";

	public ServerConnectionFailedNotification() {
		super(NAME);
	}
}
