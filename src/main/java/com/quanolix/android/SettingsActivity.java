/*
 * Edits the connection, security and session-handling settings kept in the app's shared
 * preferences. onCreate fills the form from the stored values, using parallel key/view/default
 * arrays for switches and spinners, and wires the PIN, fingerprint, save and connect buttons.
 * save() validates the port, writes every field in one commit and resets the inactivity handler.
 * Locked settings stay hidden until PasswordConfirmer accepts the password; a wrong one closes the
 * screen once its alert is gone. While resumed, a LocalNotifications observer shows the server
 * handshake outcome.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlaria.client.InactivityLock.PinLockActivity;
import com.quanolix.android.notifications.ConfirmSettingsLockFailedNotification;
import com.quanolix.android.notifications.ConfirmSettingsLockSuccessfulNotification;
import com.quanolix.android.notifications.ServerConnectionFailedNotification;
import com.quanolix.android.notifications.ServerHandshakeFailedNotification;
import com.quanolix.android.notifications.ServerHandshakeSuccessfulNotification;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.garronor.iomobile.mda.R;

/**
 * Edits the settings the app reads from its shared preferences. Locked settings open only after
 * the settings password has been confirmed.
 */
public class SettingsActivity extends TrackedActivity {

    /**
     * Preference key for the fingerprint switch. It is written only by storeFingerprintEnabled,
     * never by save().
     */
    private static final String TOUCH_ID_ENABLED = "touch_id_enabled";

    /**
     * BOOLEAN_KEYS and BOOLEAN_VIEWS are parallel: entry i of one belongs to entry i of the other,
     * so both must keep the same order and length for onCreate and save() to pair them.
     */
    private static final String[] BOOLEAN_KEYS = { Settings.ENCRYPTION, Settings.SEND_NEW, Settings.SEND_OLD,
            Settings.PREVENT_PROJECT_DELETE, Settings.PREVENT_DUPLICATE, Settings.SHOW_SUB_PROJECTS, Settings.SETTINGS_LOCKED };
    private static final int[] BOOLEAN_VIEWS = { R.id.settingsEncryption, R.id.settingsSendNew, R.id.settingsSendOld,
            R.id.settingsPreventProjectDelete, R.id.settingsPreventDuplicate, R.id.settingsShowSubProjects, R.id.settingsLocked };

    /**
     * SPINNER_KEYS, SPINNER_VIEWS and SPINNER_DEFAULTS are parallel and indexed by the spinner
     * index passed to prepareSpinner: 0 purge days, 1 auto-save seconds, 2 inactivity lock
     * minutes.
     */
    private static final String[] SPINNER_KEYS = { Settings.PURGE_SENT_AND_DELETED_SESSION_DAYS,
            Settings.AUTO_SAVE_SECONDS_KEY, Settings.INACTIVITY_LOCK_MINUTES };
    private static final int[] SPINNER_VIEWS = { R.id.settingsPurgeDays, R.id.settingsAutoSave, R.id.settingsInactivityLock };
    private static final int[] SPINNER_DEFAULTS = { Settings.DEFAULT_PURGE_DAYS, Settings.DEFAULT_AUTO_SAVE_SECONDS,
            Settings.DEFAULT_LOCK_MINUTES };

    /**
     * Each spinner's option values, in adapter order. The outer index matches SPINNER_KEYS only
     * because prepareSpinner appends and is called with indexes 0, 1 and 2 in that order.
     */
    private final ArrayList<ArrayList<Integer>> spinnerValues = new ArrayList<ArrayList<Integer>>();
    private SharedPreferences prefs;
    private Button pinButton;
    private CompoundButton fingerprintSwitch;
    /**
     * Set by the failed-password callback and read in onWindowFocusChanged to close the screen.
     */
    private boolean passwordFailed = false;

    private final Observer connectionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Handshake success shows as connected. Handshake failure and connection failure, the
            // other two names this observer is registered for, both show the connection error.
            boolean connected = ServerHandshakeSuccessfulNotification.NAME.equals(((LocalNotifications.Notification) data).getName());
            ((TextView) findViewById(R.id.settingsConnectionStatus)).setText(Language.get(connected ? "Toolbar.Connected" : "Network.ConnectionError"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setupTracking(this.getClass().getSimpleName());

        setContentView(R.layout.settings);
        Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));
        setTitle(Language.get("Toolbar.Settings"));

        prefs = Application.instance().getSharedPreferences();
        ((EditText) findViewById(R.id.settingsHostname)).setText(prefs.getString(Settings.HOSTNAME, ""));
        ((EditText) findViewById(R.id.settingsPort)).setText(String.valueOf(prefs.getInt(Settings.PORT, 2001)));
        ((EditText) findViewById(R.id.settingsPassword)).setText(prefs.getString(Settings.PASSWORD, ""));
        ((EditText) findViewById(R.id.settingsUnitId)).setText(prefs.getString(Settings.UNIT_ID, ""));
        for (int i = 0; i < BOOLEAN_KEYS.length; i++) {
            // Only encryption is on by default, as Server reads it.
            ((CompoundButton) findViewById(BOOLEAN_VIEWS[i])).setChecked(prefs.getBoolean(BOOLEAN_KEYS[i], BOOLEAN_KEYS[i].equals(Settings.ENCRYPTION)));
        }
        ((CompoundButton) findViewById(R.id.settingsDeveloperMode)).setChecked(Environment.shouldUseDeveloperPath());

