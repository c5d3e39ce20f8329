/*
 * Shows a fingerprint prompt screen and returns the outcome to its caller as an activity result.
 * onCreate titles the screen from the RequestMessage extra and subscribes to the success,
 * cancelled and unsupported notifications. Only then does it ask Application to start the
 * fingerprint request, so the observers are in place before any reply arrives. A success
 * notification finishes with Success, and cancelled or unsupported ones finish with Failed. The
 * cancel button and back key also post a cancel notification before finishing with Failed.
 */
package com.quanolix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanolix.android.notifications.FingerprintHandlerCancelNotification;

import java.util.Observable;
import java.util.Observer;

import net.garronor.iomobile.mda.R;

public class FingerprintActivity extends TrackedActivity {

	/**
	 * Both observers are fields so the same instances can be removed in finish and onDestroy.
	 */
	private final Observer observerFingerprintSuccess = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			finishWithSuccess();
		}
	};
	private final Observer observerFingerprintFail = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			finishWithFailure();
		}
	};

	public enum FingerprintViewMode {
		Enable,
		Disable,
		Confirm
	}
	/**
	 * Sent back by ordinal, so Success is 0 and Failed is 1; reordering the constants changes what
	 * callers receive.
	 */
	public enum FingerprintResult {
		Success,
		Failed
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setupTracking(this.getClass().getSimpleName());

		setContentView(R.layout.fingerprint_activity);

		Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

		// Stays empty when the activity is started with no extras.
		String requestMessage = "";
		if(this.getIntent().getExtras() != null) {
			requestMessage = this.getIntent().getExtras().getString("RequestMessage");
		}

		((TextView)findViewById(R.id.textViewTitle)).setText(requestMessage);

		Button btnCancel = (Button)findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithCancel();
			}
		});

		LocalNotifications.addObserver("FingerprintRequestSuccessful", observerFingerprintSuccess);
		LocalNotifications.addObserver("FingerprintRequestCancelled", observerFingerprintFail);
		LocalNotifications.addObserver("FingerprintRequestUnsupported", observerFingerprintFail);

		Application.instance().requestFingerprint();
	}

	private void finishWithSuccess() {
		Debug.log("finishWithSuccess");

		Intent returnIntent = new Intent();
		returnIntent.putExtra("FingerprintResult", FingerprintResult.Success.ordinal());
		// RESULT_OK is used for every outcome, so callers must read the FingerprintResult extra to
		// tell success from failure.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	private void finishWithFailure() {
		Debug.log("finishWithFailure");

		Intent returnIntent = new Intent();
		returnIntent.putExtra("FingerprintResult", FingerprintResult.Failed.ordinal());
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	/**
	 * Unlike finishWithFailure, this first posts FingerprintHandlerCancelNotification, whose class
	 * name matches the notification name FingerprintHandler observes to cancel its signal.
	 */
	private void finishWithCancel() {
		Debug.log("finishWithCancel");

		LocalNotifications.postNotification(new FingerprintHandlerCancelNotification());

		Intent returnIntent = new Intent();
		returnIntent.putExtra("FingerprintResult",FingerprintResult.Failed.ordinal());
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	/**
	 * Back reports a cancel, the same as the cancel button.
	 */
	@Override
	public void onBackPressed() {
		finishWithCancel();
	}

	/**
	 * The system may destroy the screen without finish(), e.g. on rotation, so the observers are
	 * removed here too.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalNotifications.removeObserver(observerFingerprintSuccess);
		LocalNotifications.removeObserver(observerFingerprintFail);
	}

	/**
	 * Every exit through finish() removes all three observers at once.
	 */
	@Override
	public void finish() {
		super.finish();

		LocalNotifications.removeObserver("FingerprintRequestSuccessful", observerFingerprintSuccess);
		LocalNotifications.removeObserver("FingerprintRequestCancelled", observerFingerprintFail);
		LocalNotifications.removeObserver("FingerprintRequestUnsupported", observerFingerprintFail);
	}
}
