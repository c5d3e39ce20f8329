/*
 * Activity base class that closes itself when a CloseIntentNotification is posted. onCreate
 * subscribes the observer by the notification's NAME. When the observer fires, it unsubscribes
 * itself first and then calls finish. onDestroy removes it again, so a destroyed activity is not
 * left registered even if the notification never arrived.
 */
package com.quanolix.android.notifications;

import android.os.Bundle;

import com.quanolix.android.LocalNotifications;
import com.quanolix.android.TrackedActivity;

import java.util.Observable;
import java.util.Observer;

public class CloseIntentObserverActivity extends TrackedActivity {
	private Observer closeIntentObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			LocalNotifications.removeObserver(CloseIntentNotification.NAME,
					closeIntentObserver);
			CloseIntentNotification notification = (CloseIntentNotification) data;
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalNotifications.addObserver(CloseIntentNotification.NAME,
				closeIntentObserver);
	}

	@Override
	protected void onDestroy() {
		LocalNotifications.removeObserver(CloseIntentNotification.NAME,
				closeIntentObserver);
		super.onDestroy();
	}
}
