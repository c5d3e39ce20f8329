/*
 * Shows what is still missing before fingerprint security can be used and lets the user close the
 * screen. onCreate sets up the layout, its localized texts and the close button. onResume runs the
 * three checks again each time the screen returns to the front, so changes made elsewhere are
 * reflected on return.
 */
package com.quanolix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garronor.iomobile.mda.R;

public class SetupFingerprintSecurityActivity extends TrackedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking is set up under the class's simple name.
        super.setupTracking(getClass().getSimpleName());

        setContentView(R.layout.setup_fingerprint_security_activity);

        // Localizes every view under the content root, after the layout has been set.
        Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

        Button closeButton = (Button)findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts as true and becomes false if any check fails; each failing check shows its own
        // section, and a passing one hides it.
        boolean setupCompleted = true;
        LinearLayout sectionPermission = (LinearLayout)findViewById(R.id.sectionPermission);
        LinearLayout sectionScreenLock = (LinearLayout)findViewById(R.id.sectionScreenLock);
        LinearLayout sectionFingerprint = (LinearLayout)findViewById(R.id.sectionFingerprint);

        if (!Application.instance().isAppPermittedToUseFingerprint()) {
            setupCompleted = false;
            sectionPermission.setVisibility(View.VISIBLE);
        }
        else
        {
            sectionPermission.setVisibility(View.GONE);
        }

        if  (!Application.instance().isDeviceSecurityLockEnabled()) {
            setupCompleted = false;
            sectionScreenLock.setVisibility(View.VISIBLE);
        }
        else
        {
            sectionScreenLock.setVisibility(View.GONE);
        }

        if (!Application.instance().hasConfiguredDeviceFingerprint()) {
            setupCompleted = false;
            sectionFingerprint.setVisibility(View.VISIBLE);
        }
        else
        {
            sectionFingerprint.setVisibility(View.GONE);
        }

        // The description text is replaced only when all three checks pass.
        if (setupCompleted) {
            ((TextView) findViewById(R.id.labelDescriptionSetupSecurity)).setText(Language.get("Fingerprint.LabelDescriptionSetupComplete"));
        }
    }
}
