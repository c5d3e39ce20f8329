/*
 * Sets up a Robolectric device on which fingerprint unlock can work. install grants the
 * fingerprint permission, marks the lock screen secure, and turns on the shadowed sensor with one
 * enrolled fingerprint. It then registers this class as a JCA Provider named "AndroidKeyStore",
 * which maps the AndroidKeyStore key store type to Store and AES key generation to Generator.
 * Store and Generator share the static key: the generator makes it and the store returns it for
 * any alias. remove unregisters the provider by name; until then, lookups of that store type in
 * the same JVM find this provider.
 */
package com.quanolix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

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

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A device ready for fingerprint unlock: a sensor with an enrolled finger, a secure lock screen, the
 * permission, and the device's "AndroidKeyStore", which the host lacks (the AES key it generates is the
 * one it hands back). Tests call {@link #remove()} when done.
 */
public class FingerprintDevice extends Provider {
	/**
	 * Null until Generator first makes a key; being static, it outlives a single test, and the
	 * store reports an alias as present exactly when it is set.
	 */
	static SecretKey key;

	private FingerprintDevice() {
		// Provider name "AndroidKeyStore", version "1" and empty info; the name is what remove
		// uses to unregister it.
		super("AndroidKeyStore", "1", "");
		// These entries map a service type and algorithm to a class name that the JCA instantiates
		// by reflection, which is why Store and Generator are public static classes with
		// no-argument constructors.
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** Makes the device ready and returns its sensor. */
	public static ShadowFingerprintManager install(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		// Security.addProvider returns -1 and changes nothing if a provider with the same name is
		// already installed, so the earlier instance stays in place if remove was not called.
		Security.addProvider(new FingerprintDevice());
		return sensor;
	}

	public static void remove() {
		Security.removeProvider("AndroidKeyStore");
	}

	public static class Generator extends KeyGeneratorSpi {
		protected void engineInit(SecureRandom random) { }
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { }
		protected void engineInit(int keySize, SecureRandom random) { }
		/**
		 * Init parameters are ignored; each call makes a new 128-bit AES key object and keeps it
		 * in the shared field for Store to return.
		 */
		protected SecretKey engineGenerateKey() { return key = new SecretKeySpec(new byte[16], "AES"); }
	}

	public static class Store extends KeyStoreSpi {
		/**
		 * Alias and password are ignored: every lookup returns the last generated key, or null
		 * before one exists.
		 */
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
		/**
		 * Load and store do nothing, so loading the key store with no stream succeeds and keeps
		 * nothing beyond the static key.
		 */
		public void engineLoad(java.io.InputStream stream, char[] password) { }
	}
}
