/*
 * Data-free notification; the constructor simply hands NAME to LocalNotifications.Notification,
 * whose observers match on it.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class FingerprintRequestCancelled extends LocalNotifications.Notification {
	public static final String NAME = "FingerprintRequestCancelled";

	public FingerprintRequestCancelled() {
		super(NAME);
	}
}
