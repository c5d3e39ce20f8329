/*
 * Tests the settings screen's password lock and the PIN and fingerprint set-up screens it starts,
 * each run as a Robolectric activity. Preferences set before the screen is built decide whether
 * the password prompt appears. Child screens are started for a result, built from the recorded
 * intent, driven by view clicks, and their result code and data are fed back to the settings
 * screen with receiveResult, which is what updates the PIN button's text and the fingerprint
 * toggle. A fingerprint reader is installed only inside try blocks and removed in finally, so it
 * cannot leak into other tests.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garlaria.client.InactivityLock.PinLockActivity;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The settings screen's lock, and the PIN and fingerprint set-up it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private final Application app = Application.instance();

	@Test
	public void lockedSettingsOpenOnlyWithThePassword() throws Exception {
		// Locking is on, with password pw, before the screen is built, so the prompt comes up
		// during setup.
		app.getSharedPreferences().edit().putBoolean(Settings.SETTINGS_LOCKED, true).putString(Settings.PASSWORD, "pw").commit();

		SettingsActivity refused = settings();
		// The form stays invisible until the password has been accepted.
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.settingsForm).getVisibility());
		answerPassword("guess");
		refused.onWindowFocusChanged(true);    // the user dismissed the wrong-password alert
		assertTrue(refused.isFinishing());

		// A second, separate screen instance is used for the correct password, because the first
		// one is already finishing.
		SettingsActivity unlocked = settings();
		answerPassword("pw");
		assertEquals(View.VISIBLE, unlocked.findViewById(R.id.settingsForm).getVisibility());
		assertFalse(unlocked.isFinishing());
	}

	@Test
	public void pinIsCreatedAndConfirmedThroughThePinLockScreen() {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settingsPin).performClick();
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Settings.INTENT_REQUEST_FOR_PIN_LOCK_ACTIVITY, request.requestCode);
		assertEquals(PinLockActivity.ViewMode.CreateSecurityPIN.ordinal(), request.intent.getIntExtra("ViewMode", -1));

		PinLockActivity pin = Robolectric.buildActivity(PinLockActivity.class, request.intent).setup().get();
		// Eight digit taps: the PIN 1357 is entered once to create it and again to confirm it.
		// Each digit view is found by its resource name, for example passcode1.
		for (char digit : "13571357".toCharArray())
			pin.findViewById(pin.getResources().getIdentifier("passcode" + digit, "id", pin.getPackageName())).performClick();
		assertTrue(pin.isFinishing());
		// Only the four-digit PIN is saved, not the eight taps.
		assertEquals("1357", app.getSharedPreferences().getString(Settings.SECURITY_PIN, null));

		// The settings screen only changes the button to the reset title once the PIN screen's
		// result is delivered to it.
		shadowOf(settings).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		assertEquals(Language.get("Pin.Reset.Title"), ((Button) settings.findViewById(R.id.settingsPin)).getText().toString());
	}

	@Test
	public void fingerprintIsSetUpWhenTheDeviceIsReady() {
		SettingsActivity settings = settings();
		CompoundButton fingerprint = (CompoundButton) settings.findViewById(R.id.settingsFingerprint);
		fingerprint.performClick();
		Intent setup = shadowOf(settings).getNextStartedActivity();
		assertEquals(SetupFingerprintSecurityActivity.class.getName(), setup.getComponent().getClassName());
		// With no reader installed, the set-up screen shows its fingerprint section instead of
		// starting the sensor screen.
		SetupFingerprintSecurityActivity missing = Robolectric.buildActivity(SetupFingerprintSecurityActivity.class, setup).setup().get();
		assertEquals(View.VISIBLE, missing.findViewById(R.id.sectionFingerprint).getVisibility());

		ShadowFingerprintManager reader = FingerprintDevice.install(app);
		try {
			fingerprint.performClick();
			ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
			FingerprintActivity sensor = Robolectric.buildActivity(FingerprintActivity.class, request.intent).setup().get();
			sensor.onBackPressed();                                            // back cancels the request
			// After a cancel no authentication is pending, so the shadow reader refuses to report
			// success by throwing.
			assertThrows(IllegalStateException.class, reader::authenticationSucceeds);
			shadowOf(settings).receiveResult(request.intent, shadowOf(sensor).getResultCode(), shadowOf(sensor).getResultIntent());
			// A cancelled result leaves the toggle off.
			assertFalse(fingerprint.isChecked());

			// The second attempt repeats the request, this time answered by a successful read.
			fingerprint.performClick();
			request = shadowOf(settings).getNextStartedActivityForResult();
			sensor = Robolectric.buildActivity(FingerprintActivity.class, request.intent).setup().get();
			reader.authenticationSucceeds();
			assertTrue(sensor.isFinishing());
			shadowOf(settings).receiveResult(request.intent, shadowOf(sensor).getResultCode(), shadowOf(sensor).getResultIntent());
		} finally {
			FingerprintDevice.remove();
		}
		// The checks come after the finally block, so the reader is already removed when the
		// toggle and the stored preference are read.
		assertTrue(fingerprint.isChecked());
		assertTrue(app.isFingerprintEnabledByUser());
	}

	@Test
	public void aFingerprintScreenRecreatedOnRotationLeavesTheOldOneOutOfTheAnswer() {
		ShadowFingerprintManager reader = FingerprintDevice.install(app);
		try {
			ActivityController<FingerprintActivity> sensor = Robolectric.buildActivity(FingerprintActivity.class).setup();
			FingerprintActivity beforeRotation = sensor.get();
			// recreate replaces the activity as a rotation would. The old instance is kept so the
			// test can show it did not receive the success.
			sensor.recreate();
			reader.authenticationSucceeds();
			assertTrue(sensor.get().isFinishing());
			assertFalse(beforeRotation.isFinishing());
		} finally {
			FingerprintDevice.remove();
		}
	}

	private SettingsActivity settings() {
		// Builds a fresh settings screen through its full lifecycle each time it is called.
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
	}

	private static void answerPassword(String password) throws InterruptedException {
		// The password field is located by view id 5 inside the prompt, and after the positive
		// button Start.idle() is called.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) prompt.findViewById(5)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}
}