        ArrayList<String> purgeTitles = new ArrayList<String>();
        ArrayList<Integer> purgeDays = new ArrayList<Integer>();
        for (Settings.PurgeOption option : Settings.PURGE_OPTIONS) {
            purgeTitles.add(option.getTitle());
            purgeDays.add(option.days);
        }
        // The index passed here must follow the order of the SPINNER_ arrays.
        prepareSpinner(0, purgeTitles, purgeDays);
        ArrayList<String> autoSaveTitles = new ArrayList<String>();
        ArrayList<Integer> autoSaveSeconds = new ArrayList<Integer>();
        for (Settings.AutoSaveOption option : Settings.AUTO_SAVE_OPTIONS) {
            autoSaveTitles.add(option.getTitle());
            autoSaveSeconds.add(option.seconds);
        }
        prepareSpinner(1, autoSaveTitles, autoSaveSeconds);
        ArrayList<String> lockTitles = new ArrayList<String>();
        ArrayList<Integer> lockMinutes = new ArrayList<Integer>();
        for (Settings.LockMinutesListItem option : Settings.LOCK_MINUTES_OPTIONS) {
            lockTitles.add(option.getTitle());
            lockMinutes.add(option.minutes);
        }
        prepareSpinner(2, lockTitles, lockMinutes);

