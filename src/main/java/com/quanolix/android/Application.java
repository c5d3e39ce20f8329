/*
 * Serves as the process-wide application object: the constructor publishes the singleton, and
 * onCreate runs the startup sequence of server setup, language loading, preference migration,
 * branded server defaults, demo project install, first-run licensing bypass, update check,
 * crash-reporting keys and the inactivity timer. All persistent state goes through the single
 * "MobileData" preferences store, whose boolean flags make each first-run step happen at most
 * once. The lock flow runs from shouldLockScreenFromBackground or attemptToDisplayLockView to
 * displayLockView, and a lock requested while no activity is set is deferred through a flag that
 * setCurrentActivity checks. Fingerprint support chains capability, keyguard, permission and
 * enrollment checks, then generateKey and initCipher, before handing a CryptoObject to
 * FingerprintHandler.
 */
package com.quanolix.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garlaria.client.ContentLicensing;
import com.garlaria.client.InactivityLock.InactivityHandler;
import com.garlaria.client.InactivityLock.PinLockActivity;
import com.garlaria.client.Versioning;
import com.quanolix.android.notifications.FingerprintRequestUnsupported;
import com.quanolix.android.project.IProject;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.garronor.iomobile.mda.R;

/**
 * Single instance per process, created by the platform; static helpers here reach it through
 * instance(), so they work only after the constructor has run.
 */
public class Application extends android.app.Application {

        /**
         * Alias that initCipher uses to read the key back; generateKey creates the key under the
         * same literal string, so the two must stay equal.
         */
        private static final String KEY_NAME = "mda_fingerprint_key";
    /**
     * Wraps the cipher from initCipher and is rebuilt on every startListeningForFingerprint call.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set by initCipher to an AES/CBC/PKCS7 cipher in encrypt mode, bound to the keystore key.
     */
    private Cipher cipher;
    /**
     * Re-fetched from the system service by each fingerprint check, so it holds whatever the most
     * recent check stored.
     */
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyGenerator keyGenerator;
    /**
     * Assigned and loaded in generateKey; initCipher reads it without creating it, so generateKey
     * must run first.
     */
    private KeyStore keyStore;
    /**
     * Null after stopInactivityHandler, which is why userInteractionEvent checks for null before
     * touching it.
     */
    private InactivityHandler inactivityHandler;

    /**
     * Set to true by attemptToDisplayLockView before its PIN check, so it becomes true even when
     * no lock view is shown.
     */
    public boolean isAppLocked;

private static Application instance;
    private Tracker mTracker;
    /**
     * Counter behind generateViewId; its starting value is the first id handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(5000000);
    /**
     * Lazily filled by getApplicationName and reused afterwards.
     */
    private static String appName;
    /**
     * Works together with the "initial-projects-deployed" flag: demo projects are installed only
     * when this is true and the flag is not yet set.
     */
    private static boolean SHOULD_DEPLOY_TEST_PROJECTS = true;
    private Activity currentActivity;
    /**
     * Created in onCreate, which runs on the main thread, so the handler is bound to the main
     * looper and posted work runs there.
     */
    public static Handler uiHandler;

    /**
     * Get the most recently loaded activity. If no activity is loaded, returns "null"
     * @return an Activity or null
     */
    public Activity getCurrentActivity(){
        return this.currentActivity;
    }

    /**
     * Sets the most recently loaded activity, or "null" if no Activity is loaded (or the app is killed)
     * @param mCurrentActivity
     */
    public void setCurrentActivity(Activity mCurrentActivity){
        // Setting a non-null activity also delivers a lock that was deferred while no activity was
        // available; displayLockView clears the flag, so the lock is shown only once.
        this.currentActivity = mCurrentActivity;
        if (this.shouldLockScreenWhenActivityIsLoaded && mCurrentActivity != null) {
            displayLockView();
        }
    }

    /**
     * Defaults to ACTIVE until setSessionStatusFilter changes it; the value is kept in memory only
     * and resets on each process start.
     */
    private Database.SessionStatus sessionStatusFilter = Database.SessionStatus.ACTIVE;

    public Application() {
        // Publishing the singleton here, before onCreate, lets every static accessor used during
        // startup reach this object.
        instance = this;
        activeProject = null;
        currentActivity = null;
    }

    /**
     * Provides an instance to the singleton object of this app
     * @return a instance of the MDAApplication singleton
     */
    public static Application instance() { return instance; }

