/*
 * Shows a four-digit PIN pad that either unlocks the app or manages the PIN stored under the
 * "security_pin" preference, chosen by a ViewMode ordinal in the launching intent. Digit presses
 * collect in inputText, and each fourth digit runs the check for the current mode; a failed check
 * clears the entry and resets the circles. Fingerprint success and a force-close notification
 * arrive through LocalNotifications observers. Every exit sets RESULT_OK with a ResultMode ordinal
 * in the "ResultMode" extra, and every finish resets the application's inactivity handler.
 */
package com.garlaria.client.InactivityLock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlaria.client.R;
import com.quanolix.android.Application;
import com.quanolix.android.Language;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.TrackedActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

// PIN Lock
public class PinLockActivity extends TrackedActivity {

    static final String[] buttonStrings = {
            "1", "2", "3",
            "4", "5", "6",
            "7", "8", "9",
            "Cancel", "0"
    };

    // **********************************************
    // ViewMode

    /**
     * Mode for how to display the view.
     */
    public enum ViewMode {
        /** Basic mode for user entering an existing PIN. */
        UnlockApp,
        /** Mode used to enter a new PIN. */
        CreateSecurityPIN,
        /** Mode used to reset an existing PIN and replace with new PIN. */
        ResetSecurityPIN,
        /** Mode for when just checking if an existing PIN is correct. */
        EnterExistingSecurityPIN
    }

    // **********************************************
    // Handling results

    /**
     * Mode for how the result was handled.
     */
    public enum ResultMode {
        /**
         * Callers read these values back as ordinals from the "ResultMode" extra, so the constants
         * must keep their order.
         */
        AttemptToUnlockWithPin,
        CloseLockedScreen,
        SaveNewPin,
        /** User cancelled entering the pin. */
        CancelSetPin,
        /** User successfully authenticated the existing pin. */
        ConfirmedExistingPin

    }

    private ArrayList<Button> listPasscodeButtons;
    /**
     * Holds the stored PIN in every mode except UnlockApp. Once a reset has been verified it is
     * set to null, which sends the next four digits into the create branch.
     */
    private String existingPin;
    /**
     * Holds the digits typed so far. It is cleared on resume, on each prompt change and after
     * every failed check.
     */
    private String inputText;
    /**
     * Holds the first entry of a new PIN while it awaits confirmation; null means the next four
     * digits are that first entry.
     */
    private String newPin;
    /**
     * This value is decoded from the intent's ordinal, so the enum order is part of the contract
     * with callers. onCreate also relies on UnlockApp being first and treats every later mode as
     * PIN management.
     */
    private ViewMode viewMode;

    private Button cancelButton;
    private Button fingerprintButton;
    private TextView viewStatusMessage;

    private CircleView circle1;
    private CircleView circle2;
    private CircleView circle3;
    private CircleView circle4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setupTracking(this.getClass().getSimpleName());

        setContentView(R.layout.pin_lock_view);
        Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

