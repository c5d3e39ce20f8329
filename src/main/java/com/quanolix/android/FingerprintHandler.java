/*
 * Receives fingerprint authentication callbacks and turns them into local notifications: success
 * posts FingerprintRequestSuccessful, while errors, help messages and failed attempts all post
 * FingerprintHandlerRequestFailed. startAuth registers an observer for
 * FingerprintHandlerCancelNotification and creates a fresh cancellation signal. If USE_FINGERPRINT
 * is granted, it then starts authentication with that signal. The cancel observer and cancel()
 * both act on the signal from the latest startAuth, so startAuth must run first.
 */
package com.quanolix.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.quanolix.android.notifications.FingerprintHandlerRequestFailed;
import com.quanolix.android.notifications.FingerprintRequestSuccessful;

import java.util.Observable;
import java.util.Observer;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

	/**
	 * Replaced on each startAuth and null until the first one, so cancel() before then throws.
	 */
	private CancellationSignal cancellationSignal;
	private Context appContext;

	public FingerprintHandler(Context context) {
		appContext = context;
	}

	private final Observer observerCancelled = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			cancellationSignal.cancel();
		}
	};

	public void startAuth(FingerprintManager manager,
						  FingerprintManager.CryptoObject cryptoObject) {

		// Registered before the permission check, so it is in place even when authentication is
		// not started.
		LocalNotifications.addObserver("FingerprintHandlerCancelNotification", observerCancelled);
		cancellationSignal = new CancellationSignal();

		// Without the permission nothing is started and no notification is posted, so listeners
		// get no reply.
		if (appContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	public void cancel() {
		cancellationSignal.cancel();
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		Debug.log("Authentication error\n" + errString);
		LocalNotifications.postNotification(new FingerprintHandlerRequestFailed());
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		Debug.log("Authentication help\n" + helpString);
		// Help hints, like a single failed attempt below, are posted as the same failure
		// notification as errors.
		LocalNotifications.postNotification(new FingerprintHandlerRequestFailed());
	}

	@Override
	public void onAuthenticationFailed() {
		Debug.log("Authentication failed.");
		LocalNotifications.postNotification(new FingerprintHandlerRequestFailed());
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		Debug.log("Authentication succeeded.");
		LocalNotifications.postNotification(new FingerprintRequestSuccessful());
	}
}
