/*
 * Drives PinLockActivity by clicking its digit buttons. The first test checks that the four
 * circles fill one per digit and that a wrong fourth digit empties them all without closing the
 * screen. It then checks that the stored PIN closes the screen with RESULT_OK and
 * CloseLockedScreen, and clears the locked flag. The second test opens the screen in reset mode
 * and checks that a force-close notification finishes it while the stored PIN stays unchanged.
 */
package com.garlaria.client.InactivityLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garlaria.client.R;
import com.quanolix.android.Application;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.notifications.ApplicationForceCloseLockScreenNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PinLockActivityTest {

	/**
	 * Set by each test before type or assertCircles reads it.
	 */
	private PinLockActivity lock;

	@Test
	public void typedPinFillsCirclesAndOnlyTheStoredPinUnlocks() {
		Application app = Application.instance();
		// Locked as Application.displayLockView leaves it.
		app.getSharedPreferences().edit().putString("security_pin", "2580").putBoolean("is_app_locked", true).apply();
		Intent intent = new Intent().setClass(app, PinLockActivity.class)
				.putExtra("ViewMode", PinLockActivity.ViewMode.UnlockApp.ordinal());
		lock = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();

		type("258");
		assertCircles(true, true, true, false);
		// This makes 2581, which differs from the stored PIN, so the entry is dropped and every
		// circle empties.
		type("1");
		assertCircles(false, false, false, false);
		assertFalse(lock.isFinishing());

		type("2580");
		assertTrue(lock.isFinishing());
		ShadowActivity shadow = shadowOf(lock);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(PinLockActivity.ResultMode.CloseLockedScreen.ordinal(),
				shadow.getResultIntent().getIntExtra("ResultMode", -1));
		// Unlocked, the next start does not lock again.
		assertFalse(app.getSharedPreferences().getBoolean("is_app_locked", true));
	}

	@Test
	public void forcedCloseWhileResettingKeepsTheStoredPin() {
		Application app = Application.instance();
		app.getSharedPreferences().edit().putString("security_pin", "2580").apply();
		Intent intent = new Intent().setClass(app, PinLockActivity.class)
				.putExtra("ViewMode", PinLockActivity.ViewMode.ResetSecurityPIN.ordinal());
		lock = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();

		// Settings from a configure link post this when they change the PIN.
		LocalNotifications.postNotification(new ApplicationForceCloseLockScreenNotification());
		assertTrue(lock.isFinishing());
		assertEquals("2580", app.getSharedPreferences().getString("security_pin", null));
	}

	private void type(String digits) {
		// Each button is found by resource name, passcode plus the digit (for example passcode5),
		// so every typed digit needs a view with that id in the activity's package.
		for (char digit : digits.toCharArray())
			lock.findViewById(lock.getResources().getIdentifier("passcode" + digit, "id", lock.getPackageName())).performClick();
	}

	/**
	 * Takes four flags, matched in order to circle1 to circle4; passing fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void assertCircles(boolean... filled) {
		int[] ids = { R.id.circle1, R.id.circle2, R.id.circle3, R.id.circle4 };
		for (int i = 0; i < ids.length; i++)
			assertEquals("circle" + (i + 1), filled[i], lock.findViewById(ids[i]).isActivated());
	}
}
