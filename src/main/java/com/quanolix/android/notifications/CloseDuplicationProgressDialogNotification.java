/*
 * Notification with no data of its own; its NAME string is both its identity and the subscription
 * key.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class CloseDuplicationProgressDialogNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "CloseDuplicationProgressDialogNotification";

	public CloseDuplicationProgressDialogNotification() {
		super(NAME);
	}
}
