/*
 * Name-only notification: it adds no fields, so receivers learn nothing beyond the fact that it
 * was posted.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class FingerprintHandlerCancelNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "FingerprintHandlerCancelNotification";

	public FingerprintHandlerCancelNotification() {
		super(NAME);
	}
}
