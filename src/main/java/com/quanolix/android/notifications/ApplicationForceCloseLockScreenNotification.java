/*
 * Payload-free notification posted through LocalNotifications under the NAME constant, which
 * observers also use to subscribe.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class ApplicationForceCloseLockScreenNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "ApplicationForceCloseLockScreenNotification";

	public ApplicationForceCloseLockScreenNotification() {
		super(NAME);
	}
}
