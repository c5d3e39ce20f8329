/*
 * Notification without payload; listeners find it in LocalNotifications under the fixed NAME
 * string.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class DisplayLockScreenNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "DisplayLockScreenNotification";

	public DisplayLockScreenNotification() {
		super(NAME);
	}
}
