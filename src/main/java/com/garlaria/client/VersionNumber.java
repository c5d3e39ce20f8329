/*
 * Version record of major, minor, patch and build plus an upgrade timestamp and date, built from
 * the hard-coded installed version, from SharedPreferences, or from the server's JSON result.
 * Versioning compares the remote version against the installed one with isNewerThan, then either
 * persists the remote with store or wipes the keys with clearStoredVersionInformation. The stored
 * upgrade date, in milliseconds, is what Versioning later reads to decide whether an update is
 * available or the app has expired.
 */
package com.garlaria.client;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.quanolix.android.Application;
import com.quanolix.android.Debug;

import java.util.Date;

public class VersionNumber {

    public int major;
    public int minor;
    public int patch;
    public int build;
    public int upgradeTimestamp;
    public Date upgradeDate;

    /**
     * These keys name both the preference entries and the JSON members read by initWithJsonObject.
     */
    public static String KEY_FOR_MAJOR = "major";
    public static String KEY_FOR_MINOR = "minor";
    public static String KEY_FOR_PATCH = "patch";
    public static String KEY_FOR_BUILD = "build";
    public static String KEY_FOR_UPGRADE_TIMESTAMP = "upgrade_timestamp";
    public static String KEY_FOR_UPGRADE_DATE = "upgrade_date";

    public VersionNumber(int major, int minor, int patch, int build, int upgradeTimestamp, Date upgradeDate)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
        this.upgradeTimestamp = upgradeTimestamp;
        this.upgradeDate = upgradeDate;
    }

    public static VersionNumber initFromInstalledVersion()
    {
        // "1.0.9" splits into 1, 0 and 9 with build 50; the installed version carries no upgrade
        // date.
        String[] versionParts = "1.0.9".split("\\.");
        int major = Integer.parseInt(versionParts[0]);
        int minor = Integer.parseInt(versionParts[1]);
        int patch = Integer.parseInt(versionParts[2]);
        int build = 50;
        int upgradeTimestamp = 0;
        Date upgradeDate = null;
        return new VersionNumber(major, minor, patch, build, upgradeTimestamp, upgradeDate);
    }

    public static VersionNumber initFromStoredVersion()
    {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        int major = preferences.getInt(KEY_FOR_MAJOR, 0);
        int minor = preferences.getInt(KEY_FOR_MINOR, 0);
        int patch = preferences.getInt(KEY_FOR_PATCH, 0);
        int build = preferences.getInt(KEY_FOR_BUILD, 0);
        int upgradeTimestamp = preferences.getInt(KEY_FOR_UPGRADE_TIMESTAMP, 0);
        // An absent date key yields Date(0), the epoch, rather than null.
        Date upgradeDate = new Date(preferences.getLong(KEY_FOR_UPGRADE_DATE, 0));

        return new VersionNumber(major, minor, patch, build, upgradeTimestamp, upgradeDate);
    }

    public static VersionNumber initWithJsonObject(JsonObject resultAsJson)
    {
        // Gson's get returns null for an absent member, so a missing version field throws here and
        // the exception reaches the caller.
        int major = resultAsJson.get(KEY_FOR_MAJOR).getAsInt();
        int minor = resultAsJson.get(KEY_FOR_MINOR).getAsInt();
        int patch = resultAsJson.get(KEY_FOR_PATCH).getAsInt();
        int build = resultAsJson.get(KEY_FOR_BUILD).getAsInt();
        int upgradeTimestamp = (resultAsJson.get(KEY_FOR_UPGRADE_TIMESTAMP) != null) ? resultAsJson.get(KEY_FOR_UPGRADE_TIMESTAMP).getAsInt() : 0;

        Date upgradeDate = null;
        try {
            long timestamp = resultAsJson.get(KEY_FOR_UPGRADE_DATE).getAsLong();
            // The server sends seconds, so 90 becomes 90000 ms; an absent or non-numeric value
            // lands in the catch and leaves the date null.
            timestamp *= 1000; // Date is in milliseconds
            upgradeDate = new Date(timestamp);
        }
        catch (Exception ex)
        {
            Debug.log("Defaulting to null upgradeDate");
        }

        return new VersionNumber(major, minor, patch, build, upgradeTimestamp, upgradeDate);
    }

    /**
     * Versions equal in all four fields return false, so an equal remote version clears stored
     * information rather than storing it.
     */
    public boolean isNewerThan(VersionNumber otherNumber)
    {
        // Newer when greater in order major, minor, patch, build, so 2.0.0/1 is newer than 1.5.0/2.
        return major != otherNumber.major ? major > otherNumber.major : minor != otherNumber.minor ? minor > otherNumber.minor
                : patch != otherNumber.patch ? patch > otherNumber.patch : build > otherNumber.build;
    }

    public void print()
    {
        // Logs, for the installed version, "VersionNumber: 1.0.9/50".
        Debug.log(String.format("VersionNumber: %d.%d.%d/%d", major, minor, patch, build));
    }

    public void store()
    {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(KEY_FOR_MAJOR, major);
        editor.putInt(KEY_FOR_MINOR, minor);
        editor.putInt(KEY_FOR_PATCH, patch);
        editor.putInt(KEY_FOR_BUILD, build);
        // The date is saved as epoch milliseconds under upgrade_date, the value that Versioning's
        // expiry and availability checks read.
        editor.putLong(KEY_FOR_UPGRADE_DATE, upgradeDate.getTime());
        editor.putInt(KEY_FOR_UPGRADE_TIMESTAMP, upgradeTimestamp);

        // commit writes synchronously, so the values can be read as soon as this returns.
        editor.commit();
    }

    public static void clearStoredVersionInformation()
    {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(KEY_FOR_MAJOR);
        editor.remove(KEY_FOR_MINOR);
        editor.remove(KEY_FOR_PATCH);
        editor.remove(KEY_FOR_BUILD);
        editor.remove(KEY_FOR_UPGRADE_DATE);
        editor.remove(KEY_FOR_UPGRADE_TIMESTAMP);
        // Also clears the last-alert time, so a later stored update alerts at once instead of
        // waiting out the reminder interval.
        editor.remove(Versioning.KEY_LAST_DISPLAYED_UPDATE_ALERT);

        editor.commit();
    }

    public static String getStoredUpdateVersionAsString()
    {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        int build = preferences.getInt(VersionNumber.KEY_FOR_BUILD, 0);
        int major = preferences.getInt(VersionNumber.KEY_FOR_MAJOR, 0);
        int minor = preferences.getInt(VersionNumber.KEY_FOR_MINOR, 0);
        int patch = preferences.getInt(VersionNumber.KEY_FOR_PATCH, 0);
        // Gives, for example, "1.1.0 (52)", or "0.0.0 (0)" when nothing is stored.
        String version = String.format("%d.%d.%d (%d)", major, minor, patch, build);
        return version;
    }

}
