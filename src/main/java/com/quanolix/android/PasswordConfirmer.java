/*
 * Asks the user to re-enter a password in a dialog and reports the outcome through a
 * PasswordConfirmable callback. confirmPassword reads the stored value from the application's
 * shared preferences and passes it to authenticateAgainstDeviceCredentials, which builds the
 * dialog. Pressing OK lets PasswordConfirmationListener compare the typed text with that value and
 * call onPasswordConfirmed, or show a wrong-password alert and call onPasswordFailed. onCancelled
 * comes from the dialog's cancel listener.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

@SuppressWarnings("unused")
public class PasswordConfirmer {

    public static interface PasswordConfirmable {
        public abstract void onPasswordConfirmed();
        public abstract void onPasswordFailed();
        public abstract void onCancelled();
    }

    /**
     * Used only as the view id of the EditText inside the dialog.
     */
    private static final int PASSWORD_ALERT_TEXT_VIEW_ID = 5;
    protected Context context;
    /**
     * Replaced by each new dialog and set to null on cancel; the OK listener keeps its own
     * reference, so the comparison does not read this field.
     */
    protected EditText textView;

    public PasswordConfirmer(Context context) {
        this.context = context;
    }

    /**
     * Reads the "password" preference once, at call time; a change to the stored value after this
     * does not affect a dialog that is already open.
     */
    public void confirmPassword(String title, String message, boolean showCancelButton, PasswordConfirmable confirmable) {
        SharedPreferences sharedPreferences = Application.instance().getSharedPreferences();
        String currentPassword = sharedPreferences.getString("password", "");

        authenticateAgainstDeviceCredentials(currentPassword, title, message, showCancelButton, confirmable);
    }

    public void authenticateAgainstDeviceCredentials(String password, String title, String message, boolean showCancelButton, final PasswordConfirmable confirmable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        textView = new EditText(context);
        textView.setEnabled(true);
        textView.setTransformationMethod(new PasswordTransformationMethod());
        textView.setId(PASSWORD_ALERT_TEXT_VIEW_ID);
        builder.setView(textView);

        // The expected password, the field and the callback are captured in the listener now, so
        // OK checks this dialog's own input.
        builder.setPositiveButton(Language.get("System.OK"), new PasswordConfirmationListener(password, textView, confirmable));

        if (showCancelButton) {
            // A null listener only dismisses the dialog.
            builder.setNegativeButton(Language.get("System.Cancel"), null);
        }

        AlertDialog confirmationDialog = builder.create();
        // Asks for the soft keyboard only once the dialog is showing, because the field has no
        // window to attach input to before then.
        confirmationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) Application.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Runs when the dialog is cancelled, for example with the back key, and then drops the
        // field reference.
        confirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                confirmable.onCancelled();
                textView = null;
            }
        });
        confirmationDialog.show();
    }

    class PasswordConfirmationListener implements DialogInterface.OnClickListener {
        String savedPassword;
        TextView textView;
        PasswordConfirmable confirmable;

        public PasswordConfirmationListener(String password, TextView view, PasswordConfirmable confirmable) {
            savedPassword = password;
            textView = view;
            this.confirmable = confirmable;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Exact, case-sensitive string equality with the saved value.
            if (textView.getText().toString().equals(savedPassword)) {
                confirmable.onPasswordConfirmed();
            } else {
                // On a mismatch the alert is shown and onPasswordFailed runs right away, without
                // waiting for the alert to close.
                AlertDialog.Builder passwordAlert = new AlertDialog.Builder(context);
                passwordAlert.setTitle(Language.get("Settings.UnlockFailedWrongPassword"));
                passwordAlert.setMessage(Language.get("Settings.UnlockFailedWrongPasswordMessage"));
                passwordAlert.setNegativeButton(Language.get("System.Cancel"), null);
                passwordAlert.show();
                confirmable.onPasswordFailed();
            }
        }
    }

}
