/*
 * Notification holding nothing but its NAME, passed to the base class as its identity.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class FingerprintHandlerRequestFailed extends
		LocalNotifications.Notification {
	public static final String NAME = "FingerprintHandlerRequestFailed";

	public FingerprintHandlerRequestFailed() {
		super(NAME);
	}
}
