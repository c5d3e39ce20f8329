/*
 * Covers the inactivity lock and fingerprint unlocking. The first test stores a PIN and a
 * one-minute timeout and makes a branded screen the top of the app's task. It restarts the
 * inactivity timer and moves Robolectric's clock past the minute. The handler's thread must then
 * start PinLockActivity in UnlockApp mode over that screen and mark the app locked. Since that
 * thread runs on its own, the test polls with short sleeps instead of idling a looper. The second
 * test confirms a finger, then checks that the lock screen shows its fingerprint button, ignores a
 * failed read and closes on a good one.
 */
package com.garlaria.client.InactivityLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;

import com.garlaria.client.R;
import com.quanolix.android.Application;
import com.quanolix.android.BrandedAboutActivity;
import com.quanolix.android.FingerprintActivity;
import com.quanolix.android.FingerprintDevice;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the handler's thread reads the time from Robolectric's clock.
@Config(instrumentedPackages = "com.garlaria.client.InactivityLock")
public class InactivityLockTest {

	@Test
	public void lockShowsOverTheCurrentScreenOnceTheInactivityMinutesPass() throws Exception {
		Application app = Application.instance();
		app.getSharedPreferences().edit().putString("security_pin", "2580").putInt("inactivity_minutes", 1).apply();
		Activity screen = Robolectric.buildActivity(BrandedAboutActivity.class).setup().get();
		// Android reports that screen on top of the app's task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen.getComponentName();
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

		app.resetInactivityHandler();
		// The pause gives the handler's thread time to run. With the clock not yet advanced, no
		// lock may have started, which shows the lock waits for the clock and not for wall time.
		Thread.sleep(1500);
		assertNull(shadowOf(screen).getNextStartedActivity());
		// 61 s is just past the one-minute timeout stored above.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		Intent lock = null;
		// Polls at most 50 times, 100 ms apart, about 5 s in all. If nothing started, lock stays
		// null and the next line throws.
		for (int i = 0; i < 50 && lock == null; i++) {
			Thread.sleep(100);
			lock = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(PinLockActivity.ViewMode.UnlockApp.ordinal(), lock.getIntExtra("ViewMode", -1));
		// The handler's thread saves the locked state just after it starts the lock screen.
		for (int i = 0; i < 50 && !app.getSharedPreferences().getBoolean("is_app_locked", false); i++)
			Thread.sleep(100);
		assertTrue(app.getSharedPreferences().getBoolean("is_app_locked", false));
	}

	@Test
	public void enrolledFingerprintUnlocksTheLockScreen() {
		Application app = Application.instance();
		app.getSharedPreferences().edit().putString("security_pin", "2580").putBoolean("touch_id_enabled", true).apply();
		// The finally block calls remove even when an assertion fails.
		ShadowFingerprintManager sensor = FingerprintDevice.install(app);
		try {
			// Settings confirm the finger before switching fingerprint unlock on.
			FingerprintActivity confirm = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
			sensor.authenticationSucceeds();
			assertEquals(FingerprintActivity.FingerprintResult.Success.ordinal(),
					shadowOf(confirm).getResultIntent().getIntExtra("FingerprintResult", -1));

			Intent intent = new Intent(app, PinLockActivity.class).putExtra("ViewMode", PinLockActivity.ViewMode.UnlockApp.ordinal());
			PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();
			assertEquals(View.VISIBLE, lock.findViewById(R.id.passcodeFingerprint).getVisibility());
			sensor.authenticationFails();
			assertFalse(lock.isFinishing());
			sensor.authenticationSucceeds();
			assertTrue(lock.isFinishing());
			assertEquals(PinLockActivity.ResultMode.CloseLockedScreen.ordinal(),
					shadowOf(lock).getResultIntent().getIntExtra("ResultMode", -1));
		} finally {
			FingerprintDevice.remove();
		}
	}
}
