/*
 * Checks a remote versioning endpoint for a newer release, records or clears the result in
 * SharedPreferences through VersionNumber, then turns that stored state into app notifications.
 * The stored upgrade date acts as a deadline: before it an update is available, after it the app
 * has expired, and with none stored neither applies. User alerts are throttled by the last-alert
 * time kept under KEY_LAST_DISPLAYED_UPDATE_ALERT, with separate intervals for the expired and
 * available cases.
 */
package com.garlaria.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quanolix.android.Application;
import com.quanolix.android.Branding;
import com.quanolix.android.Debug;
import com.quanolix.android.Language;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.notifications.VersionUpdateNotification;
import com.quanolix.android.notifications.VersioningAppFinishedCheckingForUpdatesNotification;
import com.quanolix.android.notifications.VersioningAppHasExpiredNotification;
import com.quanolix.android.notifications.VersioningAppHasUpdateAvailableNotification;

import java.util.Date;

public class Versioning extends BaseVersioning {

    /**
     * Runs asynchronously: the method returns before the request finishes, and all work happens in
     * Ion's callback.
     */
    public static void checkForUpdates() {

        String url = Branding.getVersioningURL();

        Debug.log(String.format("VERSIONING - checking for updates: %s", url));

        Ion.with(Application.instance().getApplicationContext())
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A request error, a non-success status or malformed JSON, such as a
                        // missing member that throws, leaves stored preferences untouched and is
                        // only logged.
                        try {
                            if (e == null) {
                                Debug.log(String.format("VERSIONING - Result: %s", result.toString()));

                                // Get status.
                                boolean isSuccessful = result.get("status").getAsString().equals("success");
                                if (isSuccessful) {

                                    // Get result.
                                    JsonObject resultObject = result.getAsJsonObject("result");

                                    // Compare versions.
                                    VersionNumber installedVersion = VersionNumber.initFromInstalledVersion();
                                    VersionNumber remoteVersion = VersionNumber.initWithJsonObject(resultObject);

                                    // Either update - or - clear stored version information.
                                    if (remoteVersion.isNewerThan(installedVersion)) {
                                        // Keeps the remote upgrade date, which drives the checks
                                        // in processUpdateNotifications.
                                        remoteVersion.store();
                                    } else {
                                        // When the server's version is not newer, wiping the keys
                                        // removes the upgrade date, so neither expiry nor
                                        // availability fires.
                                        VersionNumber.clearStoredVersionInformation();
                                    }
                                } else {
                                    Debug.log(String.format("VERSIONING - Did not receive successful response from API: %s", result.toString()));
                                }
                            } else {
                                Debug.log(String.format("VERSIONING - Failed to retrieve app version (request): %s", e.getLocalizedMessage()));
                            }
                        } catch (Exception error) {
                            Debug.log(String.format("VERSIONING - Failed to retrieve app version (code): %s", error.getLocalizedMessage()));
                        }

                        // Runs after every outcome, so state stored by an earlier successful check
                        // still produces notifications when this one fails.
                        processUpdateNotifications();
                    }
                });
    }

    /*****
     *
     * Notifications
     *
     *****/
    private static void processUpdateNotifications() {

        // Expired
        if (hasAppExpired()) {
            Debug.log("VERSIONING - App has expired");
            LocalNotifications.postNotification(new VersioningAppHasExpiredNotification());

            // Expiry takes precedence over availability; the status notification is posted on
            // every check, but the user alert only when none was shown within the interval.
            if (!hasBeenNotifiedSince(SECONDS_BEFORE_NOTIFYING_OF_UPDATE_REQUIRED)) {
                Debug.log("VERSIONING - Has not been notified recently, notifying now.");
                notifyUserOfExpiredVersion();
            }
        }

        // Update available
        else if (isUpdateAvailable()) {
            // Reached only when an upgrade date is stored but has not yet passed.
            Debug.log("VERSIONING - Update is available");
            LocalNotifications.postNotification(new VersioningAppHasUpdateAvailableNotification());

            if (!hasBeenNotifiedSince(SECONDS_BEFORE_NOTIFYING_OF_UPDATE_AVAILABLE)) {
                Debug.log("VERSIONING - Has not been notified recently, notifying now.");
                notifyUserOfAvailableUpdate();
            }
        }

        // Finished checking for updates
        LocalNotifications.postNotification(new VersioningAppFinishedCheckingForUpdatesNotification());
    }

    /**
     * Returns true only when an alert time is stored and falls within the last given number of
     * seconds; with seconds 3600 and an alert 30 minutes ago, staleDate lies an hour back, so the
     * result is true and no alert is shown.
     */
    private static boolean hasBeenNotifiedSince(int seconds) {

        boolean value = false;
        try {
            SharedPreferences preferences = Application.instance().getSharedPreferences();
            long lastDate = preferences.getLong(KEY_LAST_DISPLAYED_UPDATE_ALERT, 0);
            long staleDate = (new Date()).getTime() - (seconds * 1000);
            Debug.log(String.format("Comparing %s %s", new Date(lastDate), new Date(staleDate)));
            // A lastDate of 0 means no alert has been recorded yet.
            if (lastDate > 0 && staleDate < lastDate) {
                value = true;
            }
        } catch (Exception ex) {
        }
        // Any failure while reading preferences leaves the result false, which lets the alert be
        // shown.
        return value;
    }

    private static boolean isUpdateAvailable() {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        long upgradeDate = preferences.getLong(VersionNumber.KEY_FOR_UPGRADE_DATE, 0);
        // Only a positive stored date counts; clearing removes the key, so the default 0 applies.
        return upgradeDate > 0;
    }

    private static boolean hasAppExpired() {
        boolean hasExpired = false;
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        long upgradeDate = preferences.getLong(VersionNumber.KEY_FOR_UPGRADE_DATE, 0);
        if (upgradeDate > 0) {
            Date date = new Date(upgradeDate);
            Debug.log(new Date().toString() + " - " + date);
            // The comparison is strict, so at exactly the stored instant the app is not yet
            // expired.
            if (new Date().after(date)) {
                hasExpired = true;
            }
        }
        return hasExpired;
    }

    /*****
     *
     * Alerts
     *
     *****/
    private static void notifyUserOfAvailableUpdate() {
        String title = Language.get("Versioning.AvailableUpdate.Title");
        String message = Language.get("Versioning.AvailableUpdate.Message");
        // The flag is false here and true for the expired alert; recording the time afterwards
        // restarts the reminder interval that both alerts share.
        LocalNotifications.postNotification(new VersionUpdateNotification(title, message, false));
        updateLastDisplayedDate();
    }

    private static void notifyUserOfExpiredVersion() {
        String title = Language.get("Versioning.UpdateRequired.Title");
        String message = Language.get("Versioning.UpdateRequired.Message");
        LocalNotifications.postNotification(new VersionUpdateNotification(title, message, true));
        updateLastDisplayedDate();
    }

    private static void sendLocalNotification(String title, String message){

        Context context = Application.instance().getApplicationContext();

        // Built on the application context rather than an activity; any exception from show is
        // swallowed, and no dialog appears in that case.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Remind Me has an empty handler, so the dialog just closes and the next check decides
        // whether to alert again.
        builder.setNegativeButton("Remind Me", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

                Context context = Application.instance().getApplicationContext();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for this app's own package through the market scheme.
                marketIntent.setData(Uri.parse(String.format("market://details?id=%s", context.getPackageName())));
                context.startActivity(marketIntent);
            }
        });

        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

    private static void updateLastDisplayedDate() {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as epoch milliseconds, the form that hasBeenNotifiedSince compares against.
        editor.putLong(KEY_LAST_DISPLAYED_UPDATE_ALERT, new Date().getTime());
        editor.commit();
    }

}