    public IProject activeProject;

    /**
     * Perform initialization that applies to all instances of this application
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Setup the server object
        Server.instance(this);

        // Sync with any settings needed from the device
        uiHandler = new Handler();
        Language.sharedInstance(); // Load the language settings before other logic uses Strings
        // Must run before the settings checks below, because an older install's unit_id only
        // becomes visible in "MobileData" after migration, and without it the branded defaults
        // would overwrite the migrated server address.
        migrateSharedPreferences();

        // Establish a default server address
        SharedPreferences settings = getSharedPreferences();
        // Defaults are written only for an install without a unit id and without a previous
        // branded setup, so later starts never replace a server address the user has edited.
        if (!this.hasExistingSettingsConfiguration()) {
            Resources resources = this.getResources();

            SharedPreferences prefs = getSharedPreferences();
            prefs.edit();

            SharedPreferences.Editor editor = getSharedPreferences().edit();

            // Server host, port and encryption come from branded resources; the
            // "branded-defaults-applied" flag then marks this step as done.
            editor.putString("hostname", resources.getString(R.string.brandedServerAddress));
            editor.putInt("port", resources.getInteger(R.integer.brandedServerPort));
            editor.putBoolean("encryption", resources.getBoolean(R.bool.brandedServerEncryption));
            editor.putBoolean("branded-defaults-applied", true);
            // commit writes synchronously, so the flags read a few lines below already see these
            // values.
            editor.commit();
        }

        // Install some demo projects
        if ((!settings.getBoolean("initial-projects-deployed", false) ) && SHOULD_DEPLOY_TEST_PROJECTS) {
            // Skipped on upgraded installs too, because hasExistingSettingsConfiguration sets
            // "initial-projects-deployed" when it finds an existing unit id, and this same
            // preferences store reads that flag.
            this.installDemoProjects(Branding.getDemoProjectNames());
            getSharedPreferences().edit();

            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("initial-projects-deployed", true);
            editor.commit();
        }

        // Allow the first run to bypass content licensing
        deployTemporaryLicenseOnFirstLoad();

        // Runs after the first-run preference steps, so those settings are already in place when
        // the update check starts.
        Versioning.checkForUpdates();

        // Catching every Exception keeps a build without crash reporting from stopping startup, so
        // the inactivity setup below still runs.
        try
        {
            // Setup Crashlytics (Fabric), but ensure that this is not fatal to the
            // application when it is excluded from the build.
            Fabric.with(this, new Crashlytics(), new Answers());
            SharedPreferences settings2 = getSharedPreferences();

            // Empty-string defaults mean the keys are still attached on devices that have no unit
            // id or host yet.
            String uid = settings2.getString("unit_id", "");
            String addr = settings2.getString("hostname", "");

            // getMachineHash returns null when the MAC address cannot be hashed.
            Crashlytics.setString("MachineHash", getMachineHash());
            Crashlytics.setString("DeviceDetails", getDeviceDescription());
            Crashlytics.setString("UnitId", uid);
            Crashlytics.setString("ServerAddress", addr);
            Crashlytics.setString("MemoryLimit", getMemoryLimitString());

            Crashlytics.setUserIdentifier(uid);
        } catch (Exception ee) {
            Debug.log("Could not start crashlytics. Check if this product flavour has disabled crashlytics in build gradle file.");
        }

        inactivityHandler = new InactivityHandler();
        // Locking at start consumes the handler: it is stopped and set to null. The timer is
        // therefore started only when no lock was triggered and the inactivity lock is enabled.
        if (!shouldLockScreenFromBackground() && isInactivityLockEnabled()) {
            inactivityHandler.start();
        }
    }

    /**
     * Reports whether the device was already configured: true when the branded flag is set, or
     * when a non-empty unit_id exists. Example: an upgraded install with unit_id "A1" and no flags
     * gets both flags committed and returns true, so neither the branded defaults nor the demo
     * projects are applied.
     */
    private boolean hasExistingSettingsConfiguration() {
        SharedPreferences settings = getSharedPreferences();
        if (settings.getBoolean("branded-defaults-applied", false)) {
            return true;
        }
        String unitId = settings.getString("unit_id", null);

        if (unitId == null || unitId.isEmpty()) {
            return false;
        }

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("branded-defaults-applied", true);
        editor.putBoolean("initial-projects-deployed", true);
        editor.commit();

        // A unit id is already configured. Do not install the demo projects.
        return true;
    }

