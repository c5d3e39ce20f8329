/*
 * Holds the preference key names, defaults and activity request codes, plus three option lists
 * whose items turn a number into a localized title through Language. updateFromUrlScheme reads
 * query parameters from a Uri and renames some of them to stored keys. It writes strings, ints and
 * booleans through one SharedPreferences editor that is applied only at the end. Whether host,
 * password, port, unit id and the settings lock may change depends on the stored server password,
 * and the PIN needs a matching password as well.
 */
package com.quanolix.android;

import android.content.SharedPreferences;
import android.net.Uri;

import com.quanolix.android.notifications.ApplicationForceCloseLockScreenNotification;

import java.util.ArrayList;

/**
 * Definitions of various settings.
 */
public class Settings {
    public static final String APPLICATION = "MobileData";

    public final static String SECURITY_PIN = "security_pin"; //String
    public final static String BRANDED_DEFAULTS_APPLIED = "branded-defaults-applied";
    public final static String INSTANCE_UUID = "instance_uuid";
    public final static String LANGUAGE_INI_CRC_KEY = "language.ini.crc";

    public final static String IS_APP_LOCKED = "is_app_locked";

    public static final String AUTO_SAVE_SECONDS_KEY = "auto_save_seconds";
    /**
     * Five is one of the entries in AUTO_SAVE_OPTIONS, so the default maps to a listed choice.
     */
    public static final int DEFAULT_AUTO_SAVE_SECONDS = 5;
    /**
     * Built in order as 0, 1, 2 to 10, then 15 to 60 in steps of five, giving 21 entries; the list
     * order is the display order.
     */
    public static ArrayList<AutoSaveOption> AUTO_SAVE_OPTIONS = new ArrayList<AutoSaveOption>() {
		private static final long serialVersionUID = -4130798122022784471L;

		{
            add (new AutoSaveOption(0));

            add (new AutoSaveOption(1));
            //Seconds
            for (int lockMinutesIndex = 2; lockMinutesIndex <= 10; lockMinutesIndex++)
                add (new AutoSaveOption(lockMinutesIndex));
            for (int lockMinutesIndex = 15; lockMinutesIndex <= 60; lockMinutesIndex+=5)
                add (new AutoSaveOption(lockMinutesIndex));
        }
    };
    public static class AutoSaveOption {
        public int seconds;

        public AutoSaveOption(int seconds) {
            this.seconds = seconds;
        }

        public String getTitle() {
            // Zero gets the "never" title and one the singular text; any other value, such as 15,
            // is passed as the string "15" to the plural format.
            if (seconds == 0) {
                return Language.get("Settings.AutoSaveNever");
            }
            else if (seconds == 1) {
                return Language.get("Settings.AutoSaveSingular");
            }
            else {
                return Language.getWithFormat("Settings.AutoSavePlural", Integer.toString(seconds));
            }
        }
    }
    public final static String INACTIVITY_LOCK_MINUTES = "inactivity_minutes";
    public final static String DATE_OF_LAST_INTERACTION = "date_last_interaction";
    /**
     * Zero is the first LOCK_MINUTES_OPTIONS entry, whose title is the "never" text.
     */
    public static final int DEFAULT_LOCK_MINUTES = 0;
    /**
     * Holds 0, 1, 2 to 5, then 10 to 60 in steps of ten, for 12 entries.
     */
    public static ArrayList<LockMinutesListItem> LOCK_MINUTES_OPTIONS = new ArrayList<LockMinutesListItem>() {
		private static final long serialVersionUID = -4130798122022784470L;

		{
            add (new LockMinutesListItem(0));
            add (new LockMinutesListItem(1));
            for (int lockMinutesIndex = 2; lockMinutesIndex <= 5; lockMinutesIndex++)
                add (new LockMinutesListItem(lockMinutesIndex));
            for (int lockMinutesIndex = 10; lockMinutesIndex <= 60; lockMinutesIndex+=10)
                add (new LockMinutesListItem(lockMinutesIndex));
        }
    };
    public static class LockMinutesListItem {
        public int minutes;

