/*
 * Base activity for session list screens: it provides shared setup that subclasses call, and the
 * reloadView and clearSelectedSessions hooks they override, which are empty here. It keeps the
 * search text and status filter as state. The segmented control and search bar write that state
 * and then call reloadView, and changeView passes it on to the next screen. Changing the view mode
 * finishes this activity and reopens the project through an OPEN_PROJECT intent aimed at the list,
 * calendar or map activity. It also offers a remote-uninstall prompt for projects that are not
 * linked, and tags crash reports with the current project.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.crashlytics.android.Crashlytics;
import com.quanolix.android.notifications.CloseIntentObserverActivity;
import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Project;

import net.garronor.iomobile.mda.R;

public class SessionListBaseActivity extends CloseIntentObserverActivity implements ISessionListBaseActivity {
	/**
	 * Current search text; null or empty means no search, and it is then not passed on by
	 * changeView.
	 */
	protected String searchString = null;
	protected Database database = null;
    /**
     * Has no default. Until it is set, the segmented control checks Active, but changeView reads
     * it through getVal and so needs it set.
     */
    protected Database.SessionStatus sessionStatusFilter;
    protected Project project = null;
    /**
     * Defaults to "0"; the status counts include only sessions whose parent GUID matches this
     * value.
     */
    protected String parentUUID = "0";

	/**
	 * Labels each status button with the count of sessions in that status under parentUUID. It
	 * then checks the button for the current filter, falling back to Active when the filter is
	 * neither Sent nor Deleted, including when it is null.
	 */
	public void prepareSessionListSegmentedControl() {
		RadioButton activeSessionsBtn = (RadioButton) findViewById(R.id.button_active_sessions);
        if(activeSessionsBtn != null) {
            activeSessionsBtn.setText(Language.getWithFormat("SessionList.SegmentControlActive", Integer.toString(database.countSessionsByStatusAndParentGuid(Database.SessionStatus.ACTIVE, parentUUID))));
        }
        RadioButton sentSessionsBtn = ((RadioButton) findViewById(R.id.button_sent_sessions));
        if(sentSessionsBtn != null) {
            sentSessionsBtn.setText(Language.getWithFormat("SessionList.SegmentControlSent", Integer.toString(database.countSessionsByStatusAndParentGuid(Database.SessionStatus.SENT, parentUUID))));
        }
        RadioButton deletedSessionsBtn = ((RadioButton) findViewById(R.id.button_deleted_sessions));
        if(deletedSessionsBtn != null) {
            deletedSessionsBtn.setText(Language.getWithFormat("SessionList.SegmentControlDeleted", Integer.toString(database.countSessionsByStatusAndParentGuid(Database.SessionStatus.DELETED, parentUUID))));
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
        // Makes the field focusable once it is touched; returning false leaves the touch to the
        // EditText's normal handling.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        // Restores an existing search before the watcher is attached, so this setText does not
        // trigger reloadView.
        if (searchString != null && searchString.length() > 0) {
            searchBar.setText(searchString);
            searchBarClearButton.setVisibility(View.VISIBLE);
        }
        // Shows the clear button only while there is text; every text change, including the one
        // made by the clear button, stores the text and reloads.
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
	 * Only a checked button changes the filter. The view reloads only when the filter actually
	 * changed, after clearing selections so that none carry over to the other list.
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
            // make sure we clear out any selections
            clearSelectedSessions();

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addViewModeItems(this, menu, project);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here when the item is one of the view-mode entries; any other item falls through
        // to the default handling.
        return changeViewForItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Offers the list, calendar and map views of the project; calendar and map only where the project
     * sets them up, as ProjectListActivity requires when it opens them.
     */
    public static void addViewModeItems(android.app.Activity activity, Menu menu, Project project) {
        activity.getMenuInflater().inflate(R.menu.view_modes, menu);
        Language.sharedInstance().localiseMenu(menu);
        menu.findItem(R.id.view_calendar).setVisible(project.getProperty("calendar.start.point") != null
                && project.getProperty("calendar.duration.point") != null);
        menu.findItem(R.id.view_map).setVisible(project.getProperty("map.point") != null);
    }

    public static boolean changeViewForItem(ISessionListBaseActivity activity, MenuItem item) {
        // Pairs each mode with the menu id at its ordinal, so this array must follow the enum's
        // declaration order of list, calendar, map; a mode with ordinal 2, for example, matches
        // R.id.view_map.
        int[] ids = { R.id.view_list, R.id.view_calendar, R.id.view_map };
        for (Project.PROJECT_VIEW_MODES mode : Project.PROJECT_VIEW_MODES.values()) {
            if (item.getItemId() == ids[mode.ordinal()]) {
                activity.changeView(mode);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the chosen mode on the project, then reopens it with the status filter's numeric
     * value as a string and any non-empty search text.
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
        // Map and calendar views get extra settings: the project's KML path and a point type, or a
        // month layout.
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
        // This screen is finished before the next one starts, and transition animations are turned
        // off, so the switch appears to happen in place.
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The bar is made visible only for projects that are not linked; otherwise it keeps its
     * layout's visibility.
     */
    public void prepareNotificationView(final Context context) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sessionListNotificationsView);

        if(!project.isLinked) {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on ACTION_UP only, so one tap opens one dialog; returning true consumes
                    // every touch on the bar.
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(Language.get("UninstallProjectRemotely.Title"));
                        builder.setMessage(Language.getWithFormat("UninstallProjectRemotely.Message", project.getTitle()));
                        builder.setPositiveButton(Language.get("UninstallProjectRemotely.Confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes this list first, then asks the project list to sync and
                                // remove the project.
                                finish();
                                ProjectListActivity.getInstance().doSyncAndRemoveForProject(project);
                            }
                        });

                        builder.setNegativeButton(Language.get("UninstallProjectRemotely.Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Attaches the project's title, path and unique number to crash reports; any exception is only
     * logged, so a reporting failure does not reach the caller.
     */
    protected void updateCrashlyticsProjectInformation(Project project) {
        try {
            Log.i("mds", String.format("Updating crashlytics with project info: %s", project.getTitle()));
            Crashlytics.setString("ProjectName", project.getTitle());
            Crashlytics.setString("ProjectPath", project.path);
            Crashlytics.setString("ProjectUuid", Integer.toString(project.getUnique()));
        } catch(Exception e) {
            Log.e("mds", String.format("Failed to update crashlytics with project information due to exception: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Sets the same three keys to null, undoing updateCrashlyticsProjectInformation.
     */
    protected void clearCrashlyticsProjectInformation() {
        try {
            Log.i("mds", "Clearing crashlytics of project info");
            Crashlytics.setString("ProjectName", null);
            Crashlytics.setString("ProjectPath", null);
            Crashlytics.setString("ProjectUuid", null);
        } catch(Exception e) {
            Log.e("mds", String.format("Failed to update crashlytics with project information due to exception: %s", e.getLocalizedMessage()));
        }
    }
}