    /**
     * Install any existing projects packaged with the application
     */
    private void installDemoProjects(String[] demoProjects) {
        // Get the application resources
        Resources resources = getResources();

        // Each project is handled on its own: a failure is logged and the loop moves to the next
        // name.
        for (String demoProject : demoProjects) {
            try {
                // Check if the project has already been installed
                File installedDemoProjectFile = new File(Environment.getDocumentsDirectory(), demoProject);
                // A file that already exists is never overwritten, so reinstalling demos keeps any
                // copy that was edited or already installed.
                if (installedDemoProjectFile.exists()) {
                    continue;
                }

                // The raw resource name is the file name without ".ppc", e.g. "demo.ppc" is looked
                // up as raw resource "demo"; getIdentifier gives 0 for an unknown name, and
                // opening id 0 throws the NotFoundException caught below.
                String abbreviatedFileName = demoProject.replace(".ppc", "");
                int id = resources.getIdentifier(abbreviatedFileName, "raw", getPackageName());
                InputStream ins = resources.openRawResource(id);

                // Copy the content of the PPC into the file output stream
                byte[] buffer = new byte[16384];
                int nRead = 0;
                FileOutputStream fout = Environment.getFileOutputStream(demoProject);
                // InputStream.read returns -1 at end of stream, so the loop stops on the first
                // read that returns no bytes.
                do {
                    nRead = ins.read(buffer);
                    if (nRead > 0)
                        fout.write(buffer, 0, nRead);
                } while (nRead > 0);
                Log.i("MDA", "Done installing project");
            } catch (Resources.NotFoundException nfe) {
                Log.e(getPackageName(), String.format("Cannot install project '%s' because it's resource was not found.", demoProject));
                // This is alright, just do nothing with not-found installs of the demo project
            } catch (Exception ex) {
                Log.e(getPackageName(), String.format("Cannot install project '%s' because of exception: %s.", demoProject, ex.toString()));
            }
        }
    }

    @Override
    public void onTerminate () {
        super.onTerminate();

        // Releases the server object created at the start of onCreate.
        Server.destroy();
    }

