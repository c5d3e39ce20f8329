/*
 * Shows SessionCalendarActivity's session table, optionally limited to one parent's child
 * sessions. It publishes the list's cursor adapter in a static field while the screen is alive.
 * onCreate copies the intent extras into the inherited filter fields, lets the base class build
 * the list, then takes the adapter and prepares the controls and title. reloadView repeats the
 * refresh after a filter change. onClick sends the create button of a child list to
 * SessionActivity with the parent's details; everything else goes to the base class.
 */
package com.quanolix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import net.garronor.iomobile.mda.R;

/**
 * The session list opened by OPEN_PROJECT: the table of SessionCalendarActivity, limited to the
 * children of "parentUUID" when OneToManyPoint shows a parent's child sessions.
 */
public class SessionListActivity extends SessionCalendarActivity {

    /**
     * The list adapter of the newest list screen, for SyncDialog to requery; null when none is open.
     */
    public static CursorAdapter adapter;

    private CharSequence parentTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent filter and search must be set before the base class creates the list cursor.
        if (getIntent().getStringExtra("parentUUID") != null)
            parentUUID = getIntent().getStringExtra("parentUUID");
        parentTitle = getIntent().getCharSequenceExtra("parentTitle");
        searchString = getIntent().getStringExtra("searchString");
        super.onCreate(savedInstanceState);
        // The base onCreate can finish the activity, in which case the list and its adapter may
        // not exist, so nothing below runs.
        if (isFinishing())
            return;

        ListView list = (ListView) findViewById(R.id.sessions);
        // The list's adapter is a HeaderViewListAdapter wrapping the cursor adapter, so the cursor
        // adapter is taken from inside the wrapper.
        adapter = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        prepareSessionListSegmentedControl();
        prepareSessionListSearchBar();
        prepareNotificationView(this);
        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown so nothing requeries the adapter of a destroyed screen.
        adapter = null;
    }

    @Override
    public void reloadView() {
        updateCursorForNewSorting();
        prepareSessionListSegmentedControl();
        // New sessions can only be created while the list shows active sessions.
        findViewById(R.id.create).setEnabled(sessionStatusFilter == Database.SessionStatus.ACTIVE);
        updateTitle();
    }

    @Override
    public void onClick(View v) {
        // Anything other than the create button, or a list whose parentUUID is "0", keeps the base
        // class's handling.
        if ("0".equals(parentUUID) || v.getId() != R.id.create) {
            super.onClick(v);
            return;
        }
        // A child session is created under the parent, with the parent's linked values filled in.
        Intent intent = new Intent(Application.instance().getPackageName() + ".NEW_SESSION", Uri.fromParts(
                "project", project.path, null));
        intent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
        intent.putExtra("parentUUID", parentUUID);
        intent.putExtra("parentTitle", parentTitle);
        intent.putExtra("sessionValues", getIntent().getStringExtra("prePopulatePoints"));
        intent.setClass(this, SessionActivity.class);
        startActivityForResult(intent, 1);
    }

    private void updateTitle() {
        // For example, project title "Survey" and filter description "Active" give "Survey -
        // Active", and a parent title "Site A" makes it "Site A > Survey - Active".
        String title = String.format("%s - %s", project.getTitle(), sessionStatusFilter.getDescription());
        setTitle(parentTitle != null ? parentTitle + " > " + title : title);
    }
}
