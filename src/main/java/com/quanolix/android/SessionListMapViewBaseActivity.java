/*
 * Session list base for the map screen, built on AppCompatActivity rather than the observer base
 * that SessionListBaseActivity uses, with public state that other code can set directly. Its
 * segmented control, search bar and changeView follow the same flow as SessionListBaseActivity.
 * The controls update searchString or sessionStatusFilter and call the empty reloadView hook, and
 * changeView finishes this screen and reopens the project in the chosen view. It differs in three
 * ways: status counts cover every session rather than one parent GUID, button labels use fixed
 * English text, and changing the filter does not clear selections.
 */
package com.quanolix.android;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Project;

import net.garronor.iomobile.mda.R;

public class SessionListMapViewBaseActivity extends AppCompatActivity implements ISessionListBaseActivity {
	public String searchString = null;
	public Database database = null;
    /**
     * Null until set. The segmented control then checks Active, but changeView reads getVal and so
     * needs it set.
     */
    public Database.SessionStatus sessionStatusFilter = null;
    public Project project = null;

	/**
	 * Counts come from countSessionsByStatus over the whole database; a button reads "Sent (3)"
	 * when three sessions have that status.
	 */
	public void prepareSessionListSegmentedControl() {
		RadioButton activeSessionsBtn = (RadioButton) findViewById(R.id.button_active_sessions);
        if(activeSessionsBtn != null) {
            activeSessionsBtn.setText(String.format("Active (%d)", database.countSessionsByStatus(Database.SessionStatus.ACTIVE)));
        }
        RadioButton sentSessionsBtn = ((RadioButton) findViewById(R.id.button_sent_sessions));
        if(sentSessionsBtn != null) {
            sentSessionsBtn.setText(String.format("Sent (%d)", database.countSessionsByStatus(Database.SessionStatus.SENT)));
        }
        RadioButton deletedSessionsBtn = ((RadioButton) findViewById(R.id.button_deleted_sessions));
        if(deletedSessionsBtn != null) {
            deletedSessionsBtn.setText(String.format("Deleted (%d)", database.countSessionsByStatus(Database.SessionStatus.DELETED)));
        }
		
		if (sessionStatusFilter == Database.SessionStatus.SENT)
			sentSessionsBtn.setChecked(true);
		else if (sessionStatusFilter == Database.SessionStatus.DELETED)
			deletedSessionsBtn.setChecked(true);
		else
			activeSessionsBtn.setChecked(true);
	}
    public void prepareSessionListSearchBar(){
        final EditText searchBar = ((EditText) findViewById(R.id.searchBar));
        final Button searchBarClearButton = ((Button) findViewById(R.id.searchBarClearButton));
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        // Filled in before the watcher is attached, so restoring the text does not call
        // reloadView.
        if (searchString != null && searchString.length() > 0) {
            searchBar.setText(searchString);
            searchBarClearButton.setVisibility(View.VISIBLE);
        }
        searchBar.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    searchBarClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchBarClearButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                searchString = s.toString();
                reloadView();
            }
        });

        searchBarClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setText("");
            }
        });
    }

	/**
	 * Works like the list version, except that selections are kept when the filter changes.
	 */
	public void clickedSessionsSegmentControl(View v) {
		boolean checked = ((RadioButton) v).isChecked();
		Database.SessionStatus oldstatus = sessionStatusFilter;
		
		// Check which radio button was clicked
		switch(v.getId()) {
			case R.id.button_active_sessions:
				if(checked)
					sessionStatusFilter = Database.SessionStatus.ACTIVE;
					break;
			case R.id.button_sent_sessions:
				if(checked)
					sessionStatusFilter = Database.SessionStatus.SENT;
					break;
			case R.id.button_deleted_sessions:
				if(checked)
					sessionStatusFilter = Database.SessionStatus.DELETED;
					break;
		}
		
		// reload the view if something has actually changed.
		if (oldstatus != sessionStatusFilter) {
            // load the new sessions for the newly selected view
			reloadView();
		}
	}

    public void clearSelectedSessions() {
        // stubbed method
    }

    public void reloadView() {
        // stubbed method
    }

    /**
     * Builds the same intent and extras as SessionListBaseActivity.changeView; sessionStatusFilter
     * must be set because its getVal is read.
     */
    public void changeView(Project.PROJECT_VIEW_MODES viewMode) {
        project.setOpenAs(viewMode);
        Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_PROJECT",
                Uri.fromParts("project", project.path, null));
        intent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
        if (searchString != null && searchString.length() > 0) {
            intent.putExtra("searchString", String.valueOf(searchString));
        }
        Class activityClass = null;
        if (viewMode == Project.PROJECT_VIEW_MODES.map) {
            activityClass = MapViewDisplay.class;
            intent.putExtra("kmlPath", project.kmlPath());
            intent.putExtra("type", "GPSPoints");
        } else if (viewMode == Project.PROJECT_VIEW_MODES.calendar) {
            activityClass = CalendarView.class;
            intent.putExtra("calendarType", "month");
        } else {
            activityClass = SessionListActivity.class;
        }
        intent.setClass(this, activityClass);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
