package com.quanolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garlaria.client.InactivityLock.PinLockActivity;

import net.garronor.iomobile.mda.R;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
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
		app.getSharedPreferences().edit().putBoolean(Settings.SETTINGS_LOCKED, true).putString(Settings.PASSWORD, "pw").commit();

		SettingsActivity refused = settings();
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.settingsForm).getVisibility());
		answerPassword("guess");
		refused.onWindowFocusChanged(true);    // the user dismissed the wrong-password alert
		assertTrue(refused.isFinishing());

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
		for (char digit : "13571357".toCharArray())
			pin.findViewById(pin.getResources().getIdentifier("passcode" + digit, "id", pin.getPackageName())).performClick();
		assertTrue(pin.isFinishing());
		assertEquals("1357", app.getSharedPreferences().getString(Settings.SECURITY_PIN, null));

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
		SetupFingerprintSecurityActivity missing = Robolectric.buildActivity(SetupFingerprintSecurityActivity.class, setup).setup().get();
		assertEquals(View.VISIBLE, missing.findViewById(R.id.sectionFingerprint).getVisibility());

		// A device with a sensor, an enrolled finger and a secure lock screen, whose key store keeps the key.
		ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
		reader.setIsHardwareDetected(true);
		reader.setDefaultFingerprints(1);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		Security.addProvider(new DeviceKeyStore());
		try {
			fingerprint.performClick();
			ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
			FingerprintActivity sensor = Robolectric.buildActivity(FingerprintActivity.class, request.intent).setup().get();
			reader.authenticationSucceeds();
			assertTrue(sensor.isFinishing());
			shadowOf(settings).receiveResult(request.intent, shadowOf(sensor).getResultCode(), shadowOf(sensor).getResultIntent());
		} finally {
			Security.removeProvider("AndroidKeyStore");
		}
		assertTrue(fingerprint.isChecked());
		assertTrue(app.isFingerprintEnabledByUser());
	}

	private SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
	}

	private static void answerPassword(String password) throws InterruptedException {
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) prompt.findViewById(5)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}

	/** The device's "AndroidKeyStore", which the host lacks: the AES key it generates is the one it hands back. */
	public static class DeviceKeyStore extends Provider {
		static SecretKey key;

		DeviceKeyStore() {
			super("AndroidKeyStore", "1", "");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Generator.class.getName());
		}

		public static class Generator extends KeyGeneratorSpi {
			protected void engineInit(SecureRandom random) { }
			protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { }
			protected void engineInit(int keySize, SecureRandom random) { }
			protected SecretKey engineGenerateKey() { return key = new SecretKeySpec(new byte[16], "AES"); }
		}

		public static class Store extends KeyStoreSpi {
			public Key engineGetKey(String alias, char[] password) { return key; }
			public Certificate[] engineGetCertificateChain(String alias) { return null; }
			public Certificate engineGetCertificate(String alias) { return null; }
			public Date engineGetCreationDate(String alias) { return null; }
			public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
			public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
			public void engineSetCertificateEntry(String alias, Certificate cert) { }
			public void engineDeleteEntry(String alias) { }
			public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
			public boolean engineContainsAlias(String alias) { return key != null; }
			public int engineSize() { return 0; }
			public boolean engineIsKeyEntry(String alias) { return key != null; }
			public boolean engineIsCertificateEntry(String alias) { return false; }
			public String engineGetCertificateAlias(Certificate cert) { return null; }
			public void engineStore(java.io.OutputStream stream, char[] password) { }
			public void engineLoad(java.io.InputStream stream, char[] password) { }
		}
	}
}
