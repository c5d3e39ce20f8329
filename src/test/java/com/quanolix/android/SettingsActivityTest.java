/*
 * Opens SettingsActivity with a plain explicit intent, fills in the connection fields and the
 * encryption switch, and taps save. The check reads the app's shared preferences with the keys,
 * types and defaults the server connection code uses. Each default differs from the value entered,
 * so each assertion passes only if the save wrote that key. Saving also finishes the activity.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen, opened the way Application.showSettingsActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void savesWhatServerConnectReads() {
		Intent intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		((EditText) settings.findViewById(R.id.settingsHostname)).setText("sync.example.org");
		((EditText) settings.findViewById(R.id.settingsPort)).setText("2101");
		((EditText) settings.findViewById(R.id.settingsPassword)).setText("secret");
		((EditText) settings.findViewById(R.id.settingsUnitId)).setText("Unit7");
		((CompoundButton) settings.findViewById(R.id.settingsEncryption)).setChecked(false);
		// The port text is stored as an int, so getInt reads 2101 rather than falling back to
		// 2001.
		settings.findViewById(R.id.settingsSave).performClick();

		// The keys, types and defaults Server.connect and connectToHost read.
		SharedPreferences prefs = Application.instance().getSharedPreferences();
		assertEquals("sync.example.org", prefs.getString("hostname", ""));
		assertEquals(2101, prefs.getInt("port", 2001));
		assertEquals("secret", prefs.getString("password", ""));
		assertEquals("Unit7", prefs.getString("unit_id", ""));
		// Encryption defaults to true when read, so false here shows that the unchecked switch was
		// saved.
		assertFalse(prefs.getBoolean("encryption", true));
		assertTrue(settings.isFinishing());
	}
}
