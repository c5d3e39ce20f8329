/*
 * Registers tracking under its class name and finishes at once in onCreate, without showing any
 * layout.
 */
package com.garlaria.client;

import android.os.Bundle;

import com.quanolix.android.TrackedActivity;

public class ResumeFromNotificationActivity extends TrackedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setupTracking(this.getClass().getSimpleName());

        finish();
    }
}