        public LockMinutesListItem (int minutes) {
            this.minutes = minutes;
        }

        public  String getTitle () {
            // Titles follow the same pattern as AutoSaveOption: zero is never, one is singular,
            // and anything else is formatted with the number.
            if (minutes == 0) {
                return Language.get("Settings.InactivityLockNever");
            }
            else if (minutes == 1) {
                return Language.get("Settings.InactivityLockOneMinute");
            }
            else {
                return Language.getWithFormat("Settings.InactivityLockPluralMinutes", Integer.toString(minutes));
            }
        }
    }

    public final static String APP_HAS_FINISHED_INSTALLING = "app_has_finished_installing";

    public final static String ENCRYPTION = "encryption"; //Boolean
    public final static String CONTINUOUS = "continuous";
    public final static String SEND_NEW = "send_new";
    public final static String SEND_OLD = "send_old";
    public final static String PUSH = "push";
    public final static String PREVENT_PROJECT_DELETE = "prevent_project_delete"; //Boolean
    public final static String PREVENT_DUPLICATE = "prevent_duplicate"; //Boolean
    public final static String DEVICE_MODE = "device_mode";
    public final static String HAS_ACCEPTED_EULA = "has_accepted_eula";
    public final static String SETTINGS_LOCKED = "settings_locked"; //Boolean
    public final static String SHOW_SUB_PROJECTS = "show_subprojects";

    public final static String HOSTNAME = "hostname";
    public final static String PORT = "port";
    public final static String PASSWORD = "password";
    public final static String UNIT_ID = "unit_id"; //String

    /**
     * This key is package-private, unlike its neighbours, and also serves as the query parameter
     * name in updateFromUrlScheme.
     */
    static final String PURGE_SENT_AND_DELETED_SESSION_DAYS = "purge_days"; //Int
    /**
     * One hundred lies inside the 0 to 200 range that PURGE_OPTIONS offers.
     */
    public static final int DEFAULT_PURGE_DAYS = 100;
    /**
     * Every day count from 0 to 200 is listed, 201 entries in all, with 0 titled as immediate
     * purging.
     */
    public static ArrayList<PurgeOption> PURGE_OPTIONS = new ArrayList<PurgeOption>() {
		private static final long serialVersionUID = -3130798122022784470L;

		{
            add (new PurgeOption(0));
            add (new PurgeOption(1));

            for (int purgeOption = 2; purgeOption <= 200; purgeOption++)
                add (new PurgeOption(purgeOption));
        }
    };
    public static class PurgeOption {
        public int days;

        public PurgeOption (int days) {
            this.days = days;
        }

        public  String getTitle () {
            if (days == 0) {
                return Language.get("Settings.PurgeImmediately");
            }
            else if (days == 1) {
                return Language.get("Settings.PurgeOneDay");
            }
            else {
                return Language.getWithFormat("Settings.PurgePluralDays", Integer.toString(days));
            }
        }
    }

    /**
     * Distinct codes let activity results for the PIN lock, fingerprint and barcode screens be
     * told apart.
     */
    public static final int INTENT_REQUEST_FOR_PIN_LOCK_ACTIVITY = 109;
    public static final int INTENT_REQUEST_FOR_FINGERPRINT_ACTIVITY = 111;
    public static final int INTENT_REQUEST_FOR_BARCODE_SCANNER = 112;