    /**
     * Get the current version code for the application
     *
     * @return the version code
     */
    public int getVersionCode() {
        // Returns 0 when the package info cannot be read.
        try {
            int flags = PackageManager.GET_META_DATA;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
            int version = packageInfo.versionCode;
            return version;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get the current version name for the application (which is typically a human readable string like "1.0RC2"
     *
     * @return the version name
     */
    public String getVersionName() {
        // Returns null when the package info cannot be read, and getDeviceDescription then prints
        // that as "null".
        try {
            int flags = PackageManager.GET_META_DATA;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
            String version = packageInfo.versionName;
            return version;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the instance ID of the currently installed application.
     * A new ID is generated and stored if none exists yet.
     *
     * @return an ID, or null if it cannot be determined
     */
    public String getInstanceUuid() {
        // The id is created once, as an upper-case random UUID, then persisted; apply writes in
        // the background, but later reads in this process already see the new value.
        try {
            Application mdai = Application.instance();

            SharedPreferences settings = mdai.getSharedPreferences();
            String instance_uuid = settings.getString("instance_uuid", null);
            if (instance_uuid == null || instance_uuid.isEmpty()) {
                // There does not exist one, generate a new one and save it
                instance_uuid = UUID.randomUUID().toString().toUpperCase();

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("instance_uuid", instance_uuid);
                editor.apply();
            }

            return instance_uuid;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String getApplicationName()
    {
        // Needs the singleton instance to be set, which holds once the constructor has run.
        if (appName == null) {
            appName = Application.instance().getResources().getString(R.string.applicationName);
        }

        return appName;
    }

    /**
     * Returns the App-owned Shared Preferences
     *
     * @return
     */
    public SharedPreferences getSharedPreferences() {
        // Mode 0 is MODE_PRIVATE; the name must match the target store in
        // migrateSharedPreferences.
        return getSharedPreferences("MobileData", 0);
    }

    /**
     * Runs on every start. Only the store holding a non-empty unit_id is copied, and "REFLEX
     * Mobile" wins when both old stores hold one. Both old stores are then cleared either way, so
     * later runs find them empty and copy nothing. Copied keys overwrite keys of the same name in
     * "MobileData".
     */
    public void migrateSharedPreferences() {
        final String newSharedPrefsName = "MobileData";
        final String oldSharedPrefsName2 = "REFLEX Mobile";
        final String oldSharedPrefsName = "Reflex Mobile";
        SharedPreferences newPrefs = getSharedPreferences(newSharedPrefsName, MODE_PRIVATE);
        SharedPreferences oldPrefs2 = getSharedPreferences(oldSharedPrefsName2, MODE_PRIVATE);
        SharedPreferences oldPrefs = getSharedPreferences(oldSharedPrefsName, MODE_PRIVATE);

        final String unit_id_key = "unit_id";
        String oldPrefsUID2 = oldPrefs2.getString(unit_id_key, null);
        String oldPrefsUID = oldPrefs.getString(unit_id_key, null);

        if (oldPrefsUID2 != null && !oldPrefsUID2.equals("")) {
            copySharedPreferencesIntoNewSharedPreferences(oldPrefs2, newPrefs);
        } else if (oldPrefsUID != null && !oldPrefsUID.equals("")) {
            copySharedPreferencesIntoNewSharedPreferences(oldPrefs, newPrefs);
        }

        // delete all items in old prefs
        oldPrefs2.edit().clear().apply();
        oldPrefs.edit().clear().apply();
    }

    /**
     * Copies Boolean, Float, Integer, Long and String values under their original keys; values of
     * any other type, such as string sets, are not copied. commit writes synchronously, so the
     * values can be read as soon as this returns.
     */
    public void copySharedPreferencesIntoNewSharedPreferences(SharedPreferences oldPrefs,SharedPreferences newPrefs) {
        SharedPreferences.Editor editor = newPrefs.edit();
        Map<String,?> keys = oldPrefs.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            Object obj = entry.getValue();
            String key = entry.getKey();
            if(obj instanceof Boolean) {
                editor.putBoolean(key,(Boolean)obj);
            } else if(obj instanceof Float) {
                editor.putFloat(key, (Float)obj);
            } else if(obj instanceof Integer) {
                editor.putInt(key, (Integer)obj);
            } else if(obj instanceof Long) {
                editor.putLong(key, (Long)obj);
            } else if(obj instanceof String) {
                editor.putString(key, (String)obj);
            }
        }

        editor.commit();
    }

    public void setSessionStatusFilter(Database.SessionStatus filter) {
        sessionStatusFilter = filter;
    }

    public Database.SessionStatus sessionStatusFilter() {
        return sessionStatusFilter;
    }

    /**
     * Created lazily with a single worker thread, so scheduled tasks run one at a time.
     */
    private ScheduledThreadPoolExecutor threadPoolExecutor = null;

    /**
     * Gets the thread pool, and returns the current pool if it already exists for the application.
     * Note that this method ALWAYS returns a ThreadPoolExecutor even if it spawns a new one.
     * Null is not returned
     *
     * @return a ThreadPoolExecutor
     */
    public ScheduledThreadPoolExecutor getThreadPool() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return threadPoolExecutor;
    }

    /**
     * Convenience function to get the current display metrics for the app
     *
     * @return DisplayMetrics
     */
    static public DisplayMetrics getDisplayMetrics() {
        // Needs the singleton instance, so it works only after the application object has been
        // constructed.
        Application mda = Application.instance();
        Resources resources = mda.getResources();
        return resources.getDisplayMetrics();
    }

    /**
     * Sizes the buffer from available() and makes a single read; the result is null if that read
     * does not fill the buffer. An empty resource gives length 0, read returns 0, and an empty
     * array is returned.
     */
    public byte[] getBytesForRawResource(int resourceId) throws IOException {
        final Resources res = getApplicationContext().getResources();
        final InputStream inputStream = res.openRawResource(resourceId);
        byte[] byteArray = null;
        final int length = inputStream.available();
        byteArray = new byte[length];
        int byteCount;
        if ((byteCount = inputStream.read(byteArray)) != length) {
            // Error unable to fully read file.
            byteArray = null;
        }
        return byteArray;
    }

    /**
     * Example: project 12 and "img/logo png" becomes "img_logo png", then Uri.encode gives
     * "img_logo%20png", so the result is "12-img_logo%20png.res". This is the naming scheme that
     * getResourceFilesForProject filters on.
     */
    public String getFileForProjectResource(int projectId, String resourceName) {
        // Pre-encode the resource name
        String encodedResourceName = resourceName.replace("/", "_").replace("\\", "_");
        encodedResourceName = Uri.encode(encodedResourceName);
        return String.format("%d-%s.res", projectId, encodedResourceName);
    }

    /**
     * Retrieves the resource files that have been downloaded and cached for the given project
     * @param projectId the project internal ID
     * @return an array of the filenames for the resource.
     */
    public File[] getResourceFilesForProject(final int projectId) {
        // The dash in the prefix keeps projects apart: project 1 looks for "1-", which does not
        // match "12-img.res".
        final File[] files = Environment.getDocumentsDirectory().listFiles(new FilenameFilter() {
            String prefix;
            @Override
            /**
             * If the file starts with the prefix and ends with ".res" then accept it
             */
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix)  && filename.endsWith(".res");
            }

            // An anonymous class cannot take constructor arguments, so init sets the prefix and
            // returns the filter before listFiles starts calling accept.
            public FilenameFilter init(int id) {
                prefix = String.format("%d-", id);
                return this;
            }
        }.init(projectId));

        return files;
    }

    /**
     * Removes (deletes) all the resources that have been downloaded for a given project
     * @param projectId the project internal ID
     */
    public void deleteAdditionalResourcesForProject(int projectId) {
        // Deletes exactly the files matched by getResourceFilesForProject, that is, "<id>-…res"
        // entries in the documents directory.
        File[] resources = getResourceFilesForProject(projectId);
        for (File resource : resources) {
            resource.delete();
        }
    }

    /**
     * Settings count as locked only when "settings_locked" is true and a non-empty password is
     * stored; the flag without a password gives false.
     */
    public boolean isSettingsLocked() {
        SharedPreferences settings = getSharedPreferences();

        boolean areSettingsSecured = settings.getBoolean("settings_locked", false);
        String settingsPassword = settings.getString("password", "");

        if (areSettingsSecured) {
            if (settingsPassword != null && settingsPassword.length() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens SettingsActivity right away without any password prompt; the context passed in is used
     * to start it.
     */
    public void showSettingsActivity(Context context) {
        showSettingsActivityConfirmed(context);
    }

    private void showSettingsActivityConfirmed(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    public String getDeviceDescription() {
        // Prepare the date timezone information
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset leaves out daylight saving, so both tzSeconds and tzGMT show the standard
        // offset.
        int tzSeconds = tz.getRawOffset() / 1000;
        String tzName = tz.getID();

        String tzGMT = "error";
        try {
            int offsetRaw = tz.getRawOffset();
            // Example: +19800000 ms gives 5 hours and 330 % 60 = 30 minutes, so "GMT+05:30";
            // -12600000 ms gives -3 and -210 % 60 = -30, whose absolute values produce
            // "GMT-03:30".
            String hours = String.format("%02d:%02d", Math.abs(offsetRaw / 3600000), Math.abs(offsetRaw / 60000 % 60));
            tzGMT = String.format("GMT%s" + hours, (offsetRaw >= 0 ? "+" : "-"));
        }
        catch(Exception ex) {

        }

        // This is the format of data we intend to send
        final String driverInformationFormat = "Android (%s %s/%s), device = %s, system = %s, version = %s, instance_id = %s, deviceModel = %s, diskCapacity = %s, diskAvailable = %s, tzSeconds = %d, tzName = %s, tzGMT = %s";

        // We start by recording the default information
        String mdaVersion = instance().getVersionName();
        int mdaVersionCode = instance().getVersionCode();

        final int sdkVersionCode = Build.VERSION.SDK_INT;
        final String sdkVersionName = String.format("API %s", sdkVersionCode);
        final String android_version = Build.VERSION.RELEASE;
        final String build_product = Build.MODEL;
        final String instance_uuid = Application.instance().getInstanceUuid();

        String deviceModel = "N/A";

        // Disk information is not reported
        String diskCapacity = "N/A";
        String diskAvailable = "N/A";

        // Combine these
        String description = String.format(driverInformationFormat, getApplicationName(), mdaVersion, mdaVersionCode, build_product, sdkVersionName, android_version, instance_uuid, deviceModel, diskCapacity, diskAvailable, tzSeconds, tzName, tzGMT);

        return description;
    }

    /**
     * Produces lowercase hex of the 20-byte SHA-1 from getMachineIdBytes, so 40 characters; if the
     * bytes are null, the resulting exception is logged and null is returned.
     */
    public String getMachineHash() {
        try {
            final byte[] bytes = getMachineIdBytes();

            final StringBuilder s = new StringBuilder();
            for (final byte b : bytes) {
                s.append(String.format("%02x", b));
            }

            return s.toString();
        } catch (final Exception e) {
            Debug.log(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Hashes the upper-cased MAC address with a fixed prefix; returns null if SHA-1 or the MAC
     * lookup fails.
     */
    public static byte[] getMachineIdBytes() {
        try {
            final String string = getMacAddr().toUpperCase();
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            final byte[] bytes = messageDigest.digest(("MDS:" + string).getBytes());
            return bytes;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Only the interface named "wlan0" is used. It returns "" when that interface has no hardware
     * address, and the fixed fallback string when there is no such interface or the lookup throws.
     */
    public static String getMacAddr() {
         try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                final byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                final StringBuilder buf = new StringBuilder();
                for (final byte aMac : mac) {
                    // Hex formatting of a negative byte gives its unsigned value, e.g. bytes
                    // {0x0A, (byte)0xFF} build "0A:FF:", and the trailing colon is removed below
                    // to leave "0A:FF".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (final Exception ignored) {

        }
        return "02:00:00:00:00:00";
    }

    private String getMemoryLimitString() {
        String size = "N/A";

        try {
            final ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
            // getMemoryClass is the per-app heap limit in megabytes, e.g. 256 gives "256 mb"; any
            // failure leaves "N/A".
            int memoryClass = activityManager.getMemoryClass();
            size = String.format("%s mb", Integer.toString(memoryClass));
        }
        catch (Exception ex) {

        }

        return size;
    }

    /**
     * Synchronized so concurrent callers share one tracker, which is created on the first call.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            Tracker t = analytics.newTracker("null");
            mTracker = t;
        }
        return mTracker;
    }

    /**
     * Records a user interaction with the inactivity handler
     */
    public void userInteractionEvent() {
        // Does nothing while the handler is stopped, e.g. after a lock triggered at startup, until
        // resetInactivityHandler creates a new one.
        if (inactivityHandler != null) {
            inactivityHandler.touch();
        }
    }

    /**
     * Checks if the device is currently showing a locked view and presents it if it is not already
     * being presented
     */

    private boolean shouldLockScreenWhenActivityIsLoaded = false;
    /**
     * A lock is shown only when the stored PIN has exactly four characters and PinLockActivity is
     * not already on top. With no current activity, the request is stored as a flag and carried
     * out by setCurrentActivity.
     */
    public void attemptToDisplayLockView() {
        isAppLocked = true;
        // Verify that there is a pin
        Application mdai = Application.instance();
        SharedPreferences settings = mdai.getSharedPreferences();
        final String pin = settings.getString("security_pin",null);
        // Pin must have exactly 4 characters
        if (pin == null || pin.length() != 4)
            return;
        if (isLockedViewDisplaying())
            return;
        if (currentActivity == null) {
            // No activity is loaded yet, so set a flag
            // so that when the user comes back to the app it displays the locked view.
            shouldLockScreenWhenActivityIsLoaded = true;
        } else {
            displayLockView();
        }
    }

    /**
     * Callers must make sure currentActivity is non-null. Persisting "is_app_locked" makes
     * shouldLockScreenFromBackground lock right away on the next process start.
     */
    public void displayLockView() {
        Debug.log("Displaying locked view");
        // Cleared first so that a deferred request is not shown a second time when
        // setCurrentActivity runs again.
        shouldLockScreenWhenActivityIsLoaded = false;

        Application mdai = Application.instance();
        SharedPreferences settings = mdai.getSharedPreferences();
        Intent intent = new Intent();

        intent.setClass(this, PinLockActivity.class);
        intent.putExtra("ViewMode", PinLockActivity.ViewMode.UnlockApp.ordinal());
        currentActivity.startActivity(intent);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_app_locked", true);
        editor.apply();
    }

    private boolean isLockedViewDisplaying() {
        String className = PinLockActivity.class.getName();
        return isActivityDisplaying(className);
    }

    /**
     * Only the top activity of the first task returned is compared, ignoring case, even though up
     * to ten tasks are requested.
     */
    public boolean isActivityDisplaying(String className) {
        //get the info from the currently running task
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(10);
        String activityName = task.get(0).topActivity.getClassName();

        if(activityName.equalsIgnoreCase(className)) {
            return true;
        }

        return false;
    }

    private void stopInactivityHandler() {
        if (inactivityHandler != null) {
            // Setting the field to null after interrupting makes userInteractionEvent ignore
            // touches until a new handler is created.
            inactivityHandler.forceInterrupt();
            inactivityHandler = null;
        }
    }

    /**
     * A new handler is always created, but it is started only when a timeout and a PIN are both
     * set.
     */
    public void resetInactivityHandler() {
        stopInactivityHandler();
        inactivityHandler = new InactivityHandler();

        // re-enable if the user has set preferences to re-enable the lock screen
        if (isInactivityLockEnabled()) {
            inactivityHandler.start();
        }
    }

    /**
     * Locks when the lock is enabled and either "is_app_locked" is still set or the last
     * interaction is older than the timeout. Example: inactivity_minutes 5 gives 300 s, and an
     * interaction 10 minutes ago is before now minus 300 s, so the lock fires. A stored time of 0
     * means no interaction was recorded and never locks. When locking, this also stops the timer
     * and requests the lock view; during onCreate that request is deferred because no activity is
     * set yet.
     */
    private boolean shouldLockScreenFromBackground() {
            boolean timeToLock = false;
            SharedPreferences settings = Application.instance.getSharedPreferences();

            // Lock if enabled and if time to lock
            if (isInactivityLockEnabled()) {
                if (settings.getBoolean("is_app_locked", false)) {
                    timeToLock = true;
                }
                else {
                    long timeLastInteraction = settings.getLong("date_last_interaction", 0);
                    if (timeLastInteraction > 0) {
                        final Date tt = new Date(timeLastInteraction);
                        final int idleTimeoutInSeconds = getIdleTimeoutInSeconds();
                        final Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.SECOND, -idleTimeoutInSeconds);
                        if (tt.before(calendar.getTime())) {
                            timeToLock = true;
                        }
                    }
                }

                if (timeToLock) {
                    stopInactivityHandler();
                    attemptToDisplayLockView();
                }
            }
            return timeToLock;
        }

    /**
     * Needs a positive minute count and any non-null PIN; attemptToDisplayLockView separately
     * requires the PIN to be four characters.
     */
    private boolean isInactivityLockEnabled(){
        Application mdai = Application.instance();
        SharedPreferences settings = mdai.getSharedPreferences();
        final int inactiveMinutes = settings.getInt("inactivity_minutes",0);
        final String pin = settings.getString("security_pin",null);
        // An inactive time and a pin need to be set for it to be considered
        return (inactiveMinutes>0 && pin!=null)?true:false;
    }

    public int getIdleTimeoutInSeconds() {
        Application app = instance();
        SharedPreferences settings = app.getSharedPreferences();
        final int inactiveMinutes = settings.getInt("inactivity_minutes", 0);

        // Example: 15 minutes gives 900 seconds; the default of 0 gives 0.
        final int idleTime = inactiveMinutes*60;
        return idleTime;
    }

//    FINGERPRINT
    public boolean isFingerprintEnabledByUser(){
        Application mdai = Application.instance();
        SharedPreferences settings = mdai.getSharedPreferences();
        // Defaults to false when the user never set "touch_id_enabled".
        final boolean isFingerPrFeatureEnabled = settings.getBoolean("touch_id_enabled", false);
        return isFingerPrFeatureEnabled;
    }

    public boolean isCapableOfUsingFingerprintAuthentication(){

        // Fingerprint APIs exist only from API 23 (M), so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (hasFingerprintSensor()) {
                return true;
            } else{

                return false;
            }
        }else
        {
            return false;
        }
    }

    /**
     * Checks run in order: capability, secure lock screen, fingerprint permission, enrolled
     * fingerprint, then key generation. The first failing check posts a
     * FingerprintRequestUnsupported notification and returns false, so a true result means an
     * authentication-bound key has just been generated.
     */
    public boolean isReadyToUseFingerprintAuthentication(){
        if (isCapableOfUsingFingerprintAuthentication()){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            }

        } else{
            LocalNotifications.postNotification(new FingerprintRequestUnsupported());
            return false;
        }

        if (isDeviceSecurityLockEnabled()){

            if (!isAppPermittedToUseFingerprint()){
                LocalNotifications.postNotification(new FingerprintRequestUnsupported());
                return false;
            }

        } else{
            LocalNotifications.postNotification(new FingerprintRequestUnsupported());
            return false;
        }

        if (hasConfiguredDeviceFingerprint()){

            if (!generateKey()){
                LocalNotifications.postNotification(new FingerprintRequestUnsupported());
                return false;
            }

        } else{
            LocalNotifications.postNotification(new FingerprintRequestUnsupported());
            return false;
        }

    return true;
    }

    public boolean hasFingerprintSensor(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                // The service can be absent on devices without fingerprint support, which is
                // reported the same as having no hardware.
                if (fingerprintManager == null) {
                    return false;
                }else {
                    if (fingerprintManager.isHardwareDetected()) {
                        return true;
                    }
                }
            } catch (Exception e){
                return false;
            }
        }
        return false;
    }

    public boolean isDeviceSecurityLockEnabled(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return false;
            }else{
                // isKeyguardSecure is true only when a PIN, pattern or password protects the
                // device, which the keystore key needs because it requires user authentication.
                if (keyguardManager.isKeyguardSecure()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAppPermittedToUseFingerprint(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public boolean hasConfiguredDeviceFingerprint(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null) {
                return false;
            }else{
                // Enrollment is needed because authentication cannot succeed without a registered
                // fingerprint.
                if (fingerprintManager.hasEnrolledFingerprints()){

                    return true;
                }
            }
        }
        return false;
    }

    public void startListeningForFingerprint() {

        if (isReadyToUseFingerprintAuthentication()) {

            // The key is generated again under the same alias after the readiness check, then
            // initCipher binds the cipher to it; only when both succeed does FingerprintHandler
            // start listening with the CryptoObject.
            if (generateKey() && initCipher()) {

                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                FingerprintHandler helper = new FingerprintHandler(this);
                helper.startAuth(fingerprintManager, cryptoObject);
            }
        }
    }

    protected boolean generateKey(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            // The AndroidKeyStore provider must be loaded with a null parameter before use, which
            // the second try block does.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {

            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Debug.log("Failed to get KeyGenerator instance");
            return false;
        }

        try {
            keyStore.load((KeyStore.LoadStoreParameter) null);
            // Creates an AES key under the fingerprint alias, for encryption and decryption with
            // CBC and PKCS7 padding. Because user authentication is required, a cipher using the
            // key only works after a successful fingerprint check, and initCipher's transformation
            // must match these settings.
            keyGenerator.init((new KeyGenParameterSpec.Builder("mda_fingerprint_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(
                    new String[]{"CBC"}).setUserAuthenticationRequired(true).setEncryptionPaddings(new String[]{"PKCS7Padding"}).build());
            keyGenerator.generateKey();
            return true;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            Debug.log("Failed to get KeyGenerator instance");
            return false;
        }


    }

    public boolean initCipher() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {

            // A missing algorithm or padding throws a RuntimeException instead of returning false,
            // unlike key loading failures below.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {

            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {

            keyStore.load((KeyStore.LoadStoreParameter) null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, (char[]) null);
            // Mode 1 is Cipher.ENCRYPT_MODE; the key is read from keyStore, which generateKey must
            // have set up first.
            cipher.init(1, key);
            return true;
        } catch (Exception e){
            Debug.log("Exception occurred in initCipher");
            return false;
        }


    }

    /**
     * Same as startListeningForFingerprint, which does nothing unless every readiness check
     * passes.
     */
    public void requestFingerprint(){
            startListeningForFingerprint();
    }

    /**
     * Generates a view ID that is local to the application
     *
     * @return a new View ID
     */
    public static int generateViewId() {
        // Lock-free loop: the stored value is returned and replaced by the next one only if no
        // other thread changed it in between; otherwise it retries. Example: when 0x00ffffff is
        // returned, 1 is stored for the next call.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00ffffff) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * On the first load of the app, activate this setting in the user preferences
     * and also record that it has been performed to avoid activating it twice.
     */
    private void deployTemporaryLicenseOnFirstLoad() {
        // The "app_has_finished_installing" flag makes the licensing bypass apply only on the
        // first run; commit writes synchronously before startup continues.
        if (!getSharedPreferences().getBoolean("app_has_finished_installing", false)) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean(ContentLicensing.PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING, true);
            editor.putBoolean("app_has_finished_installing", true);
            editor.commit();
        }
    }
}