        viewMode = ViewMode.UnlockApp;
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when the key is absent, which selects UnlockApp; a value outside 0
            // to 3 throws from the array lookup.
            int tmpInt = getIntent().getExtras().getInt("ViewMode");
            viewMode = ViewMode.values()[tmpInt];
        }

        viewStatusMessage = findViewById(R.id.statusMessage);

        listPasscodeButtons = new ArrayList<Button>();
        // Buttons are found by the resource names passcode0 to passcode9. Each click passes the
        // button's own label text, so the label is what gets appended to the PIN.
        for (int i = 0; i < 10; i++) {

            Button buttonPasscode = findViewById(
                    getResources().getIdentifier("passcode" + i, "id", getPackageName())
            );
            buttonPasscode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String theChar = ((Button)v).getText().toString();
                    PinLockActivity.this.clickedPasscodeButton(theChar);
                }
            });
            listPasscodeButtons.add(buttonPasscode);
        }

        cancelButton = findViewById(R.id.passcodeCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PinLockActivity.this.clickedCancelButton();
            }
        });
        fingerprintButton = findViewById(R.id.passcodeFingerprint);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PinLockActivity.this.clickedFingerprintButton();
            }
        });

        circle1 = findViewById(R.id.circle1);
        circle2 = findViewById(R.id.circle2);
        circle3 = findViewById(R.id.circle3);
        circle4 = findViewById(R.id.circle4);

        SharedPreferences sp = Application.instance().getSharedPreferences();
        // Every mode after UnlockApp loads the stored PIN. In CreateSecurityPIN with a PIN already
        // stored, existingPin is non-null, so the pad first demands the old PIN exactly as the
        // reset flow does.
        if (viewMode.ordinal() > ViewMode.UnlockApp.ordinal()) {
            existingPin = sp.getString("security_pin", null);
            if (viewMode == ViewMode.ResetSecurityPIN) {
                prepareReset();
            }
            else if (viewMode == ViewMode.CreateSecurityPIN) {
                prepareCreate();
            }
            else if (viewMode == ViewMode.EnterExistingSecurityPIN) {
                prepareEnterExisting();
            }
        }
        else {
            String tmpPin = sp.getString("security_pin", null);
            // With no stored PIN there is nothing to check, so the lock clears itself straight
            // away and the activity finishes with CloseLockedScreen.
            if (tmpPin == null || tmpPin.length() == 0) {
                attemptSucceeded();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A partial entry is dropped when the screen returns, but the circles are not reset here.
        inputText = "";

        if (viewMode == ViewMode.UnlockApp) {

            boolean canUseFingerprint = (
                    Application.instance().isReadyToUseFingerprintAuthentication() &&
                            Application.instance().isFingerprintEnabledByUser()
            );
            if (canUseFingerprint) {
                this.fingerprintButton.setVisibility(View.VISIBLE);

                // In unlock mode the success observer is registered and listening starts at once,
                // without waiting for the fingerprint button.
                LocalNotifications.addObserver("FingerprintRequestSuccessful", observerTouchIdSuccess);
                this.startListeningForFingerprint();
            }
            else {
                this.fingerprintButton.setVisibility(View.INVISIBLE);
            }

            this.cancelButton.setVisibility(View.INVISIBLE);
        }
        else {
            this.cancelButton.setVisibility(View.VISIBLE);
        }

        // The force-close observer is added on every resume and removed on every pause, so a
        // force-close only acts while this screen is in the foreground.
        LocalNotifications.addObserver("ApplicationForceCloseLockScreenNotification", observerForceClose);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalNotifications.removeObserver(this.observerForceClose);
    }

    @Override
    public void onDestroy() {
        // The fingerprint observers are removed only here, which covers the case where neither
        // fired and removed itself.
        LocalNotifications.removeObserver("FingerprintRequestSuccessful", observerTouchIdSuccess);
        LocalNotifications.removeObserver("FingerprintRequestSuccessful", observerTouchIdConfirmedExisting);

        super.onDestroy();
    }

    private void clickedPasscodeButton(String theStr) {

        if (theStr.equalsIgnoreCase("cancel")) {
            finishWithCancelSetPin();
        }
        else {
            inputText += theStr;
            updateCircles();

            // Checks run once the input reaches four digits, and every branch below either clears
            // inputText or finishes the activity.
            if (inputText.length() >= 4) {

                if (viewMode == ViewMode.UnlockApp) {
                    if (attemptToUnlockWithPin(inputText)) {
                        attemptSucceeded();
                    }
                    else {
                        attemptFailed();
                    }
                }
                else if (viewMode == ViewMode.EnterExistingSecurityPIN) {
                    if (existingPin.equalsIgnoreCase(inputText)) {
                        finishWithConfirmedExistingPin();
                    }
                    else {
                        errorConfirmExistingPinFailed();
                    }
                }

                else if (existingPin != null && existingPin.length() > 0) {
                    // Check if valid.
                    if (existingPin.equalsIgnoreCase(inputText)) {
                        // Clearing existingPin routes the next four digits to the create branch
                        // below, which asks for the new PIN twice.
                        existingPin = null;
                        prepareCreate();
                    }
                    else {
                        errorResetFailed();
                    }
                }
                // Create new.
                else {
                    // For example, a first entry of 1234 is held as newPin. Typing 1234 again
                    // saves it, while typing 1243 clears newPin so both entries start over.
                    if (newPin == null) {
                        // Store and ask user to confirm.
                        newPin = inputText;
                        prepareConfirmation();
                    }
                    else {
                        if (newPin.equalsIgnoreCase(inputText)) {
                            finishAndSaveNewPin(inputText);
                        }
                        else {
                            errorUnmatchedPins();
                        }
                    }
                }
            }
        }
    }

    private void prepareCreate() {
        setTitle(Language.get("Pin.Create.Title"));
        this.viewStatusMessage.setText(Language.get("Pin.Create.Status"));

        inputText = "";
        resetCirclesWithSuccess();
    }

    private void prepareConfirmation() {

        this.viewStatusMessage.setText(Language.get("Pin.Create.StatusConfirm"));
        inputText = "";

        resetCirclesWithSuccess();
    }

    private void errorUnmatchedPins() {

        // Dropping newPin means a mismatch forces both entries to be typed again, not just the
        // confirmation.
        this.newPin = null;
        this.viewStatusMessage.setText(Language.get("Pin.Create.ErrorUnmatchedPins"));
        inputText = "";

        resetCirclesWithError();
    }

    private void prepareReset() {
        setTitle(Language.get("Pin.Reset.Title"));
        this.viewStatusMessage.setText(Language.get("Pin.Reset.Status"));

        inputText = "";
        resetCirclesWithSuccess();
    }

    private void errorResetFailed() {

        this.newPin = null;
        this.viewStatusMessage.setText(Language.get("Pin.Reset.ErrorResetFailed"));
        inputText = "";

        resetCirclesWithError();
    }

    private void prepareEnterExisting() {
        setTitle(Language.get("Pin.Existing.Title"));
        this.viewStatusMessage.setText(Language.get("Pin.Reset.Status"));

        inputText = "";
        resetCirclesWithSuccess();

        // In this mode a fingerprint uses the confirmed-existing observer, so a match ends with
        // ConfirmedExistingPin rather than unlocking.
        boolean canUseFingerprint = (
                Application.instance().isReadyToUseFingerprintAuthentication() &&
                        Application.instance().isFingerprintEnabledByUser()
        );
        if (canUseFingerprint) {
            this.fingerprintButton.setVisibility(View.VISIBLE);

            LocalNotifications.addObserver("FingerprintRequestSuccessful", observerTouchIdConfirmedExisting);
            this.startListeningForFingerprint();
        }
    }

    private void resetCirclesWithSuccess() {
        this.resetCircles(false);
    }

    private void resetCirclesWithError() {
        this.resetCircles(true);
    }

    private void resetCircles(boolean showError) {

        this.circle1.reset();
        this.circle2.reset();
        this.circle3.reset();
        this.circle4.reset();
    }

    private void updateCircles() {

        // Circles are only filled here, never emptied, which is why every failure path calls
        // resetCircles.
        int inputLength = this.inputText.length();

        if (inputLength >= 1) { this.circle1.setCompleted(); }
        if (inputLength >= 2) { this.circle2.setCompleted(); }
        if (inputLength >= 3) { this.circle3.setCompleted(); }
        if (inputLength >= 4) { this.circle4.setCompleted(); }
    }

    private boolean attemptToUnlockWithPin(String strPin) {

        SharedPreferences sp = Application.instance().getSharedPreferences();
        String savedPin = sp.getString("security_pin", null);
        // A stored PIN counts only if it has exactly four characters. With no stored value, or any
        // other length such as "12345", every four-digit entry unlocks.
        boolean pinEnabled = (savedPin != null && savedPin.length() == 4);

        if (!pinEnabled) {
            return true;
        }
        else {
            // Actual comparison and determination of user defined PIN vs typed one.
            return (savedPin.equalsIgnoreCase(strPin));
        }
    }

    private void attemptFailed() {

        this.viewStatusMessage.setText(Language.get("LockedView.StatusFailedAttempt"));
        inputText = "";

        resetCirclesWithError();
    }

    private void attemptSucceeded() {

        // The locked flag is cleared before finishing in every mode, including the PIN-management
        // modes reached through the force-close notification.
        SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
        editor.putBoolean("is_app_locked", false);
        editor.apply();

        // In management modes a success saves a pending newPin if there is one and otherwise
        // reports CancelSetPin; unlock mode returns CloseLockedScreen.
        if (viewMode.ordinal() > ViewMode.UnlockApp.ordinal()) {
            // save the pin as well
            if (this.newPin == null) {
                finishWithCancelSetPin();
            }
            else {
                this.finishAndSaveNewPin(this.newPin);
            }
        }
        else {
            // do normal exit
            finishAndResumeApplication();
        }
    }

    private void finishAndSaveNewPin(String strNewPin) {

        SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
        editor.putString("security_pin", strNewPin);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        editor.apply();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResultMode", ResultMode.SaveNewPin.ordinal());
        // Every outcome uses RESULT_OK, so callers can tell them apart only by the ResultMode
        // extra.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void finishAndResumeApplication() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResultMode", ResultMode.CloseLockedScreen.ordinal());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void finishWithConfirmedExistingPin() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResultMode", ResultMode.ConfirmedExistingPin.ordinal());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void finishWithCancelSetPin() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResultMode", ResultMode.CancelSetPin.ordinal());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void errorConfirmExistingPinFailed() {

        this.viewStatusMessage.setText(Language.get("Pin.Existing.ErrorFailed"));
        this.inputText = "";

        this.resetCirclesWithError();
    }

    // **********************************************

    /**
     * Override the back button.
     */
    @Override
    public void onBackPressed() {
        // Back press is ignored while the PIN lock is forced to be on.
        if (viewMode != ViewMode.UnlockApp) {
            // In UnlockApp super is never called, so Back leaves the lock screen in place; the
            // other modes report CancelSetPin.
            finishWithCancelSetPin();
        }
    }

    /**
     * Override the finish activity call so that we make sure to update the inactivity handler.
     */
    @Override
    public void finish() {
        super.finish();

        // Every finishWith and finishAnd helper ends here, so closing the screen by any route also
        // calls resetInactivityHandler.
        Application.instance().resetInactivityHandler();
    }

    private void clickedCancelButton() {

        finishWithCancelSetPin();
    }

    private void clickedFingerprintButton() {

        SharedPreferences shrdPrfs = Application.instance().getSharedPreferences();
        // The tap is gated on the "touch_id_enabled" preference, and does nothing while it is
        // false.
        boolean isTouchIdEnabled = shrdPrfs.getBoolean("touch_id_enabled", false);
        if (isTouchIdEnabled) {
            // The observer choice follows the mode: confirming an existing PIN reports
            // ConfirmedExistingPin, while any other mode goes through attemptSucceeded.
            if (viewMode == ViewMode.EnterExistingSecurityPIN) {
                LocalNotifications.addObserver("FingerprintRequestSuccessful", observerTouchIdConfirmedExisting);
            }
            else {
                LocalNotifications.addObserver("FingerprintRequestSuccessful", observerTouchIdSuccess);
            }
            Application.instance().requestFingerprint();
        }
    }

    private void startListeningForFingerprint() {

        Application.instance().startListeningForFingerprint();
    }

    // **********************************************
    // Observers

    private final Observer observerForceClose = new Observer() {

        // In a PIN-management mode this path ends with SaveNewPin when a newPin is pending, and
        // otherwise with CancelSetPin.
        @Override
        public void update(Observable observable, Object data) {

            // Forcing it to close means we go straight back in.
            attemptSucceeded();
        }
    };


    private final Observer observerTouchIdSuccess = new Observer() {

        @Override
        public void update(Observable observable, Object data) {

            // The observer removes itself before acting, so it reacts to a single success
            // notification.
            LocalNotifications.removeObserver("FingerprintRequestSuccessful", observerTouchIdSuccess);
            attemptSucceeded();
        }
    };

    private final Observer observerTouchIdConfirmedExisting = new Observer() {

        @Override
        public void update(Observable observable, Object data) {

            // This observer removes itself the same way, and finishes with ConfirmedExistingPin
            // without touching the lock flag or the stored PIN.
            LocalNotifications.removeObserver("FingerprintRequestSuccessful", observerTouchIdConfirmedExisting);
            finishWithConfirmedExistingPin();
        }
    };
}
