/*
 * Notification under a fixed name that carries an update's title, its message text and whether the
 * update is required, all as public fields filled by the constructor.
 */
package com.quanolix.android.notifications;

import com.quanolix.android.LocalNotifications;

public class VersionUpdateNotification extends
		LocalNotifications.Notification {
	public String title;
	public String message;

	public static final String NAME = "VersionUpdateNotification";
	
	public VersionUpdateNotification(final String title, final String message, final boolean isRequired){
		super(NAME);
		this.title = title;
		this.message = message;
		this.isRequired = isRequired;
	}

	public boolean isRequired;
}
