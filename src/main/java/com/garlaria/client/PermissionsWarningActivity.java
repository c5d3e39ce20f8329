/*
 * Shows the state of four permissions (camera, fine location, external storage write and audio
 * recording) as reported by PermissionService, and offers either a button that requests
 * permissions or one that opens this app's system settings page. Views and click handlers are
 * wired once in onCreate, while the statuses are read again on every onResume, so the screen
 * updates when the user comes back from the settings page or the permission prompt. A DENIED
 * status takes precedence and shows the settings section; otherwise a NOT_GRANTED status shows the
 * grant section; if neither occurs, the activity closes itself.
 */
package com.garlaria.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.services.PermissionService;
import com.quanolix.android.Language;
import com.quanolix.android.TrackedActivity;

import java.util.HashMap;

public class PermissionsWarningActivity extends TrackedActivity {

    public Button cancelButton1;
    public Button cancelButton2;
    public LinearLayout sectionManageUngrantedPermissions;
    public LinearLayout sectionManageDeniedPermissions;
    public Button buttonGrantPermissions;
    public Button buttonOpenAppSettings;
    public TextView labelPermissionCamera;
    public TextView labelPermissionLocation;
    public TextView labelPermissionStorage;
    public TextView labelPermissionMicrophone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking is registered under the simple class name.
        super.setupTracking(this.getClass().getSimpleName());

        // The layout must contain every id looked up below; any missing id leaves a null view, and
        // setting its listener or text then throws.
        setContentView(R.layout.permissions_warning_activity_layout);

        //-- TRANSLATE CONTROL NAMES

        Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

        //-- INITIALISE VIEWS

        labelPermissionCamera = (TextView) findViewById(R.id.labelPermissionCamera);
        labelPermissionLocation = (TextView) findViewById(R.id.labelPermissionLocation);
        labelPermissionStorage = (TextView) findViewById(R.id.labelPermissionStorage);
        labelPermissionMicrophone = (TextView) findViewById(R.id.labelPermissionMicrophone);

        sectionManageUngrantedPermissions = (LinearLayout) findViewById(R.id.sectionManageUngrantedPermissions);
        sectionManageDeniedPermissions = (LinearLayout) findViewById(R.id.sectionManageDeniedPermissions);

        cancelButton1 = (Button) findViewById(R.id.cancelButton1);
        cancelButton2 = (Button) findViewById(R.id.cancelButton2);

