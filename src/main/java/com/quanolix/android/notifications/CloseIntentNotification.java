/*
 * Payload-free notification; CloseIntentObserverActivity subscribes to its NAME and finishes when
 * one is posted.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class CloseIntentNotification extends LocalNotifications.Notification {
	public static final String NAME = "CloseIntentNotification";

	public CloseIntentNotification() {
		super(NAME);
	}
}