    /*!
     * @discussion Updates security pin and other settings from URL scheme
     */
    public static void updateFromUrlScheme(Uri action) {
        String value;
        SharedPreferences settings = Application.instance().getSharedPreferences();
        SharedPreferences.Editor edit = settings.edit();

        // These are query parameter names; three of them are also stored under these names, while
        // server_address and server_password are renamed before storing.
        String[] theStrings = {SECURITY_PIN, "server_address", "server_password", Settings.UNIT_ID };
        String[] theInts = { "server_port", Settings.PURGE_SENT_AND_DELETED_SESSION_DAYS };
        String[] theBools = { Settings.ENCRYPTION, "auto_send_new", "auto_send_old", "show_subjects", Settings.PREVENT_DUPLICATE,
                Settings.PREVENT_PROJECT_DELETE, Settings.SETTINGS_LOCKED };

        String existingPassword = settings.getString("server_password", null);
        // Allowed when no password is stored, or when the URL's server_password matches it
        // ignoring case; a missing URL password against a stored one gives false.
        boolean connectionChangeAllowed = (existingPassword == null || existingPassword.length() == 0
                || existingPassword.equalsIgnoreCase(action.getQueryParameter("server_password")));

            for (String s : theStrings) {
                value = action.getQueryParameter(s);
                if (value != null) {
                    // The PIN is never covered by connectionChangeAllowed: it changes only when
                    // both the URL and the stored password are non-empty and match. With no stored
                    // password, a PIN in the URL is ignored.
                    if (s.equalsIgnoreCase(Settings.SECURITY_PIN)) {
                        String enteredPassword = action.getQueryParameter("server_password");
                        boolean hasEnteredPassword = (enteredPassword != null && enteredPassword.length() > 0);
                        boolean hasExistingPassword = (existingPassword != null && existingPassword.length() > 0);
                        if (hasEnteredPassword && hasExistingPassword) {
                            boolean passwordsMatch = (enteredPassword.equalsIgnoreCase(existingPassword));
                            if (passwordsMatch) {
                                // Update the security pin if it seems valid
                                if (value == null || value.length() == 0) {
                                    Debug.log("Clearing pin");
                                    edit.putString(s, null);
                                    LocalNotifications.postNotification(new ApplicationForceCloseLockScreenNotification());
                                } else {
                                    // Only exactly four digits are accepted: "1234" is stored,
                                    // while "123" or "12a4" leaves the old PIN in place and posts
                                    // no notification.
                                    boolean validLength = (value.length() == 4);
                                    boolean validDigits = (value.matches("[0-9]+"));

                                    if (validLength && validDigits) {
                                        Debug.log("Setting new pin");
                                        edit.putString(s, value);

                                        LocalNotifications.postNotification(new ApplicationForceCloseLockScreenNotification());
                                    }
                                }
                            }
                        }
                    }
                    else if (connectionChangeAllowed) {
                        // Server reads the connection settings under its own keys, not the URL's names.
                        edit.putString(s.equals("server_address") ? HOSTNAME : s.equals("server_password") ? PASSWORD : s, value);
                    }
                }
            }

            // The port is gated on connectionChangeAllowed, but purge days are written whenever
            // present. A non-numeric value makes Integer.parseInt throw before apply runs, so none
            // of this call's edits are saved.
            for (String s : theInts) {
                value = action.getQueryParameter(s);
                if (value != null && (connectionChangeAllowed || !s.equals("server_port"))) {
                    edit.putInt(s.equals("server_port") ? PORT : s, Integer.parseInt(value));
                }
            }

            // Every flag except SETTINGS_LOCKED is written whenever present, so these can change
            // even when the password check failed.
            for (String s : theBools) {
                value = action.getQueryParameter(s);
                if (value != null && (connectionChangeAllowed || !s.equals(Settings.SETTINGS_LOCKED))) {
                    edit.putBoolean(s.equals("auto_send_new") ? SEND_NEW : s.equals("auto_send_old") ? SEND_OLD : s.equals("show_subjects") ? SHOW_SUB_PROJECTS : s,
                            value.equalsIgnoreCase("true") || (value.matches("-?[0-9]+") && Integer.parseInt(value) != 0));
                }
            }

        // All puts from the three loops take effect together here; apply stores them without
        // waiting for the disk write.
        edit.apply();
    }
}