        // Both cancel buttons simply close the screen.
        cancelButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cancelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonGrantPermissions = (Button) findViewById(R.id.buttonGrantPermissions);
        buttonGrantPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedGrantPermissionsButton();
            }
        });

        buttonOpenAppSettings = (Button) findViewById(R.id.buttonOpenAppSettings);
        buttonOpenAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedManageAppSettingsButton();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        //-- REFRESH THE PERMISSION STATES EACH TIME THIS ACTIVITY RESUMES

        HashMap<String, PermissionService.PermissionStatus> permissionStatuses = PermissionService.getPermissionsStatuses();

        // A permission missing from the map gives null, which matches neither status check and is
        // shown as "Allowed".
        PermissionService.PermissionStatus cameraStatus = permissionStatuses.get(Manifest.permission.CAMERA);
        PermissionService.PermissionStatus locationStatus = permissionStatuses.get(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionService.PermissionStatus storageStatus = permissionStatuses.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionService.PermissionStatus microphoneStatus = permissionStatuses.get(Manifest.permission.RECORD_AUDIO);

        boolean isSectionGrantPermissionsRequired = false;
        boolean isSectionLoadAppSettingsRequired = false;

        // Each label is reset to "Allowed" before the checks, so a permission granted since the
        // last resume no longer shows its old state.
        labelPermissionCamera.setText("Allowed");
        labelPermissionCamera.setTextColor(Color.BLACK);
        if (cameraStatus == PermissionService.PermissionStatus.NOT_GRANTED) {
            labelPermissionCamera.setText("Not granted");
            labelPermissionCamera.setTextColor(Color.GRAY);
            isSectionGrantPermissionsRequired = true;
        }
        else
            if (cameraStatus == PermissionService.PermissionStatus.DENIED) {
                labelPermissionCamera.setText("Denied");
                labelPermissionCamera.setTextColor(Color.RED);
                isSectionLoadAppSettingsRequired = true;
            }

        labelPermissionLocation.setText("Allowed");
        labelPermissionLocation.setTextColor(Color.BLACK);
        if (locationStatus == PermissionService.PermissionStatus.NOT_GRANTED) {
            labelPermissionLocation.setText("Not granted");
            labelPermissionLocation.setTextColor(Color.GRAY);
            isSectionGrantPermissionsRequired = true;
        }
        else
        if (locationStatus == PermissionService.PermissionStatus.DENIED) {
            labelPermissionLocation.setText("Denied");
            labelPermissionLocation.setTextColor(Color.RED);
            isSectionLoadAppSettingsRequired = true;
        }

        // Storage is judged by the write permission alone.
        labelPermissionStorage.setText("Allowed");
        labelPermissionStorage.setTextColor(Color.BLACK);
        if (storageStatus == PermissionService.PermissionStatus.NOT_GRANTED) {
            labelPermissionStorage.setText("Not granted");
            labelPermissionStorage.setTextColor(Color.GRAY);
            isSectionGrantPermissionsRequired = true;
        }
        else
            if (storageStatus == PermissionService.PermissionStatus.DENIED) {
                labelPermissionStorage.setText("Denied");
                labelPermissionStorage.setTextColor(Color.RED);
                isSectionLoadAppSettingsRequired = true;
            }

        labelPermissionMicrophone.setText("Allowed");
        labelPermissionMicrophone.setTextColor(Color.BLACK);
        if (microphoneStatus == PermissionService.PermissionStatus.NOT_GRANTED) {
            labelPermissionMicrophone.setText("Not granted");
            labelPermissionMicrophone.setTextColor(Color.GRAY);
            isSectionGrantPermissionsRequired = true;
        }
        else
            if (microphoneStatus == PermissionService.PermissionStatus.DENIED) {
                labelPermissionMicrophone.setText("Denied");
                labelPermissionMicrophone.setTextColor(Color.RED);
                isSectionLoadAppSettingsRequired = true;
            }

        // Denied outranks not granted: with the camera NOT_GRANTED and location DENIED, only the
        // settings section is visible. If every status is neither, the activity finishes, so it is
        // never shown with nothing to fix.
        if (isSectionLoadAppSettingsRequired) {
            sectionManageUngrantedPermissions.setVisibility(View.GONE);
            sectionManageDeniedPermissions.setVisibility(View.VISIBLE);
        }
        else
        if (isSectionGrantPermissionsRequired) {
            sectionManageUngrantedPermissions.setVisibility(View.VISIBLE);
            sectionManageDeniedPermissions.setVisibility(View.GONE);
        }
        else finish();
    }

    private void clickedManageAppSettingsButton() {
        // Opens this app's details page in system settings, identified by a "package:" URI built
        // from the package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));

        startActivity(intent);
    }

    private void clickedGrantPermissionsButton() {
        askPermissions();
    }

    /**
     * The annotation marks this for API 23, where Activity.requestPermissions was added.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        // The request covers a wider list than the four statuses shown on screen.
        String permissionList[] = new String[] {
                "android.permission.VIBRATE",
                "android.permission.INTERNET",
                "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.GET_TASKS",
                "android.permission.RECORD_AUDIO",
                "android.permission.MICROPHONE",
                "android.permission.ACCESS_GPS",
                "android.permission.ACCESS_LOCATION",
                "android.permission.USE_FINGERPRINT",
                "com.google.android.providers.gsf.permission.READ_GSERVICES"
            };

        // The labels are not updated from the request result here; they are refreshed in onResume
        // when the activity returns to the foreground.
        requestPermissions(permissionList, 200);
    }
}
