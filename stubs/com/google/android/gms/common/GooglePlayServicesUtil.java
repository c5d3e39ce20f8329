/*
 * Stand-in for Google Play services' availability check (see ConnectionResult for why it is not the served one).
 * The only Play service the app uses here is the Maps stand-in in this folder, which is always there.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Builds a dialog for any code here, where the real method returns null for codes the user
	 * cannot resolve.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
