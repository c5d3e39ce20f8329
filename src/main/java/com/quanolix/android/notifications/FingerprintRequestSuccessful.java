/*
 * Notification with no payload whose NAME is the lookup key for observers in LocalNotifications.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class FingerprintRequestSuccessful extends LocalNotifications.Notification {
	public static final String NAME = "FingerprintRequestSuccessful";

	public FingerprintRequestSuccessful() {
		super(NAME);
	}
}