        pinButton = (Button) findViewById(R.id.settingsPin);
        updatePinButton();
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored PIN means the button resets it; otherwise it creates one. The mode
                // travels as its enum ordinal.
                PinLockActivity.ViewMode mode = hasPin() ? PinLockActivity.ViewMode.ResetSecurityPIN : PinLockActivity.ViewMode.CreateSecurityPIN;
                Intent intent = new Intent(SettingsActivity.this, PinLockActivity.class);
                intent.putExtra("ViewMode", mode.ordinal());
                startActivityForResult(intent, Settings.INTENT_REQUEST_FOR_PIN_LOCK_ACTIVITY);
            }
        });

        fingerprintSwitch = (CompoundButton) findViewById(R.id.settingsFingerprint);
        fingerprintSwitch.setChecked(prefs.getBoolean(TOUCH_ID_ENABLED, false));
        fingerprintSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs the switch has already toggled, so isChecked() is the new
                // state; turning it off is stored at once.
                if (!fingerprintSwitch.isChecked()) {
                    storeFingerprintEnabled(false);
                    return;
                }
                // Turned on only once a fingerprint has been read.
                fingerprintSwitch.setChecked(false);
                // Without fingerprint authentication ready, the setup screen opens and the switch
                // stays off; the user has to toggle again afterwards.
                if (Application.instance().isReadyToUseFingerprintAuthentication()) {
                    Intent intent = new Intent(SettingsActivity.this, FingerprintActivity.class);
                    intent.putExtra("RequestMessage", Language.get("Settings.FingerprintRequestMessage"));
                    startActivityForResult(intent, Settings.INTENT_REQUEST_FOR_FINGERPRINT_ACTIVITY);
                } else {
                    startActivity(new Intent(SettingsActivity.this, SetupFingerprintSecurityActivity.class));
                }
            }
        });

        findViewById(R.id.settingsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save() returns false on an invalid port, so the screen stays open for
                // correction.
                if (save()) {
                    finish();
                }
            }
        });
        findViewById(R.id.settingsConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save()) {
                    // Saving first means the connection uses the values just entered.
                    connect();
                }
            }
        });

        if (Application.instance().isSettingsLocked()) {
            // The form stays hidden until the password is confirmed.
            askForSettingsPassword();
        }
    }

    private void askForSettingsPassword() {
        final View form = findViewById(R.id.settingsForm);
        form.setVisibility(View.INVISIBLE);
        new PasswordConfirmer(this).confirmPassword(Language.get("Settings.UnlockTitle"), Language.get("Settings.UnlockMessage"), false,
                new PasswordConfirmer.PasswordConfirmable() {
                    @Override
                    public void onPasswordConfirmed() {
                        LocalNotifications.postNotification(new ConfirmSettingsLockSuccessfulNotification());
                        form.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPasswordFailed() {
                        LocalNotifications.postNotification(new ConfirmSettingsLockFailedNotification());
                        // The screen is not closed here; onWindowFocusChanged closes it once the
                        // failure alert has been dismissed.
                        passwordFailed = true;
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling the prompt leaves the settings without showing them.
                        finish();
                    }
                });
    }

    /**
     * After a wrong password the screen closes once the user has dismissed the alert about it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && passwordFailed) {
            finish();
        }
    }

    private void prepareSpinner(int index, ArrayList<String> titles, ArrayList<Integer> values) {
        // titles and values must be in the same order, since a selected position indexes both.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(SPINNER_VIEWS[index]);
        spinner.setAdapter(adapter);
        // A stored value that is not an option (e.g. from a configure link) shows the default.
        int position = values.indexOf(prefs.getInt(SPINNER_KEYS[index], SPINNER_DEFAULTS[index]));
        spinner.setSelection(position >= 0 ? position : values.indexOf(SPINNER_DEFAULTS[index]));
        spinnerValues.add(values);
    }

    private boolean hasPin() {
        String pin = prefs.getString(Settings.SECURITY_PIN, null);
        // An empty stored string counts as no PIN.
        return pin != null && pin.length() > 0;
    }

    private void updatePinButton() {
        pinButton.setText(Language.get(hasPin() ? "Pin.Reset.Title" : "Pin.Create.Title"));
    }

    private void storeFingerprintEnabled(boolean enabled) {
        prefs.edit().putBoolean(TOUCH_ID_ENABLED, enabled).apply();
        // The inactivity handler is reset after every fingerprint change.
        Application.instance().resetInactivityHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, so a cancelled fingerprint check leaves the switch
        // off, as onClick set it.
        if (data == null) {
            return;
        }
        // Only a saved new PIN refreshes the button text. The default -1 never equals an ordinal.
        if (requestCode == Settings.INTENT_REQUEST_FOR_PIN_LOCK_ACTIVITY
                && data.getIntExtra("ResultMode", -1) == PinLockActivity.ResultMode.SaveNewPin.ordinal()) {
            updatePinButton();
        } else if (requestCode == Settings.INTENT_REQUEST_FOR_FINGERPRINT_ACTIVITY) {
            // Any outcome other than Success, including a missing extra, turns the switch and the
            // stored flag off.
            boolean success = data.getIntExtra("FingerprintResult", -1) == FingerprintActivity.FingerprintResult.Success.ordinal();
            fingerprintSwitch.setChecked(success);
            storeFingerprintEnabled(success);
        }
    }

    private boolean save() {
        int port;
        try {
            // A port that is not a whole number, including an empty field, shows an alert and
            // saves nothing.
            port = Integer.parseInt(((EditText) findViewById(R.id.settingsPort)).getText().toString());
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this).setTitle(Language.get("Error.AlertTitle")).setMessage(Language.get("Network.ErrorInvalidPort"))
                    .setPositiveButton(Language.get("System.OK"), null).show();
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Settings.HOSTNAME, ((EditText) findViewById(R.id.settingsHostname)).getText().toString());
        editor.putInt(Settings.PORT, port);
        editor.putString(Settings.PASSWORD, ((EditText) findViewById(R.id.settingsPassword)).getText().toString());
        editor.putString(Settings.UNIT_ID, ((EditText) findViewById(R.id.settingsUnitId)).getText().toString());
        for (int i = 0; i < BOOLEAN_KEYS.length; i++) {
            editor.putBoolean(BOOLEAN_KEYS[i], ((CompoundButton) findViewById(BOOLEAN_VIEWS[i])).isChecked());
        }
        // Developer mode is stored as the string "developer" or "production".
        editor.putString(Settings.DEVICE_MODE, ((CompoundButton) findViewById(R.id.settingsDeveloperMode)).isChecked() ? "developer" : "production");
        for (int i = 0; i < SPINNER_KEYS.length; i++) {
            int position = ((Spinner) findViewById(SPINNER_VIEWS[i])).getSelectedItemPosition();
            // The selected position is mapped back to the option value, so the stored number is
            // the value itself and not its position.
            editor.putInt(SPINNER_KEYS[i], spinnerValues.get(i).get(position));
        }
        // commit() writes synchronously, so the values are stored before the inactivity handler is
        // reset and before connect() runs.
        editor.commit();

        // The inactivity lock may have been switched on, off or to another time.
        Application.instance().resetInactivityHandler();
        return true;
    }

    private void connect() {
        try {
            // Any exception from connecting is shown in an alert with its localized message
            // instead of propagating.
            Server.instance(this).connectWithErrorMessages();
        } catch (Exception e) {
            new AlertDialog.Builder(this).setTitle(Language.get("Network.ConnectionError")).setMessage(e.getLocalizedMessage()).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered only while the screen is resumed, paired with the removal in
        // onPause.
        LocalNotifications.addObserver(ServerHandshakeSuccessfulNotification.NAME, connectionObserver);
        LocalNotifications.addObserver(ServerHandshakeFailedNotification.NAME, connectionObserver);
        LocalNotifications.addObserver(ServerConnectionFailedNotification.NAME, connectionObserver);
    }

    @Override
    protected void onPause() {
        LocalNotifications.removeObserver(connectionObserver);
        super.onPause();
    }
}
