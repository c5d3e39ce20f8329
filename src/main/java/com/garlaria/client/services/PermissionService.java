package com.garlaria.client.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garlaria.client.PermissionsWarningActivity;
import com.garlaria.client.exceptions.PermissionRequiredException;
import com.quanolix.android.Application;

import java.util.HashMap;
import java.util.Map;

public class PermissionService {

    public enum PermissionStatus {
        GRANTED,
        NOT_GRANTED,
        DENIED
    }

    public static final String PERMISSION_MISSING_EXCEPTION_NAME               =    "exceptionPermissionMissing";

    private static final String k_PERMISSION_CAMERA = "camera";
    private static final String k_PERMISSION_LOCATION = "location";
    private static final String k_PERMISSION_STORAGE = "storage";

    private Activity currentActivity;

    /**
     * Before API 23 permissions are granted at install, so every check passes.
     */
    public static boolean hasAllPermissions() {
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            // It is single requested permission mode so no need to check if permission is granted
            return true;
        }

        HashMap<String, PermissionStatus> permissionStatuses = getPermissionsStatuses();

        // Any status other than GRANTED, whether DENIED or NOT_GRANTED, makes the whole check
        // fail.
        for( Map.Entry<String, PermissionStatus> permissionStatus : permissionStatuses.entrySet()) {
            if(permissionStatus.getValue() != PermissionStatus.GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasCameraPermissions() {
        boolean hasAllPermissions = true;
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            // It is single requested permission mode so no need to check if permission is granted
            return true;
        }

        // Only the rationale check needs the current activity; without one a missing permission is DENIED.
        Activity currentActivity = Application.instance().getCurrentActivity();
        //add permissions to array the application should use

        String[] permissions = {Manifest.permission.CAMERA};
        if(getPermissionStatus(currentActivity, Manifest.permission.CAMERA) != PermissionStatus.GRANTED) {
            hasAllPermissions = false;
        }

        return hasAllPermissions;
     }

    public static void displayPermissionRequest() {
        Activity currentActivity = Application.instance().getCurrentActivity();
        Intent intent = new Intent();
        intent.setClass(currentActivity, PermissionsWarningActivity.class);
        currentActivity.startActivity(intent);
    }

    /**
     * Only these four permissions count toward hasAllPermissions, while askPermissions asks for a
     * much wider set.
     */
    public static HashMap<String, PermissionStatus> getPermissionsStatuses() {

        Activity currentActivity = Application.instance().getCurrentActivity();
        //add permissions to array the application should use

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
        HashMap<String, PermissionStatus> permissionStatuses = new HashMap<String, PermissionStatus>();

        for (String permission : permissions ) {
            PermissionStatus newStatus = getPermissionStatus( currentActivity, permission);
            // Add it to the map
            permissionStatuses.put(permission, newStatus);
        }

        return permissionStatuses;
    }

    /**
     * This method checks the statuses of the permission.  It also notifies the caller if the user can increase
     * the level of permission with a configuration change.
     * @param activity
     * @param permission
     * @return The status of the requested permission.
     */
    private static PermissionStatus getPermissionStatus( Activity activity, String permission) {

        try {
            if (ContextCompat.checkSelfPermission(Application.instance(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return PermissionStatus.NOT_GRANTED;
                } else {
                    return PermissionStatus.DENIED;
                }
            }
        } catch (Exception e) {
            Log.e("mds", e.getLocalizedMessage());
        }
        return PermissionStatus.GRANTED;
    }

    /**
     * The request code 200 has to match what the activity checks in its permission result
     * callback.
     */
    @TargetApi(23)
    // asks the user the permissions
    protected static void askPermissions(Activity activity) {

        //add permissions to array the application should use
        String[] permissions = {
                               android.Manifest.permission.VIBRATE,
                               android.Manifest.permission.INTERNET,
                               android.Manifest.permission.CAMERA,
                               android.Manifest.permission.READ_EXTERNAL_STORAGE,
                               android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                               android.Manifest.permission.ACCESS_FINE_LOCATION,
                               android.Manifest.permission.ACCESS_WIFI_STATE,
                               android.Manifest.permission.ACCESS_NETWORK_STATE,
                               android.Manifest.permission.ACCESS_COARSE_LOCATION,
                               android.Manifest.permission.GET_TASKS,
                               android.Manifest.permission.RECORD_AUDIO,
                               "android.permission.MICROPHONE",
                               "android.permission.ACCESS_GPS",
                               "android.permission.ACCESS_LOCATION",
                               android.Manifest.permission.USE_FINGERPRINT,
                               "com.google.android.providers.gsf.permission.READ_GSERVICES"};

        //noinspection all
        activity.requestPermissions( permissions , 200);
    }

    /**
     * Throws a PermissionRequiredException for the given permission.
     * @param permission
     * @throws Exception
     */
    public static void throwPermissionMissingException (String permission) throws Exception {
        throw new PermissionRequiredException(permission);
    }
}
