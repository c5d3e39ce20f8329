/*
 * Builds the branded registration and About activities with Robolectric and checks what their web
 * views load and do. Registration hands configuration links to its WebViewClient. The link's
 * parameters become shared preferences under the keys hostname, port, password, unit_id and
 * encryption, but only while the registration page itself is loaded. Confirming the dialog that
 * follows ends the screen.
 */
package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The branded web screens: registration (settings from a link of the registration page) and About.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedScreensTest {
	private final Application app = Application.instance();
	/**
	 * A configuration link in the app's scheme whose parameter names differ from the preference
	 * keys they set; encryption=0 is stored as false.
	 */
	private static final String LINK = "mda://configure?server_address=10.0.2.2&server_port=2101&server_password=pw&unit_id=Unit7&encryption=0";

	@Test
	public void registrationPageLinkWritesTheSettings() throws Exception {
		BrandedRegistrationActivity registration = Robolectric.buildActivity(BrandedRegistrationActivity.class).setup().get();
		WebView web = (WebView) registration.findViewById(R.id.brandedRegistrationWebView);
		assertEquals("http://localhost:2080/register", web.getUrl());
		// The client is taken once, and the two link checks below both go through it, with the web
		// view's current URL deciding whether the settings are written.
		WebViewClient client = shadowOf(web).getWebViewClient();
		SharedPreferences prefs = app.getSharedPreferences();

		// A link on another site is swallowed but changes nothing.
		web.loadUrl("http://elsewhere.example.org/");
		assertTrue(client.shouldOverrideUrlLoading(web, LINK));
		assertFalse(prefs.contains("unit_id"));

		web.loadUrl(Branding.getFullRegistrationURL());
		assertTrue(client.shouldOverrideUrlLoading(web, LINK));
		assertEquals("10.0.2.2", prefs.getString("hostname", ""));
		// Each get call's default differs from the expected value, so an assertion fails if its
		// key was never written.
		assertEquals(2101, prefs.getInt("port", 2001));
		assertEquals("pw", prefs.getString("password", ""));
		assertEquals("Unit7", prefs.getString("unit_id", ""));
		assertFalse(prefs.getBoolean("encryption", true));

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Start.idle lets the dialog's queued work finish before the activity is checked for
		// finishing.
		Start.idle();
		assertTrue(registration.isFinishing());
	}

	@Test
	public void manualSettingsOpenTheSettingsScreen() {
		BrandedRegistrationActivity registration = Robolectric.buildActivity(BrandedRegistrationActivity.class).setup().get();
		// The manual settings button both starts SettingsActivity and finishes the registration
		// screen.
		registration.findViewById(R.id.brandedRegistrationManualSettingsButton).performClick();
		assertTrue(registration.isFinishing());
		Intent next = shadowOf(registration).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aboutLoadsTheBrandedAboutPage() {
		BrandedAboutActivity about = Robolectric.buildActivity(BrandedAboutActivity.class).setup().get();
		assertEquals(app.getString(R.string.productionWebDomain) + app.getString(R.string.brandedAboutURL),
				((WebView) about.findViewById(R.id.brandedAboutWebView)).getUrl());
	}
}
