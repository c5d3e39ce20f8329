/*
 * Payload-free notification; NAME is the string the base class receives and observers subscribe
 * to.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class ServerHandshakeSuccessfulNotification extends
		LocalNotifications.Notification {
	public static final String NAME = "ServerHandshakeSuccessfulNotification";

	public ServerHandshakeSuccessfulNotification() {
		super(NAME);
	}
}
