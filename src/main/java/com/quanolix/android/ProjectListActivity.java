/*
 * Keeps the list of installed project files on screen and opens, deletes, syncs and removes them.
 * The list lives in the static `projects`, built from the SQLite table `project_data` and the join
 * table `sub_projects`, both held by the inner `ProjectDatabase`. On create and resume, `update`
 * reads the table. When the table is empty, `ScanProjects` reads each project file header in the
 * documents folder and then runs `update(false)`. Server packets add or refresh projects and mark
 * them with alerts in the static `ids`. The adapter hides sub projects whose parent is listed, and
 * URL-scheme intents drive delete, open, duplicate and send actions.
 */
package com.quanolix.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlaria.client.ContentLicensing;
import com.garlaria.client.OneToManyPoint;
import com.garlaria.client.UnlicensedContentException;
import com.garlaria.client.exceptions.PermissionRequiredException;
import com.garlaria.client.services.NotificationService;
import com.garlaria.client.services.PermissionService;
import com.quanolix.android.notifications.CloseIntentNotification;
import com.quanolix.android.notifications.SendSessionsCompletedForProjectNotification;
import com.quanolix.android.notifications.SyncAndRemoveCompletedForProjectNotification;
import com.quanolix.android.notifications.VersionUpdateNotification;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;
import com.quanolix.android.project.ProjectNoLoad;
import com.quanolix.android.project.SessionRemover;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.garronor.iomobile.mda.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with `Server` in `connectToServer` and unregisters in `onDestroy`, so packet
 * and state callbacks reach only a live activity. Tap and long-press handling for the buttons and
 * list rows is implemented here as well.
 */
public class ProjectListActivity extends TrackedActivity implements Server.Listener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set in `onCreate` only after the non-root check, so an instance that finishes at once never
     * becomes the instance. `onDestroy` does not reset it, so it keeps the last created instance.
     */
    private static ProjectListActivity _instance = null;

    /**
     * The adapter reads the static `projects` list directly. Any change to `projects` must be
     * followed by `adapter.notifyDataSetChanged()`, which also recomputes every entry's `isHidden`
     * before the list redraws.
     */
    private ProjectList adapter;
    private ListView listView;
    private Button btnSettings;
    private Button btnConnect;

    // Alerting project uniques, keyed by device mode (0 = normal, 1 = developer)
    private static HashMap<Integer, HashSet<Integer>> ids =  new HashMap<Integer, HashSet<Integer>>() {{
        put(0, new HashSet<Integer>());
        put(1, new HashSet<Integer>());
    }};

    /**
     * A local notification that carries the affected project both as an object and as its unique,
     * so an observer can match it either way.
     */
    class RemoveProjectNotification extends LocalNotifications.Notification {
        /**
         * Passed to the superclass constructor; observers register against this string to receive
         * the notification.
         */
        static final String NAME = "RemoveProjectNotification";
        public int unique;
        public KnownProject project;

        public RemoveProjectNotification(KnownProject project, int unique){
            super(RemoveProjectNotification.NAME);
            this.unique = unique;
            this.project = project;
        }
    }

    /**
     * One row of the list. It is built from a `project_data` row in `update`, from a file header
     * in `ScanProjects`, or from a `ProjectNoLoad` in `onPacket` and the URL delete. As an inner
     * class, its methods use the enclosing activity as the Context for every database they open.
     */
    public class KnownProject implements Comparable<KnownProject>{
        public int unique;
        public String path;
        public String title;
        public boolean isLinked = true;
        public boolean isHidden = false;
        /**
         * -1 means "not counted yet". `getActiveSessionCount` fills it once; `resetSessionCount`
         * puts it back to -1 so the next row redraw counts again.
         */
        private int sessionCount = -1;

        /**
         * Orders entries for `Collections.sort` by title, ignoring case, so "alpha" sorts before
         * "Beta". A null title on either side throws.
         */
        public int compareTo(KnownProject p) {
            return this.title.compareToIgnoreCase(p.title);
        }

        public void resetSessionCount() {
            sessionCount = -1;
        }

        /**
         * Finds the sub project path from the project's OneToManyPoints and stores it in the project database
         * @param alreadyContained true to update the existing record, false to save a new one
         * @return the sub project path, or null if there is none
         * @throws Exception
         */
        public String getSubProjectName(boolean alreadyContained) throws Exception {
            // Loads the whole project through `ProjectCache`. A load failure is thrown to the
            // caller before anything is written to the project database. `onPacket` relies on this
            // to show a license error.
            Project project = ProjectCache.load(ProjectListActivity.this, this.path);
            ProjectDatabase pd = new ProjectDatabase(ProjectListActivity.this);
            String subProjectPath = null;
            if (project.pages.size() > 0) {
                for (int i = 0; i < project.pages.size(); i++) {
                    if (project.pages.get(i).points.size() > 0) {
                        for (int j = 0; j < project.pages.get(i).points.size(); j++) {
                            Point point = project.pages.get(i).points.get(j);
                            // Only the last OneToManyPoint found is kept
                            if (point instanceof OneToManyPoint) {
                                // Example: if page 1 holds a OneToManyPoint pointing at "a.ppc"
                                // and page 2 one pointing at "b.ppc", the value stored in
                                // `child_path` and returned is "b.ppc".
                                subProjectPath = ((OneToManyPoint) point).getSubProjectPath();
                            }
                        }
                    }
                }
            }
            // With true, only `child_path` of the existing row changes. With false,
            // `saveProjectData` deletes any row for this path and inserts a fresh one that takes
            // `isLinked` from the loaded project.
            if (alreadyContained) {
                pd.updateProjectData(project.path, subProjectPath);
            } else {
                pd.saveProjectData(project.path, this.unique, this.title, subProjectPath, project.isLinked);
            }
            pd.close();
            project.close();
            return subProjectPath;
        }

        /**
         * Opens the per-project session database only the first time and caches the count of
         * ACTIVE sessions. `getView` calls this on every row redraw. An unreadable project throws,
         * and `getView` catches it.
         */
        public int getActiveSessionCount() throws Exception {
            if (sessionCount < 0) {
                ProjectNoLoad project = new ProjectNoLoad(ProjectListActivity.this, this.path);
                Database db = new Database(ProjectListActivity.this, project);
                // The database count is narrowed to int before caching.
                sessionCount = (int) db.countSessionsByStatus(Database.SessionStatus.ACTIVE);
                db.close();
            }
            return sessionCount;
        }

        /**
         * Adds a record that determines the relationship between a subproject and its parent project
         *
         * @param subProjectPath the path of the subproject that is being linked to this project's path
         */
        public void addSubProjectRecord(String subProjectPath) {
            // Each call opens and closes its own `ProjectDatabase` helper. Failures are only
            // logged, so callers carry on without the join row.
            try {
                ProjectDatabase pd = new ProjectDatabase(ProjectListActivity.this);
                // `insertSubProjectRecord` deletes the same (child, parent) pair first, so calling
                // this twice for one link leaves a single row.
                pd.insertSubProjectRecord(subProjectPath, this.path);
                pd.close();
            } catch (Exception e) {
                Debug.log(String.format("Could not addSubProjectRecord due to %s", e.getLocalizedMessage()));
            }
        }

        /**
         * @return returns the paths of the subprojects that belong to this project
         */
        public ArrayList<String> getSubProjectPaths() {
            // Starts as an empty list, so a failing query still returns something callers can
            // iterate without a null check.
            ArrayList<String> subProjectPaths = new ArrayList<String>();
            try {
                ProjectDatabase pd = new ProjectDatabase(ProjectListActivity.this);
                subProjectPaths = pd.getSubProjectPathsForParentProjectPath(this.path);
                pd.close();
            } catch (Exception e) {
                Debug.log(String.format("Could not getSubProjectPaths due to %s", e.getLocalizedMessage()));
            }
            return subProjectPaths;
        }

        /**
         * @return returns the paths that represent the parent projects of this project
         */
        public ArrayList<String> getParentPaths() {
            // The empty default means a failed lookup reads as "no parents", and the project is
            // then treated like a top-level project.
            ArrayList<String> projectPaths = new ArrayList<String>();
            try {
                ProjectDatabase pd = new ProjectDatabase(ProjectListActivity.this);
                projectPaths = pd.getParentPathsForSubProjectPath(this.path);
                pd.close();
            } catch (Exception e) {
                Debug.log(String.format("Could not getParentPaths due to %s", e.getLocalizedMessage()));
            }
            return projectPaths;
        }

        /**
         * @return returns true or false depending on whether or not this project has a parent
         */
        public boolean isSubProject() {
            // Counts `sub_projects` rows that name this path as the child. Any count above zero
            // returns true, even when that parent is no longer installed. A query failure returns
            // false.
            try {
                ProjectDatabase pd = new ProjectDatabase(ProjectListActivity.this);
                int parentCount = pd.getNumberOfParentPathsForSubProjectPath(this.path);
                pd.close();
                if (parentCount > 0) {
                    return true;
                }
            } catch (Exception e) {
                Debug.log(String.format("Could not getParentPaths due to %s", e.getLocalizedMessage()));
            }
            return false;
        }

        /**
         * For a project, this method adds records to the project db containing all the subproject paths (ie. creates a join table)
         *
         * @param context the current context
         */
        public void createSubProjectRecords(Context context) {
            // Loads a full Project (not through the cache) and adds a join row, with parent set to
            // this path, for every OneToManyPoint. Any exception is swallowed, so a project that
            // cannot load simply gets no join rows.
            try {
                Project project = new Project(context, this.path);
                // Points are matched by the type name given as a string.
                ArrayList<Point> subProjectPoints = project.findPointsByType("OneToManyPoint");
                if (subProjectPoints != null) {
                    Debug.log(String.format("Found %s subProjectPoints in project %s", subProjectPoints.size(), project.path));
                    for (Point p : subProjectPoints) {
                        OneToManyPoint point = (OneToManyPoint) p;
                        addSubProjectRecord(point.getSubProjectPath());
                    }
                }
                // These two lookups feed only the debug log lines below; the result of the method
                // is the rows inserted above.
                ArrayList<String> subProjectPaths = getSubProjectPaths();
                ArrayList<String> parentPaths = getParentPaths();
                Debug.log(String.format("DEBUG: Project %s has %s subprojects", this.path, subProjectPaths.size()));
                Debug.log(String.format("DEBUG: Project %s has %s parents", this.path, parentPaths.size()));
            } catch (Exception e) { }
        }
    }

    /**
     * Long-lived helper created in `onCreate` and used by `update`, the deletes and the sync path.
     * Other methods that build their own `ProjectDatabase` open separate helpers on the same file.
     */
    private ProjectDatabase pdatabase;

    /**
     * Static and shared by every instance. It holds only entries that pass the current search
     * filter. `getKnownProjects` returns this very list, not a copy.
     */
    private static ArrayList<KnownProject> projects = new ArrayList<KnownProject>();
    /**
     * Set when `doInBackground` starts and cleared in `onPostExecute`. `update` and
     * `onRequestPermissionsResult` check it so a second scan is not started while one is running.
     */
    private static boolean isScanning;
    private Notification notification = null;
    private ProgressDialog pd;
    /**
     * Rows from `getProjectData`, each a String[6] in column order: parent_path, parent_unique,
     * parent_title, child_path, hidden, is_linked. `update` replaces it wholesale.
     */
    private static ArrayList<String[]> projectDatas = new ArrayList<String[]>();
    private Context context;
    /**
     * Read from the "show_subprojects" preference in `onCreate` and `onResume`. With false, the
     * adapter hides sub projects whose parent is listed, and `updateChildVisibility` marks them
     * hidden in the table.
     */
    private boolean showSubProjects = false;
    /**
     * True only while `deleteProjectFile` runs; its finally block resets it, and `onPacket` also
     * resets it after saving a new project.
     */
    private boolean canDelete = false;
    /**
     * Last text typed in the search bar. `getSearchSubStrings` splits it into terms, and `update`
     * filters `projects` by those terms.
     */
    private String searchString;

    public static ProjectListActivity getInstance() {
        return ProjectListActivity._instance;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs first. It
        // enables the title progress bar that the URL handlers and `recreateProjectListActivity`
        // switch on and `onResume` switches off.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Tracking is keyed by this class's simple name.
        super.setupTracking(this.getClass().getSimpleName());

        // Runtime permissions exist from API 23. The answer arrives in
        // `onRequestPermissionsResult`, which starts another scan.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        this.context = this;

        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            // so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie. the last state of this task)
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a launcher MAIN intent makes a non-root instance finish. Other intents, such as
            // URL-scheme launches with data, carry on even when this activity is not the root.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.w("mds", "Project List Activity is not the root. Finishing Project List Activity instead of launching.");
                finish();
                return;
            }
        }

        // The preference is read before the first `update`, so the first adapter pass hides or
        // shows sub projects correctly.
        SharedPreferences appPrefs = Application.instance().getSharedPreferences();
        showSubProjects = appPrefs.getBoolean("show_subprojects", false);

        // The static rows may be left over from an earlier instance; they are dropped so that
        // `update` starts from the table.
        projectDatas.clear();

        _instance = this;

        setContentView(R.layout.projects_list);
        // Localisation walks the views under the content root, so it has to come after
        // `setContentView`.
        Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));
        refreshNavigationBar();

        this.prepareNotificationView(this);
        // The search bar is wired before the first `update`, because its watcher calls
        // `update(false)` whenever the text changes.
        this.prepareSessionListSearchBar();

        // Must exist before `updateWithScanForProjects` below, which queries it straight away.
        this.pdatabase = new ProjectDatabase(this.context);

        listView = (ListView) findViewById(R.id.projects);
        adapter = new ProjectList();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDivider(null);
        btnConnect = (Button) this.findViewById(R.id.connect);
        btnSettings = (Button) this.findViewById(R.id.settings);
        btnConnect.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnSettings.setOnTouchListener(new SuperLongPressGesture(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // After confirmation, the files of every project are uploaded for diagnostics.
                ConfirmUploadAllProjectsForDebugging();
                return false;
            }
        }, 5 * 2000));   // Show diagnostic upload with 10 second long press

        // First refresh: an empty table starts a background file scan. Otherwise the list is built
        // from the table and the server connection is started.
        updateWithScanForProjects();
        // At most one screen opens, checked in order: EULA not yet accepted, then registration
        // with no unit ID, then settings with no unit ID.
        showEulaOrRegistrationOrSettingsView();

        // The purge first runs after 1 second and then every 300 seconds (60 * 5) on the
        // application thread pool. `onDestroy` cancels it.
        purgeInactiveSessionsFuture = Application.instance().getThreadPool().scheduleAtFixedRate(purgeInactiveSessionsRunnable, 1, 60 * 5, TimeUnit.SECONDS);

        Intent intent = getIntent();
        // Data on the intent means the activity was started through the URL scheme; the URI path
        // picks the action below.
        Uri data = intent.getData();

        if(data != null) {
            // Other instances that registered `closeIntentObserver` finish when this is posted.
            // This instance takes the URL branch and registers no observer, so it stays open.
            LocalNotifications.postNotification(new CloseIntentNotification());

            String action = data.getPath();

            try {
                // Any handler failure (bad JSON, malformed UUID, missing project file) lands in
                // the catch below and is only logged.
                if(action.equals("/delete/project")) {
                    this.deleteProjectByUrl(data);
                } else if(action.equals("/open/session")) {
                    this.openSessionByUrl(data, false);
                } else if(action.equals("/new/session")) {
                    this.openSessionByUrl(data, true);
                } else if(action.equals("/duplicate/sessions")) {
                    this.duplicateSessionByUrl(data);
                } else if(action.equals("/delete/session")) {
                    this.deleteSessionByUrl(data);
                } else if(action.equals("/send/sessions")) {
                    this.sendSessionsByUrl(data);
                } else if(action.equals("/configure")) {
                    Debug.log("Configure settings");
                    // The query values of the URL are applied to the settings, and then the
                    // settings screen is opened.
                    Settings.updateFromUrlScheme(data);

                    Intent i = new Intent();
                    i.setClass(this, SettingsActivity.class);
                    startActivity(i);
                }
            } catch(Exception ex) {
                Debug.log("ProjectListActivity::onCreate - loading url scheme data: " + ex.getLocalizedMessage());
            }
        } else {
            Debug.log("CloseIntent: Setting up observer in ProjectListActivity");
            // Only instances started without URL data listen. A later URL-launched instance posts
            // CloseIntentNotification and so finishes this one.
            LocalNotifications.addObserver("CloseIntentNotification", closeIntentObserver);
        }
    }

    /**
     * Asks the shared `Server` to connect in its own mode and adds this activity as a listener. It
     * then calls `onServerStateChanged` at once, so the button label shows the current state
     * without waiting for a callback. Every `update` that finds projects calls this again.
     */
    public void connectToServer() {
        Server s = Server.instance(this);
        s.connectIfContinuous();
        s.addListener(this);

        onServerStateChanged(s);
    }

    private void prepareSessionListSearchBar() {
        final EditText searchBar = (EditText) this.findViewById(R.id.searchBar);
        final Button searchBarClearButton = (Button) this.findViewById(R.id.searchBarClearButton);

        // Focus is enabled only on first touch. Returning false lets the EditText still handle the
        // touch as usual.
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Puts back a previous query and shows the clear button for it.
        if (searchString != null && searchString.length() > 0) {
            searchBar.setText(searchString);
            searchBarClearButton.setVisibility(View.VISIBLE);
        }

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text.
                if (s.length() > 0) {
                    searchBarClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchBarClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ProjectListActivity.this.searchString = s.toString();
                ProjectListActivity.this.updateWithoutScanningForProjects();
            }
        });

        searchBarClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher with an empty query, so every project is
                // shown again.
                searchBar.setText("");
            }
        });
    }

    private void tappedSettingsButton() {
        // The registration page replaces settings while branding requires registration and no unit
        // ID is set, i.e. `getUnitID()` has length 0.
        if (Branding.shouldShowRegistrationPage() && Project.getUnitID().length() == 0 ) {
            Intent intent = new Intent();
            intent.setClass(this, BrandedRegistrationActivity.class);

            startActivity(intent);
        } else {
            Application.instance().showSettingsActivity(this);
        }
    }

    /**
     * The EULA wins over registration, and registration wins over settings. When the EULA is
     * accepted and a unit ID exists, nothing opens.
     */
    private void showEulaOrRegistrationOrSettingsView() {
        Application application = Application.instance();
        SharedPreferences preferences = application.getSharedPreferences();
        boolean hasAccepted = preferences.getBoolean("has_accepted_eula", false);
        if (Branding.hasEulaFileName() && !hasAccepted) {
            Intent intent = new Intent();
            intent.setClass(this, BrandedEulaActivity.class);
            startActivity(intent);
        } else if (Branding.shouldShowRegistrationPage() && Project.getUnitID().length() == 0) {
            Intent intent = new Intent();
            intent.setClass(this, BrandedRegistrationActivity.class);
            startActivity(intent);
        } else if (Project.getUnitID().length() == 0) {
            application.showSettingsActivity(this);
        }
    }

    public void onResume() {
        super.onResume();

        // Re-reads the preference, because the settings screen may have changed it while this
        // activity was paused.
        SharedPreferences appPrefs = Application.instance().getSharedPreferences();
        this.showSubProjects = appPrefs.getBoolean("show_subprojects", false);

        // Scans files only when the table is empty; otherwise the list is rebuilt from the table.
        this.updateWithScanForProjects();

        // Turns off the progress bar that the URL handlers and `recreateProjectListActivity` turn
        // on.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_OFF);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        // These four observers live only between `onResume` and `onPause`, so upgrade and version
        // dialogs open only over a visible activity.
        LocalNotifications.addObserver("UpgradeDownloadPromptNotification", promptUserToDownloadUpgradeObserver);
        LocalNotifications.addObserver("UpgradeInstallPromptNotification", promptUserToInstallUpgradeObserver);
        LocalNotifications.addObserver("LanguageFileDownloadPromptNotification", promptUserToDownloadNewLanguageFileObserver);
        LocalNotifications.addObserver("VersionUpdateNotification", promptUserToUpdateApplication);

        // Shows or hides the unlinked-projects banner from the current table count.
        this.checkIfThereAreUnlinkedProjects();
    }

    protected void onPause() {
        super.onPause();

        LocalNotifications.removeObserver(promptUserToDownloadNewLanguageFileObserver);
        LocalNotifications.removeObserver(promptUserToInstallUpgradeObserver);
        LocalNotifications.removeObserver(promptUserToDownloadUpgradeObserver);
        LocalNotifications.removeObserver(promptUserToUpdateApplication);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops server callbacks reaching a destroyed activity.
        Server.instance(this).removeListener(this);
        if (this.purgeInactiveSessionsFuture != null) {
            // `cancel(false)` lets a purge already running finish. `remove` also takes the
            // runnable out of the pool's queue.
            this.purgeInactiveSessionsFuture.cancel(false);
        }
        Application.instance().getThreadPool().remove(this.purgeInactiveSessionsRunnable);
    }

    /** scans for new projects */
    public void updateWithScanForProjects() {
        this.update(true);
    }

    /** does not scan for new projects */
    public void updateWithoutScanningForProjects( ) {
        this.update(false);
    }

    /**
     * Central refresh. The list is rebuilt from the table when it has rows; when it has none, a
     * file scan starts (with the scan flag) and the current list stays as it is. Ends by setting
     * the empty overlay.
     */
    private void update(boolean shouldScanForProjects) {

        projectDatas.clear();
        projectDatas = pdatabase.getProjectData();
        int numOfProjects = projectDatas.size();

        // Empty table: with the scan flag, a scan starts unless one is already running, and its
        // `onPostExecute` calls `update(false)`. Without the flag, only the server connection is
        // made.
        if (numOfProjects == 0) {
            if (shouldScanForProjects) {
                if (!isScanning) {
                    // The names come from the documents path; `scanProject` skips every name not
                    // ending in ".ppc".
                    String[] files = Environment.getPpcFilesInDocumentsPath();
                    new ScanProjects().execute(files);
                }
            } else {
                this.connectToServer();
            }
        } else {
            // The paths listed before this rebuild are kept. Only rows whose path is new get
            // `createSubProjectRecords`, which loads the full project, so already-known entries
            // skip that cost.
            ArrayList<KnownProject> cloned = (ArrayList<KnownProject>) projects.clone();
            ArrayList<String> paths = new ArrayList<String>();
            for (KnownProject kp : cloned) {
                paths.add(kp.path);
            }
            projects.clear();

            for (String[] projectData: projectDatas) {
                KnownProject project = new KnownProject();
                // Index 0 is the path, 1 the unique stored as text (e.g. "42"), 2 the title;
                // `Integer.valueOf` throws on non-numeric text.
                project.path = projectData[0];
                project.unique = Integer.valueOf(projectData[1]);
                project.title = projectData[2];
                if (!paths.contains(project.path)) {
                    project.createSubProjectRecords(this);
                }
                String linked;
                try {
                    // A null `is_linked` reads as "1", and the catch covers a row without that
                    // element, so such projects count as linked.
                    linked = projectData[5];
                    if (linked == null) {
                        linked = "1";
                    }
                } catch (Exception e) {
                    linked = "1";
                }
                // Only the exact text "1" marks a project linked; "0" gives an unlinked entry with
                // a grey title and the unlinked icon.
                project.isLinked = linked.equals("1");
                // Filtering happens here, so `projects` only ever holds matches. Example: the
                // search "north site" keeps "North Depot" and "Site 4".
                if (shouldDisplayProjectWithSearchStrings(project.title, getSearchSubStrings())) {
                    projects.add(project);
                }
            }

            // Sorted by title. The adapter notify that follows recomputes `isHidden` and the
            // banner.
            Collections.sort(projects);
            adapter.notifyDataSetChanged();

            this.connectToServer();
        }

        // The overlay changes only when its state flips. "NoProjectsFound" is used when the table
        // has rows but the search hid them all, and "NoProjectsInstalled" when the table is empty.
        // Hidden rows still count toward `adapter.isEmpty`.
        TextView empty = (TextView)findViewById(R.id.empty);
        boolean dbHasAnyProjects = (pdatabase.getProjectData().size() > 0);
        boolean hasProjects = !adapter.isEmpty();
        boolean displayingNoOverlay = empty.getVisibility() != View.VISIBLE;
        if (!hasProjects && displayingNoOverlay) {
            empty.setText(Language.get("Application.NoProjectsInstalled"));
            if (dbHasAnyProjects) {
                empty.setText(Language.get("Application.NoProjectsFound"));
            }
            empty.setVisibility(View.VISIBLE);
        } else if (hasProjects && !displayingNoOverlay) {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Splits on single spaces and drops empty tokens. Example: "a  b" splits to ["a", "", "b"] and
     * returns ["a", "b"]. A null or empty search returns an empty list.
     */
    private ArrayList<String> getSearchSubStrings() {
        ArrayList<String> rv = new ArrayList<String>();
        if (searchString != null && searchString.length() > 0) {
            String[] tempStrings = searchString.split(" ");
            for (String substring : tempStrings) {
                if (substring.length() > 0) {
                    rv.add(substring);
                }
            }
        }
        return rv;
    }

    /**
     * A title matches when it contains any one term, ignoring case. Example: title "Farm Survey"
     * with terms ["xyz", "SURV"] matches on the second term. An empty term list matches every
     * title.
     */
    private boolean shouldDisplayProjectWithSearchStrings (String title, ArrayList<String> searchSubstrings) {
        boolean rv = false;
        if (searchSubstrings.size() == 0) {
            return true;
        } else {
            for (String substring : searchSubstrings) {
                if (title.toLowerCase().contains(substring.toLowerCase())) {
                    rv = true;
                    break;
                }
            }
        }
        return rv;
    }

    @Override
    public void onClick(View v) {
        if (v == btnConnect) {
            Server s = Server.instance(this);
            // The button toggles: while connected or connecting, a tap disconnects; otherwise it
            // connects, and any thrown error's message is shown in an alert.
            if (s.isConnected() || s.isConnecting()) {
                s.disconnect();
            } else {
                try {
                    s.connectWithErrorMessages();
                } catch (Exception e) {
                    new AlertDialog.Builder(this).setTitle(Language.get("Network.ConnectionError")).setMessage(e.getLocalizedMessage()).show();
                }
            }
        } else if (v == btnSettings) {
           tappedSettingsButton();
        }
    }

    //open selected project
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // `pos` indexes the filtered, sorted `projects`. `id` is that row's unique from
        // `getItemId`, used to clear its alert mark.
        this.openProject(projects.get(pos));
        HashSet<Integer> alerts = getAlerts();
        // The alert mark is cleared even when `openProject` failed and showed an error.
        if(alerts.contains((int) id)) {
            removeAlert((int) id);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works in two phases. The first loads the project with a license check, copies the linked
     * flag, resets session statuses, purges sent and deleted sessions and loads retained values; a
     * failure shows a message and returns. The second loads again and starts the screen chosen by
     * the project's "open as" setting.
     */
    private void openProject(KnownProject kp) {
        try {
            Project project = ProjectCache.load(this, kp.path, Project.ENSURE_CONTENT_IS_LICENSED);
            project.isLinked = kp.isLinked;

            Database db = project.getDatabase(this);
            db.resetSessionStatuses();
            db.purgeSentAndDeletedSessions();
            project.retainedValues = db.getProjectRetainedValues(project.path);
        } catch(UnlicensedContentException e) {
            try {
                if (e.getLocalizedMessage() == ContentLicensing.UNLICENSED_CUSTOM_POINT_EXCEPTION_NAME) {
                    displayErrorMessage(e.getAlertTitle(), e.getAlertMessage(kp.path));
                    return;
                }
            } catch (Exception ex) {
                Log.d("ERROR", ex.getLocalizedMessage());
                return;
            }
        } catch(PermissionRequiredException e) {
            try {
                if (e instanceof PermissionRequiredException) {
                    PermissionService.displayPermissionRequest();
                    return;
                }
            } catch (Exception ex) {
                Log.d("ERROR", ex.getLocalizedMessage());
                return;
            }
        } catch(Exception ex) {
            try {
                displayErrorMessage(Language.get("Error.AlertTitle"), Language.get("Project.CantOpen"));
            } catch(Exception ex2) {
                Log.d("ERROR", ex2.getLocalizedMessage());
            }

            return;
        }

        try {
            Project project = ProjectCache.load(this, kp.path, Project.ENSURE_CONTENT_IS_LICENSED);

            // Action is the package name plus ".OPEN_PROJECT". The data URI has scheme "project"
            // with the project path as its scheme-specific part. `filterStatus` carries the ACTIVE
            // status value as text, so the list opens on active sessions.
            Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_PROJECT", Uri.fromParts("project", project.path, null));
            intent.putExtra("filterStatus", String.valueOf(Database.SessionStatus.ACTIVE.getVal()));

            // The map screen needs openAs "map" and a "map.point" property. The calendar needs
            // openAs "calendar" plus both start and duration properties. Example: openAs "map"
            // without "map.point" opens SessionListActivity.
            if (project.getOpenAs().equals("map") && project.getProperty("map.point") != null) {
                intent.putExtra("kmlPath", project.kmlPath());
                intent.putExtra("type", "GPSPoints");

                intent.setClass(this, MapViewDisplay.class);
            } else if (project.getOpenAs().equals("calendar") && project.getProperty("calendar.start.point") != null && project.getProperty("calendar.duration.point") != null) {
                intent.putExtra("calendarType", "month");
                intent.setClass(this, CalendarView.class);
            } else {
                intent.setClass(this, SessionListActivity.class);
            }

            startActivityForResult(intent, 0);
        } catch(Exception ex) {
            Log.d("ERROR", ex.getLocalizedMessage());
        }
    }

    /**
     * Shows nothing when either argument is null.
     */
    private void displayErrorMessage(String title, String message) {
        if (title != null && message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(Language.get("System.OK"), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * One class serves both buttons of the delete dialog, and the flag picks the action. Yes
     * deletes the file and, recursively, its sub projects, and then removes the join rows that
     * name this project as a child.
     */
    private class ProjectDeleter implements DialogInterface.OnClickListener {
        private final KnownProject project;
        private final boolean delete;

        public ProjectDeleter(KnownProject project, boolean delete) {
            this.project = project;
            this.delete = delete;
        }

        @Override
        public void onClick(DialogInterface dialog, int el) {
            dialog.dismiss();
            if (!delete) {
                return;
            }

            deleteProjectFile(project.path, project.unique, true);
            removeProjectJoinRecords(project.path);
        }
    }

    /**
     * Attached to upgrade dialog buttons; a click on either one only dismisses the dialog.
     */
    private class UpgradeAction implements DialogInterface.OnClickListener {
        private final boolean download;

        public UpgradeAction(boolean download) {
            this.download = download;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Attached to the No button of the delete dialog. A ten-second press dismisses that dialog and
     * asks whether to upload this one project's files for diagnostics.
     */
    private class UploadProjectForDebugging implements View.OnLongClickListener {
        private KnownProject project;
        private AlertDialog dialog;

        public UploadProjectForDebugging(KnownProject project, AlertDialog dialog) {
            this.project = project;
            this.dialog = dialog;
        }

        @Override
        public boolean onLongClick(View view) {
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectListActivity.this);
            builder.setTitle(Language.get("Project.DiagnosticsUploadTitle"));
            builder.setMessage(Language.get("Project.DiagnosticsUploadSingleMessage"))
                    .setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DebugMessenger.UploadProjectFiles(project.title, project.path);
                        }
                    })
                    .setNegativeButton(Language.get("System.No"), null)
                    .show();
            return true;
        }
    }

    protected void ConfirmUploadAllProjectsForDebugging() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.get("Project.DiagnosticsUploadTitle"));
        builder.setMessage(Language.get("Project.DiagnosticsUploadSingleMessage"))
                .setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DebugMessenger.UploadAllProjectFiles();
                    }
                })
                .setNegativeButton(Language.get("System.No"), null)
                .show();
    }

    /**
     * When "prevent_project_delete" is true, a toast is shown and false is returned, so the long
     * press is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        SharedPreferences appPrefs = Application.instance().getSharedPreferences();
        if (appPrefs.getBoolean("prevent_project_delete", false)) {
            Toast.makeText(this, Language.get("Project.ErrorProjectDeleteDisabled"), Toast.LENGTH_LONG).show();
            return false;
        }

        final KnownProject kp = projects.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.get("Project.ConfirmDeleteProjectTitle"));
        builder.setMessage(Language.getWithFormat("Project.ConfirmDeleteProjectMessage", kp.title));
        // Not cancellable: the user must choose Yes or No, so a ProjectDeleter always runs.
        builder.setCancelable(false);
        builder.setPositiveButton(Language.get("System.Yes"), new ProjectDeleter(kp, true));
        builder.setNegativeButton(Language.get("System.No"), new ProjectDeleter(kp, false));

        final AlertDialog alert = builder.create();
        alert.show();
        // `getButton` only returns a button once the dialog is shown, which is why the gesture is
        // attached after `show()`.
        Button noDeleteButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (noDeleteButton != null) {
            noDeleteButton.setOnTouchListener(new SuperLongPressGesture(new UploadProjectForDebugging(kp, alert), 10 * 1000)); // 10 seconds
        }
        return true;
    }

    /**
     * The label tracks three states: connected, connecting, and anything else shown as "Connect".
     */
    public void onServerStateChanged(Server server) {
        if(server.isConnected())
            btnConnect.setText(Language.get("Toolbar.Connected"));
        else if(server.isConnecting())
            btnConnect.setText(Language.get("Toolbar.Connecting"));
        else
            btnConnect.setText(Language.get("Toolbar.Connect"));
    }

    /**
     * The alert appears only while this activity is the one displayed, so errors raised under
     * another screen do not open dialogs here.
     */
    public void onServerError(Server server, String error) {
        if(Application.instance().isActivityDisplaying(ProjectListActivity.class.getName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.get("Network.ConnectionError"));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(error);

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    /**
     * Reads one command byte and handles three server packet types. It returns true when the
     * packet was handled here and false for any other command. Exceptions from the first branch
     * are thrown on to the server.
     */
    @Override
    public boolean onPacket(Server server, MFCInputStream stream) throws Exception {
        int command = stream.readByte();
        // The plain and compressed update packets are read the same way: a path string first, then
        // the unique int. This order must match what the server writes.
        if(command == Packet.S2C_UPDATE_PROJECT.code || command == Packet.S2C_UPDATE_PROJECT_COMPRESSED.code) {
            String path = stream.readPacketString();
            int unique = stream.readInt();

            // The project is marked before loading, so its row is highlighted even if the loading
            // below fails.
            addAlert(unique);

            Project project = ProjectCache.get();
            // The cached project is dropped only when it is this exact path and unique and has no
            // owners, so screens still holding it keep their instance.
            if(project != null && project.path.equals(path) && project.getUnique() == unique && project.getOwnerCount() == 0) {
                project.close();
                ProjectCache.clear();
            }

            // Only the header is read here, for path, unique and title.
            ProjectNoLoad test = new ProjectNoLoad(this, path);

            KnownProject kp = new KnownProject();
            kp.path = test.path;
            kp.unique = test.getUnique();
            kp.title = test.getTitle();

            // Join rows are rebuilt first, then `getSubProjectName(false)` writes the
            // `project_data` row.
            kp.createSubProjectRecords(this);
            String parentPath;

            try {
                parentPath = kp.getSubProjectName(false);
            } catch (Exception e) {
                String errorTitle = Language.get("Error.AlertTitle");
                String errorMessage = Language.getWithFormat("Error.AlertMessageGenericProjectError", path);

                // The exact class is compared, so subclasses of UnlicensedContentException get the
                // generic text.
                if (e.getClass() == UnlicensedContentException.class) {
                    UnlicensedContentException subException = (UnlicensedContentException) e;
                    errorTitle = subException.getAlertTitle();
                    errorMessage = subException.getAlertMessage(kp.path);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(errorTitle);
                builder.setMessage(errorMessage);
                builder.setCancelable(true);
                builder.setPositiveButton(Language.get("System.OK"), null);
                AlertDialog dialog = builder.create();
                dialog.show();

                // Rethrown after the dialog, so the server listener sees the failure and the later
                // save and notification are skipped.
                throw e;
            }

            this.canDelete = false;

            // Writes the row again with `isLinked` true. `saveProjectData` deletes rows for the
            // same path first, so this replaces the row written by `getSubProjectName`.
            pdatabase.saveProjectData(test.path, test.getUnique(), test.getTitle(), parentPath, true);
            // Scans only if the table is empty, which it is not here, so this rebuilds the list
            // from the table and reconnects.
            this.updateWithScanForProjects();

            adapter.notifyDataSetChanged();

            Intent startIntent = new Intent(this, ProjectListActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 0 with no flags, so the new-project and new-session notifications all
            // build matching PendingIntents on the same launcher intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
            String message = Language.getWithFormat("Project.NewProjectNotificationTicker", Application.getApplicationName());
            String description = Language.getWithFormat("Project.NewProjectNotificationMessage", Application.getApplicationName());

            // Whether the notification plays a sound is looked up per project path.
            boolean shouldAlert = ProjectCache.getAlertSound(path);
            NotificationService.getInstance(this).displayProjectNotification(message, description, pendingIntent, shouldAlert);
            return true;
        } else if (command == Packet.S2C_OUT_SESSION.code) {
            String path = stream.readPacketString();
            int unique = stream.readInt();
            KnownProject kp = null;
            boolean alreadyContained = false;

            // A session is handled only for a listed project whose path matches ignoring case and
            // whose unique matches exactly. Others are consumed with no effect.
            for(KnownProject p : projects) {
                if(p.path.equalsIgnoreCase(path) && p.unique == unique) {
                    kp = p;
                    alreadyContained = true;
                    break;
                }
            }

            if (kp == null) {
                return true;
            }

            // Forces the badge to recount active sessions on the next redraw.
            kp.resetSessionCount();

            // `kp` is non-null here only when it was found, so `alreadyContained` is always true
            // and only `child_path` is updated.
            kp.getSubProjectName(alreadyContained);

            addAlert(unique);

            adapter.notifyDataSetChanged();

            Intent startIntent = new Intent(this, ProjectListActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
            String ticker = Language.getWithFormat("Project.NewSessionNotificationTicker", Application.getApplicationName());
            String message = Language.getWithFormat("Project.NewSessionNotificationMessage", Application.getApplicationName());

            boolean shouldAlert = ProjectCache.getAlertSound(path);
            NotificationService.getInstance(this).displaySessionNotification(ticker, message, pendingIntent, shouldAlert);

            return true;
        } else if(command == Packet.S2C_OUT_SESSION_BATCH.code) {
            // Batch packets are marked handled with no further action.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does the same work as the session branch of `onPacket`, but a failure in `getSubProjectName`
     * is logged instead of thrown, and the alert and notification still follow. Unknown projects
     * return silently.
     */
    public void scanAndReloadProject(String path, int unique) {
        KnownProject kp = null;
        boolean alreadyContained = false;

        for(KnownProject p : projects) {
            if(p.path.equalsIgnoreCase(path) && p.unique == unique) {
                kp = p;
                alreadyContained = true;
                break;
            }
        }

        if (kp == null) {
            return;
        }

        kp.resetSessionCount();

        try {
            kp.getSubProjectName(alreadyContained);
        } catch (Exception e) {
            Debug.log(e.getLocalizedMessage());
        }

        addAlert(unique);

        adapter.notifyDataSetChanged();

        Intent startIntent = new Intent(this, ProjectListActivity.class);
        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
        String ticker = Language.getWithFormat("Project.NewSessionNotificationTicker", Application.getApplicationName());
        String message = Language.getWithFormat("Project.NewSessionNotificationMessage", Application.getApplicationName());

        boolean shouldAlert = ProjectCache.getAlertSound(path);
        NotificationService.getInstance(this).displaySessionNotification(ticker, message, pendingIntent, shouldAlert);
    }

    /**
     * Never cascades: only this project's row and files are removed.
     */
    public void deleteProjectFile(String path, int unique) {
        this.deleteProjectFile(path, unique, false);
    }

    /**
     * Cascades depth-first. Example: A has sub B and B has sub C; deleting A with true removes C,
     * then B, then A. Every level also calls `update` and posts ProjectUpdatedNotification, so
     * that chain refreshes three times.
     */
    public void deleteProjectFile(String path, int unique, boolean deleteSubProjects) {
        Project project = ProjectCache.get();

        this.canDelete = true;

        try {
            // A cached copy of this exact project is closed and cleared, so the cache no longer
            // hands it out.
            if (project != null && project.path.equals(path) && project.getUnique() == unique) {
                project.close();

                ProjectCache.clear();
            }

            if (this.canDelete && deleteSubProjects) {
                ArrayList<String> subProjectPaths = pdatabase.getSubProjectPathsForParentProjectPath(path);
                for (String subProjectPath : subProjectPaths) {
                    try {
                        // The unique comes from `project_data` and names the sub project's
                        // database file. It is 0 when no row exists. A failure for one sub project
                        // is logged, and the rest are still deleted.
                        int subUniqueId = pdatabase.getUniqueForProjectPath(subProjectPath);
                        deleteProjectFile(subProjectPath, subUniqueId, deleteSubProjects);
                    } catch (Exception e) {
                        Debug.log(String.format("Error occurred when removing sub project: %s .", e.getLocalizedMessage()));
                    }
                }
            }

            // Removes the `project_data` row for this path. Join rows are left for the caller,
            // which calls `removeProjectJoinRecords` after this.
            this.pdatabase.deleteProjectData(path, deleteSubProjects);
            Environment.getFileFromDocumentsDirectory(path).delete();
            // The per-project database file is named "Project" + unique + ".db"; unique 42 gives
            // "Project42.db".
            Environment.getDatabaseFile("Project" + unique + ".db").delete();
        } finally {
            this.canDelete = false;
        }

        // If this deletion left the table empty, `update` starts a file scan.
        this.updateWithScanForProjects();

        LocalNotifications.postNotification(new ProjectUpdatedNotification(path, unique, this.context));
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the rows that list this path as a child; rows that list it as a parent stay.
     */
    public void removeProjectJoinRecords(String path) {
        this.pdatabase.deleteAllSubProjectRecordsForSubProject(path);
    }

    /**
     * SQLiteOpenHelper over "project_details.db" with two tables: `project_data` (one row per
     * project) and `sub_projects` (child-to-parent links). Being an inner class,
     * `updateChildVisibility` can read the activity's `showSubProjects`. Most methods leave the
     * helper's connection open.
     */
    public class ProjectDatabase extends SQLiteOpenHelper {
        /**
         * Raising this requires a matching step in `onUpgrade`; `onCreate` must also produce the
         * newest schema.
         */
        private static final int DATABASE_VERSION = 3;
        private static final String DATABASE_NAME = "project_details.db";

        public ProjectDatabase (Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // New installs get the full version 3 schema, so `onUpgrade` never runs for them.
            // `getProjectData` reads columns by position 0 to 5, so this column order must stay
            // fixed.
            String sql = "CREATE TABLE project_data(" +
                    "parent_path TEXT NOT NULL," +
                    "parent_unique INTEGER NOT NULL," +
                    "parent_title TEXT default NULL," +
                    "child_path TEXT default NULL," +
                    "hidden INTEGER default 0 NOT NULL," +
                    "is_linked INTEGER default 1 NOT NULL" +
                    ")";

            database.execSQL(sql);
            this.createSubProjectsTable(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debug.log(String.format("Project Database Version: old %s, new %s", oldVersion, newVersion));
            // Each migration runs when `oldVersion` is below its number. From version 1 both run
            // in order; from version 2 only migration_03 runs.
            if (oldVersion < 2) {
                this.migration_02(db);
            }

            if (oldVersion < 3) {
                this.migration_03(db);
            }
        }

        private void migration_02(SQLiteDatabase db) {
            // Existing rows get 1 from the default. The column is appended last, matching the
            // position that `getProjectData` reads, but without the NOT NULL of `onCreate`.
            String sql = "ALTER TABLE project_data ADD COLUMN is_linked INTEGER DEFAULT 1;";
            db.execSQL(sql);
        }

        private void migration_03(SQLiteDatabase db) {
            this.createSubProjectsTable(db);
        }

        /**
         * The argument named `parentPath` is written to `child_path`. Deleting before inserting
         * makes this an upsert keyed on the path.
         */
        public void saveProjectData(String path, int unique, String title, String parentPath, boolean isLinked) {
            SQLiteDatabase database = getReadableDatabase();

            // Ensure that previous record are removed from the table before inserting new row
            this.deleteProjectData(path);

            ContentValues values = new ContentValues();
            values.put("parent_path", path);
            values.put("parent_unique", unique);
            values.put("parent_title", title);
            values.put("child_path", parentPath);
            // Stored as "1" or "0"; the column's INTEGER affinity turns these into numbers, and
            // `getString` reads them back as "1" or "0".
            values.put("is_linked", isLinked ? "1" : "0");

            database.insert("project_data", null, values);
        }

        public void deleteProjectData(String path) {
            this.deleteProjectData(path, true);
        }

        /**
         * Deletes every row for the path.
         */
        public void deleteProjectData(String path, boolean removeSubProjects) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("project_data","parent_path = ?",new String[]{path});
        }

        public void deleteAllProjectData() {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("project_data", null,null);
            // Unlike the other methods this closes the database; the helper reopens it on the next
            // `get...Database` call.
            database.close();
        }

        /**
         * Updates the 'child_path' for a given parent path (see project_data schema)
         *
         * @param path the parent_path of the entry to update
         * @param childPath the new value for child_path of the entry
         */
        public void updateProjectData(String path, String childPath) {
            SQLiteDatabase database = getWritableDatabase();
            // Creates nothing when no row has this parent path.
            database.execSQL("UPDATE project_data SET child_path = ? WHERE parent_path = ?",new String[]{childPath, path});
        }

        /**
         * Returns 0 when no row matches. `LIMIT 1` means the loop reads at most one row.
         */
        public int getUniqueForProjectPath(String projectPath) {
            int unique = 0;
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT parent_unique FROM project_data WHERE parent_path = ? LIMIT 1", new String[]{projectPath});
            while (cursor.moveToNext()) {
                unique = cursor.getInt(0);
            }
            cursor.close();
            return unique;
        }

        /**
         * No IF NOT EXISTS: this must run only once per database, which is why it is called from
         * `onCreate` and `migration_03` only.
         */
        public void createSubProjectsTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE sub_projects(" +
                    "project_path TEXT NOT NULL," +
                    "parent_project_path TEXT NOT NULL" +
                    ")";

            database.execSQL(sql);
        }

        /**
         * The table has no unique constraint; the delete below keeps each (child, parent) pair to
         * a single row.
         */
        public void insertSubProjectRecord(String subProjectPath, String projectPath) {
            SQLiteDatabase database = getReadableDatabase();

            // Ensure that previous record are removed from the table before inserting new row
            this.deleteSubProjectRecord(subProjectPath, projectPath);

            ContentValues values = new ContentValues();
            values.put("project_path", subProjectPath);
            values.put("parent_project_path", projectPath);

            database.insert("sub_projects", null, values);
        }

        public void deleteSubProjectRecord(String subProjectPath, String projectPath) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("sub_projects","project_path = ? AND parent_project_path = ?",new String[]{subProjectPath, projectPath});
        }

        public void deleteAllSubProjectRecordsForSubProject(String subProjectPath) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("sub_projects","project_path = ?",new String[]{subProjectPath});
        }

        /**
         * Looks up by parent: returns every child path recorded for the given parent, or an empty
         * list.
         */
        public ArrayList<String> getSubProjectPathsForParentProjectPath(String parentProjectPath) {
            SQLiteDatabase database = getWritableDatabase();
            ArrayList<String> ret = new ArrayList<String>();

            Cursor c = database.rawQuery("SELECT project_path FROM sub_projects WHERE parent_project_path = ?", new String[]{parentProjectPath});
            while (c.moveToNext()) {
                String p = c.getString(0);
                ret.add(p);
            }
            c.close();

            return ret;
        }

        /**
         * Looks up by child: returns every parent that lists the given path as a sub project.
         */
        public ArrayList<String> getParentPathsForSubProjectPath(String subProjectPath) {
            SQLiteDatabase database = getWritableDatabase();
            ArrayList<String> ret = new ArrayList<String>();

            Cursor c = database.rawQuery("SELECT parent_project_path FROM sub_projects WHERE project_path = ?", new String[]{subProjectPath});
            while (c.moveToNext()) {
                String p = c.getString(0);
                ret.add(p);
            }
            c.close();

            return ret;
        }

        public int getNumberOfParentPathsForSubProjectPath(String subProjectPath) {
            SQLiteDatabase database = getWritableDatabase();
            int ret = 0;

            // COUNT(*) always yields one row, so the loop runs once; 0 means no parent.
            Cursor c = database.rawQuery("SELECT Count(*) FROM sub_projects WHERE project_path = ?", new String[]{subProjectPath});
            while (c.moveToNext()) {
                ret = c.getInt(0);
            }
            c.close();

            return ret;
        }

        /**
         * Sets the `hidden` column from `showSubProjects`: 0 for every row when true, otherwise 1
         * for rows whose path appears as a child in `sub_projects`. The adapter decides visibility
         * from `KnownProject.isHidden`, not from this column.
         */
        public void updateChildVisibility() {
            SQLiteDatabase database = getWritableDatabase();
            if(showSubProjects == true) {
                database.rawQuery("UPDATE project_data SET hidden = 0",null);
            } else {
                database.rawQuery("UPDATE project_data SET hidden = 1 WHERE (SELECT COUNT(*) FROM sub_projects WHERE project_path = project_data.parent_path) > 0",null);
            }
        }

        /**
         * Changes only the table; `ProjectListActivity.updateProjectIsLinkedStatus` mirrors the
         * change in memory.
         */
        public void updateProjectIsLinkedStatus(String path, boolean isLinked) {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("UPDATE project_data SET is_linked = ? WHERE parent_path = ?", new String[]{isLinked ? "1" : "0", path});
        }

        /**
         * Every value is read as text, e.g. unique 42 becomes "42". `SELECT *` depends on the
         * column order, which matches for databases created fresh and for ones migrated from
         * version 1.
         */
        public ArrayList<String[]> getProjectData() {
            ArrayList<String[]> projectDatas = new ArrayList<String[]>();
            SQLiteDatabase readableDB = getWritableDatabase();
            Cursor cursor = readableDB.rawQuery("SELECT * FROM project_data", null);
            while(cursor.moveToNext()) {
                String[] projectData = {
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)
                };
                projectDatas.add(projectData);
            }
            cursor.close();
            return projectDatas;
        }

        /**
         * Follows `child_path` in `project_data`, not the join table, and reads only the first
         * matching row. With `loadProject` it recurses through each sub project: A with child B
         * and B with child C gives [B, C]. Load failures end that branch silently. The database is
         * closed before returning.
         */
        public ArrayList<String> getSubProjectPathsForProject(IProject p, boolean loadProject) {

            ArrayList<String> subProjects = new ArrayList<String>();

            String projectPathToMatch = p.getFilename();
            String[] args = {projectPathToMatch};

            SQLiteDatabase database = this.getWritableDatabase();
            Cursor c = database.rawQuery("SELECT child_path FROM project_data WHERE parent_path = ? AND child_path NOT NULL",args);

            String subProjectPath;
            if(c.moveToNext()) {
                subProjectPath = c.getString(0);
                if (subProjectPath != null){
                    subProjects.add(subProjectPath);
                    if (loadProject) {
                        try {
                            Project subProject = new Project(Application.instance().getApplicationContext(), subProjectPath);
                            ArrayList<String> subs = this.getSubProjectPathsForProject(subProject, loadProject);
                            subProjects.addAll(subs);
                        } catch (Exception e) {

                        }
                    }
                }
            }
            c.close();
            database.close();
            return subProjects;
        }

        /**
         * The count of rows with `is_linked` 0; any value above zero turns on the banner.
         */
        public int getCountOfUnlinkedProjects() {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM project_data WHERE is_linked = 0", new String[0]);
            cursor.moveToFirst();
            int unlinkedCount = cursor.getInt(0);
            cursor.close();
            return unlinkedCount;
        }
    }

    /**
     * Takes file names, publishes progress in percent, and returns a Long that `onPostExecute`
     * does not read.
     */
    private class ScanProjects extends AsyncTask<String, Integer, Long> {
        /**
         * The file just scanned, shown as the dialog message on each progress update.
         */
        String lodingFile = "";
        // Filled off the main thread; the list that the adapter shows changes on the main thread only.
        private final ArrayList<KnownProject> scanned = new ArrayList<KnownProject>();

        @Override
        protected void onPreExecute(){
            // Runs on the main thread before the scan. The later `setCancelable(false)` overrides
            // the earlier true, so back cannot dismiss the dialog.
            pd = new ProgressDialog(context);
            pd.setTitle("Processing...");
            pd.setMessage("Please wait.");
            pd.setCancelable(true);
            pd.setIndeterminate(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Long doInBackground(String... files) {
            int count = files.length;
            isScanning = true;
            scanned.clear();
            for (int i = 0; i < count; ++i){
                scanProject(files[i]);
                // Progress is published before the index moves on: with 4 files it shows 0, 25, 50
                // and 75; 100 is never published.
                publishProgress((int)((i / (float)count) * 100));
                lodingFile = files[i];
                if (isCancelled()){
                    pd.dismiss();
                    break;
                }
            }
            pd.dismiss();
            pd.cancel();
            return 0L;
        }

        /**
         * Only ".ppc" names are read. The header must begin with the class name "CreativeAudit",
         * then a version int (skipped), the unique int and the title string, in that order. Any
         * exception skips the file.
         */
        private void scanProject(String fileName) {
            if (!fileName.endsWith(".ppc")) {
                return;
            }
            MFCInputStream in = null;
            FileInputStream inMFC = null;

            try {
                inMFC = Environment.getFileInputStream(fileName);
                in = new MFCInputStream(inMFC);

                String className = in.readString();
                if(!className.equals("CreativeAudit")) throw new Exception("Not a project");

                // class version
                in.readInt();

                KnownProject kp = new KnownProject();
                kp.path = fileName;
                kp.unique = in.readInt();
                kp.title = in.readString();
                kp.isLinked = true;
                // This loads the full project and writes its `project_data` row. A throw here
                // (e.g. license or permission) leaves the project out of `scanned`;
                // `onRequestPermissionsResult` scans again for that reason.
                kp.getSubProjectName(false);
                kp.createSubProjectRecords(ProjectListActivity.this);
                if (projectDatas.size() > 0) {
                    for (KnownProject p : scanned) {
                        if (projectDatas.contains(p.path)) {
                            if (showSubProjects == false) {
                                scanned.remove(p);
                            }
                        }
                    }
                }

                // Added only after its row and join rows were written.
                scanned.add(kp);
            } catch(Exception ex) {
                Log.d("MDA", "Failed to install project due to exception: " + ex.getLocalizedMessage());
                ex.printStackTrace();

            } finally {
                // Both streams are closed even on failure, and close errors are ignored.
                if(in != null) {
                    try { in.close(); } catch(Exception ex2) {}
                }

                if(inMFC != null) {
                    try { inMFC.close(); } catch(Exception ex2) {}
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            pd.setProgress(values[0]);
            pd.setMessage(lodingFile);
        }

        /**
         * Runs on the main thread, so `projects` changes only here. It then calls `update(false)`,
         * which rebuilds the list from the table with the search filter and linked flags applied.
         */
        @Override
        protected void onPostExecute(Long result) {
            pd.dismiss();
            pd.cancel();
            // The shown list is replaced by the scan result all at once, before the table-based
            // rebuild below.
            projects.clear();
            projects.addAll(scanned);
            if (projects.size() > 0) {
                Collections.sort(projects);
                adapter.notifyDataSetChanged();
                pdatabase.updateChildVisibility();
            }
            isScanning = false;

            updateWithoutScanningForProjects();
            adapter.notifyDataSetChanged();
        }
    }

    private ScheduledFuture<?> purgeInactiveSessionsFuture;

    private Runnable purgeInactiveSessionsRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a pool thread every five minutes, scheduled in `onCreate`.
            purgeInactiveProjectDatabases();
        }
    };

    /**
     * Skips the project whose unique equals the active project's unique; with no active project,
     * every listed project is purged. A failure on one project is logged and the loop continues;
     * its database is always closed in the finally block.
     */
    protected void purgeInactiveProjectDatabases() {
        Debug.log("Beginning purging sent/deleted sessions...");
        for(KnownProject kp : projects) {
            IProject activeProject = Application.instance().activeProject;
            boolean isInactive = (activeProject == null || kp.unique != activeProject.getUnique());
            if(isInactive) {
                Database db = null;
                try {
                    ProjectNoLoad project = new ProjectNoLoad(this, kp.path);
                    db = project.getDatabase(this);
                    db.purgeSentAndDeletedSessions();
                } catch(Exception ex) {
                    Log.e("mds", String.format("Failed to purge sent/deleted sessions from project %s", kp.path), ex);
                } finally {
                    if(db != null) {
                        db.close();
                    }
                }
            }
        }

        Debug.log("Finished purging sent/deleted sessions.");
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the About button disabled, false is returned and no options menu is shown.
        if(Branding.shouldShowAboutButton()) {
            MenuItem mi = menu.add(Language.get("Branding.About"));
            mi.setIntent(new Intent(getApplicationContext(), BrandedAboutActivity.class));
            mi.setIcon(android.R.drawable.ic_menu_help);
            return super.onCreateOptionsMenu(menu);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that carry an intent start it; the About item is built with one.
        Intent intent = item.getIntent();
        if(intent != null) {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows are built from the static `projects` list.
     */
    private class ProjectList extends BaseAdapter {
        public ProjectList() {
        }

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the project's unique; `onItemClick` uses it to clear the alert mark.
            KnownProject p = projects.get(position);
            return p.unique;
        }

        /**
         * A new view is inflated on every call, without reusing `convertView`. Hidden entries
         * still get a view, a GONE blank one, so positions keep matching `projects`.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KnownProject kp = projects.get(position);

            LayoutInflater inf = getLayoutInflater();

            View item;
            if(kp.isHidden) {
               item = inf.inflate(R.layout.blank_layout, null);
               item.setVisibility(View.GONE);
            } else {
               item = inf.inflate(R.layout.project_list_item, null);
               item.setVisibility(View.VISIBLE);
            }

            // Each row view takes the project's unique as its id and the project path as its tag.
            item.setId(kp.unique);
            item.setTag(kp.path);

            if(!kp.isHidden) {

                ImageView iconImage = (ImageView) item.findViewById(R.id.icon_image);
                TextView iconText = (TextView) item.findViewById(R.id.icon_text);

                TextView sessionCountLabel = (TextView) item.findViewById(R.id.sessionCountLabel);

                // The alert state picks the alert icon and the unread background. The unlinked
                // icon set below overrides the alert icon, so an alerting, unlinked project shows
                // the unlinked icon on the unread background.
                boolean isAlerting = getAlerts().contains(kp.unique);
                iconImage.setImageResource(R.drawable.project);
                if(isAlerting) {
                    iconImage.setImageResource(R.drawable.project_alert);
                }

                if (!kp.isLinked) {
                    iconText.setTextColor(Color.GRAY);
                    iconImage.setImageResource(R.drawable.project_unlinked);
                } else {
                    iconText.setTextColor(Color.BLACK);
                }

                if(isAlerting) {
                    // `setBackground` needs API 16 (JELLY_BEAN); older devices use
                    // `setBackgroundDrawable`.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        item.setBackgroundDrawable(getResources().getDrawable(R.drawable.project_list_item_background_unread));
                    }else {
                        item.setBackground(getResources().getDrawable(R.drawable.project_list_item_background_unread));
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        item.setBackgroundDrawable(getResources().getDrawable(R.drawable.project_list_item_background));
                    }else {
                        item.setBackground(getResources().getDrawable(R.drawable.project_list_item_background));
                    }
                }



                try{
                    // The count is cached after the first call. Zero hides the badge, and an
                    // exception leaves the label as inflated.
                    int activeSessionCount = kp.getActiveSessionCount();

                    int visibility = View.GONE;
                    String sessionLabelText = "";
                    if (activeSessionCount > 0) {
                        visibility = View.VISIBLE;
                        sessionLabelText = String.valueOf(activeSessionCount);
                    }

                    sessionCountLabel.setText(sessionLabelText);
                    sessionCountLabel.setVisibility(visibility);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                iconText.setText(kp.title);
            }

            return item;
        }

        /**
         * Recomputes `isHidden` for every entry before redrawing. A sub project is hidden only
         * while one of its parent paths is in the current list, so when a search filters the
         * parent out, the sub project shows. Each check opens a project database helper.
         */
        public void notifyDataSetChanged() {
            Debug.log(String.format("Adapter has been updated"));

            ArrayList<KnownProject> cloned = (ArrayList<KnownProject>) projects.clone();

            for (KnownProject p : cloned) {
                if(showSubProjects == true) {
                    p.isHidden = false;
                } else {
                    if (p.isSubProject()) {
                        ArrayList<String> parentPaths = p.getParentPaths();
                        for (String pp : parentPaths) {
                            for (KnownProject kps : cloned) {
                                if (kps.path.equalsIgnoreCase(pp)) {
                                    p.isHidden = true;
                                    break;
                                }
                            }
                            if (p.isHidden) {
                                break;
                            }
                        }
                    } else {
                        p.isHidden = false;
                    }
                }
            }

            // Every adapter refresh also refreshes the unlinked-projects banner.
            ProjectListActivity.this.checkIfThereAreUnlinkedProjects();

            super.notifyDataSetChanged();

        }
    }


    /**
     * Restarts this activity with CLEAR_TOP and a "forceQuit" extra. It then deletes the file and
     * database of each entry in `projects`, and tells the server when connected. Refused with a
     * toast when "prevent_project_delete" is true.
     */
    public void removeAllProjects() {
        SharedPreferences appPrefs = Application.instance().getSharedPreferences();
        if (appPrefs.getBoolean("prevent_project_delete", false)) {
            Toast.makeText(this, "Project delete is disabled", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, ProjectListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("forceQuit", true);
        startActivity(intent);

        for(KnownProject kp : projects) {
            Environment.getFileFromDocumentsDirectory(kp.path).delete();
            Environment.getDatabaseFile("Project" + kp.unique + ".db").delete();
        }

        if (Server.instance().isConnected()) {
            Server.instance().sendConfirmRemoveAllProjects();
        }
    }

    protected boolean shouldAskPermissions() {
        // Runtime permissions start at API 23, i.e. above 22.
        return (Build.VERSION.SDK_INT > 22);
    }

    /**
     * Requests, with code 200, only the permissions not yet granted. `onRequestPermissionsResult`
     * matches that code.
     */
    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = new String[]{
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
                "com.google.android\t.providers.gsf.permission.READ_GSERVICES"
        };

        ArrayList<String> perms = new ArrayList<>();
        for (String p : permissions)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(this, p);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                perms.add(p);
            }
        }

        String[] permsArray = new String[perms.size()];

        for (int i = 0; i < perms.size(); i++) {
            permsArray[i] = perms.get(i);
        }

        ActivityCompat.requestPermissions(this, permsArray, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first scan ran before the answer, and left out the projects whose points need a
        // permission: scan again now that it may be granted.
        if (requestCode == 200 && !isScanning) {
            // Runs off the main thread; its `onPostExecute` rebuilds the list.
            new ScanProjects().execute(Environment.getPpcFilesInDocumentsPath());
        }
    }

    /**
     * Forwards to the live instance, and does nothing when no instance exists yet.
     */
    public static void trackEventOnInstance(String category, String event) {
        ProjectListActivity instance = ProjectListActivity.getInstance();
        if (instance != null) {
            instance.trackEvent(category, event);
        }
    }

    /**
     * Developer mode uses set 1 and normal mode uses set 0, so marks made in one mode are not seen
     * in the other.
     */
    private HashSet<Integer> getAlerts() {
        if (Environment.shouldUseDeveloperPath()) {
            return ids.get(1);
        } else {
            return ids.get(0);
        }
    }

    private void addAlert(int unique) {
        getAlerts().add(unique);
    }

    private void removeAlert(int unique) {
        // `remove` on a Set boxes the int and removes by value.
        getAlerts().remove(unique);
    }

    public ArrayList<KnownProject> getKnownProjects() {
        return projects;
    }

    /**
     * Builds a new list of the linked entries on each call.
     */
    public ArrayList<KnownProject> getLinkedProjects() {
        ArrayList<KnownProject> ret = new ArrayList<ProjectListActivity.KnownProject>();
        for (KnownProject p : projects) {
            if (p.isLinked == true) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Removes a project from the project list by its path
     *
     * @param path the path of the project inside of the app's project list
     * @param id   the unique identifier of the project (not used for the lookup)
     * @return Returns 1
     */
    public int removeProject(String path, int id, boolean delete) {
        // The first entry whose path matches, ignoring case, is removed; `id` plays no part.
        // `delete` chooses whether sub projects are deleted too.
        KnownProject deleted = null;
        for (KnownProject p : projects) {
            if (p.path.equalsIgnoreCase(path)) {
                deleted = p;
                break;
            }
        }

        this.deleteProjectFile(deleted.path, deleted.unique, delete);
        this.removeProjectJoinRecords(deleted.path);

        return 1;
    }

    /**
     * Returns null when no listed path matches, ignoring case.
     */
    public KnownProject getProjectFromInstalledProjects(String path) {
        KnownProject found = null;
        for (KnownProject p : projects) {
            if (p.path.equalsIgnoreCase(path)) {
                found = p;
                break;
            }
        }

        return found;
    }



    public int getActiveSessionCountIncludingSubProjects(Project project) {
        int sticky = 0;
        if (project != null) {
            // Returns 0 for a null project; otherwise delegates the count to the project using the
            // activity's helper.
            sticky = project.getActiveSessionCountIncludingSubProjects(this, this.pdatabase);
        }
        return sticky;
    }

    /**
     * Follows the table count, not the in-memory list.
     */
    public void checkIfThereAreUnlinkedProjects() {
        boolean shouldAlert = shouldNotifyUserOfUnlinkedProjects();
        if (shouldAlert) {
            showNotificationView(this);
        } else {
            hideNotificationView(this);
        }
    }

    /**
     * Makes the banner visible at first; `checkIfThereAreUnlinkedProjects` later hides it when
     * nothing is unlinked. Returning true consumes every touch, and the dialog opens only on
     * ACTION_UP.
     */
    public void prepareNotificationView(final Context context) {
        LinearLayout view = (LinearLayout)findViewById(R.id.projectListNotificationsView);

        view.setVisibility(View.VISIBLE);
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(Language.get("UninstallProjectRemotely.Multiple.Title"));
                    builder.setMessage(Language.get("UninstallProjectRemotely.Multiple.Message"));
                    builder.setPositiveButton(Language.get("UninstallProjectRemotely.Multiple.Confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            syncAndRemoveAllUnlinkedProjects();
                        }
                    });
                    builder.setNegativeButton(Language.get("UninstallProjectRemotely.Multiple.Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // DO NOTHING
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });
    }

    public void showNotificationView(Context context){
        LinearLayout view = (LinearLayout) findViewById(R.id.projectListNotificationsView);
        view.setVisibility(View.VISIBLE);
    }

    public void hideNotificationView(Context context) {
        LinearLayout view = (LinearLayout)findViewById(R.id.projectListNotificationsView);
        view.setVisibility(View.GONE);
    }

    /**
     * A failing query also returns false, so the banner stays hidden.
     */
    public boolean shouldNotifyUserOfUnlinkedProjects() {
        boolean shouldNotify = false;
        try {
            int unlinkedCount = pdatabase.getCountOfUnlinkedProjects();
            if (unlinkedCount > 0) {
                shouldNotify = true;
            }
        } catch (Exception e) {}
        return shouldNotify;
    }

    /**
     * Dialog form of the same confirmation that the banner opens.
     */
    public void notifyUserOfUnlinkedProjects() {
        boolean shouldAlert = shouldNotifyUserOfUnlinkedProjects();
        if (shouldAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.get("UninstallProjectRemotely.Multiple.Title"));
            builder.setMessage(Language.get("UninstallProjectRemotely.Multiple.Message"));
            builder.setPositiveButton(Language.get("UninstallProjectRemotely.Multiple.Confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    syncAndRemoveAllUnlinkedProjects();
                }
            });
            builder.setNegativeButton(Language.get("UninstallProjectRemotely.Multiple.Cancel"), null);
            builder.show();
        }
    }

    private Observer promptUserToDownloadUpgradeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            AlertDialog.Builder d = new AlertDialog.Builder(ProjectListActivity.this);
            d.setTitle(Language.get("Upgrade.ConfirmDownloadTitle"));
            d.setMessage(Language.getWithFormat("Upgrade.ConfirmDownload", Application.getApplicationName()));
            d.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes sends an upgrade request to the server.
                    Server.instance().sendUpgradeRequest();
                }
            });
            d.setNegativeButton(Language.get("System.No"), null);
            d.show();
        }
    };

    private Observer promptUserToInstallUpgradeObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            AlertDialog.Builder d = new AlertDialog.Builder(ProjectListActivity.this);
            d.setTitle(Language.get("Upgrade.ConfirmDownloadTitle"));
            d.setMessage(Language.getWithFormat("Upgrade.ConfirmExecute", Application.getApplicationName()));
            d.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens "MDS.apk" from the documents directory as a package archive; the file
                    // must already be there.
                    File output = new File(Environment.getDocumentsDirectory(), "MDS.apk");

                    // Install app
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(output), "application/vnd.android.package-archive");
                    startActivity(i);
                }
            });
            d.setNegativeButton(Language.get("System.No"), null);
            d.show();
        }
    };

    private Observer promptUserToDownloadNewLanguageFileObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            AlertDialog.Builder d = new AlertDialog.Builder(ProjectListActivity.this);
            d.setTitle(Language.get("Upgrade.ConfirmLanguageTitle"));
            d.setMessage(Language.get("Upgrade.ConfirmLanguage"));
            d.setPositiveButton(Language.get("System.Install"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Server.instance().sendLanguageFileRequest();
                }
            });
            // Not cancellable, with only an Install button, so the dialog closes only through that
            // button.
            d.setCancelable(false);
            d.show();
        }
    };

    private Observer promptUserToUpdateApplication = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The notification argument must be a VersionUpdateNotification; it supplies the
            // title, message and whether the update is required.
            VersionUpdateNotification foo = (VersionUpdateNotification)arg;
            AlertDialog.Builder d = new AlertDialog.Builder(ProjectListActivity.this);
            d.setTitle(foo.title);
            d.setMessage(foo.message);

            // A required update gets a non-cancellable dialog with one button that opens the store
            // page. An optional one also gets a button that just closes the dialog.
            if (foo.isRequired) {
                d.setCancelable(false);
                d.setPositiveButton(Language.get("Versioning.UpdateRequired.CancelButton"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // `replaceAll` takes a regular expression, so the dot matches any
                        // character; "com.example.app.debug" becomes "com.example.app".
                        String packageName = context.getPackageName().replaceAll(".debug", "");
                        intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));

                        context.startActivity(intent);
                    }

                });
            } else {
                d.setNegativeButton(Language.get("Versioning.AvailableUpdate.CancelButton"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DO NOTHING
                    }

                });

                d.setPositiveButton(Language.get("Versioning.AvailableUpdate.SubmitButton"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String packageName = context.getPackageName().replaceAll(".debug", "");
                        intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));

                        context.startActivity(intent);
                    }

                });
            }

            d.show();
        }
    };

    public void doSyncAndRemoveForProject(Project project){
        doSyncAndRemoveForSingleProject(project);
    }

    /**
     * Starts at most one unlinked project per call and stops after the first that loads. Its
     * completion notification reaches `continueSyncAndRemoveAllProjects`, which calls this again.
     * The chain ends when no unlinked entries remain in `projects`. A project that fails to load
     * is skipped and the next one is tried.
     */
    public void syncAndRemoveAllUnlinkedProjects() {
        for (KnownProject kp : getKnownProjects()) {
            if (!kp.isLinked) {
                try {
                    Project project = new Project(this, kp.path);
                    this.doSyncAndRemoveForAllProjects(project);
                    break;
                } catch (Exception e) {
                    Debug.log(String.format("Exception occurred while syncing and removing projects: %s", e.getLocalizedMessage()));
                }
            }
        }
    }

    private void doSyncAndRemoveForSingleProject(Project project){
        doSyncAndRemove(project, false);
    }

    private void doSyncAndRemoveForAllProjects(Project project){
        doSyncAndRemove(project, true);
    }

    /**
     * The completion observer is added before sending, because `sendSessionsAndRemoveProject`
     * posts the completion immediately when there are no active sessions.
     */
    private void doSyncAndRemove(Project project, boolean shouldObserveRemoveAllProjects) {
        try {
            if (shouldObserveRemoveAllProjects) {
                LocalNotifications.addObserver(SyncAndRemoveCompletedForProjectNotification.getNotificationNameForProject(project), continueSyncAndRemoveAllProjects);
            }
            ArrayList<HashMap<Project, ArrayList<UUID>>> sessionsInSubProjects = sendSessionsAndRemoveProject(project);
            // For a non-null project the list is never null; it is empty when the project was
            // removed at once.
            if (sessionsInSubProjects != null) {
                SendSessions ss = new SendSessions(null, this, null, Database.SessionStatus.ACTIVE);
                ss.sendSessions(sessionsInSubProjects, project);
            }
        } catch (Exception e) {
            Debug.log(String.format("Exception occurred while syncing and removing projects: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Not removed here; `removeObservers(project)` removes it under that project's notification
     * name.
     */
    private Observer continueSyncAndRemoveAllProjects = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            syncAndRemoveAllUnlinkedProjects();
        }
    };

    /**
     * With no active sessions, including those in sub projects, the project is deleted at once,
     * completion is posted and the server is told. Otherwise it returns a list of
     * project-to-sessions maps: sub projects first, then this project's own active sessions.
     * Removal then waits for `sendSessionsCompleted`.
     */
    public ArrayList<HashMap<Project, ArrayList<UUID>>> sendSessionsAndRemoveProject(Project project) {
        if (project == null) {
            return null;
        }
        ArrayList<HashMap<Project, ArrayList<UUID>>> sessionsInSubProjects = new ArrayList<HashMap<Project,ArrayList<UUID>>>();
        int countInDB = project.getActiveSessionCountIncludingSubProjects(this, this.pdatabase);
        if (countInDB == 0) {
            deleteProjectFile(project.path, project.getUnique());
            LocalNotifications.postNotification(new SyncAndRemoveCompletedForProjectNotification(project));
            Server.instance().sendPacketProjectWillBeRemovedAutomatically(project.path, project.getUnique());
            return sessionsInSubProjects;
        } else {
            try {
                sessionsInSubProjects.addAll(project.sessionsToSyncInSubProjects(this, this.pdatabase));
                HashMap<Project, ArrayList<UUID>> projectsToSyncMap = new HashMap<Project, ArrayList<UUID>>();
                ArrayList<UUID> directSessions = project.getActiveSessions(this, this.pdatabase, false);
                projectsToSyncMap.put(project, directSessions);
                sessionsInSubProjects.add(projectsToSyncMap);

                String obserKey = SendSessionsCompletedForProjectNotification.getNotificationNameForProject(project);
                // Keyed per project, so each project's send completion reaches
                // `sendSessionsCompleted` separately.
                LocalNotifications.addObserver(obserKey, sendSessionsCompleted);
                Debug.log(String.format("SyncDialog: Added observer %s", obserKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionsInSubProjects;
    }

    /**
     * Removes the project only when no active sessions remain. Example: if 1 of 3 sessions stays
     * active, the project is kept. Either way it clears retained values, removes this observer for
     * the project and sends the removal packet to the server. Errors are swallowed.
     */
    private Observer sendSessionsCompleted = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                SendSessionsCompletedForProjectNotification notification = (SendSessionsCompletedForProjectNotification) o;
                Project project = (Project) notification.project;
                Debug.log(String.format("SyncDialog: Notification received %s to remove project %s", notification.getName(), project.path));
                int activeCount = project.getActiveSessionCount(ProjectListActivity.this, ProjectListActivity.this.pdatabase);
                if (activeCount == 0) {
                    ProjectListActivity.this.removeProject(project.getFilename(), project.getUnique(), false);
                }
                project.clearRetainedValues();
                LocalNotifications.removeObserver(SendSessionsCompletedForProjectNotification.getNotificationNameForProject(project), ProjectListActivity.this.sendSessionsCompleted);
                Server.instance().sendPacketProjectWillBeRemovedAutomatically(project.path, project.getUnique());
            } catch (Exception e) {

            }
        }
    };

    public void removeObservers(IProject project) {
        LocalNotifications.removeObserver(SyncAndRemoveCompletedForProjectNotification.getNotificationNameForProject(project), ProjectListActivity.this.continueSyncAndRemoveAllProjects);
    }

    /**
     * CLEAR_TOP brings an existing instance to the top and closes the activities above it;
     * "forceQuit" is passed as an extra.
     */
    public void reloadProjectListActivity() {
        Intent intent = new Intent(this, ProjectListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("forceQuit", true);
        startActivity(intent);
    }

    /**
     * The posted CloseIntentNotification finishes instances that registered for it. This one
     * finishes itself with no animation, and a new instance starts with CLEAR_TOP and NEW_TASK.
     */
    public void recreateProjectListActivity() {
        LocalNotifications.postNotification(new CloseIntentNotification());

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        this.finish();
        overridePendingTransition(0, 0);
        Intent intent = new Intent(this, ProjectListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Clears memory, the cache and the table. `update(false)` then finds an empty table and only
     * connects; no file scan runs.
     */
    public void clearProjectList() {
        projects.clear();

        Project project = ProjectCache.get();
        if (project != null) {
            project.close();

            ProjectCache.clear();
        }

        projectDatas.clear();

        this.pdatabase.deleteAllProjectData();

        updateWithoutScanningForProjects();

        adapter.notifyDataSetChanged();
    }

    public void refreshNavigationBar() {
        ActionBar projectsActionBar = getSupportActionBar();
        String title = Application.getApplicationName();
        Spanned mobileDataApp = null;
        String developerMode;
        // Developer mode shows the "DeviceMode.Title" text in white on black. Normal mode shows
        // the app name in black on light grey.
        if (Environment.shouldUseDeveloperPath()) {
            developerMode = Language.get("DeviceMode.Title");
            projectsActionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            mobileDataApp = Html.fromHtml("<font color='#FFFFFF'>" + developerMode + "</font>");
        } else {
            projectsActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey)));
            mobileDataApp = Html.fromHtml("<font color='#000000'>" + title + "</font>");
        }
        projectsActionBar.setTitle(mobileDataApp);
    }

    public void refreshProjectListActivity() {
        this.updateWithScanForProjects();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Updates the table, then the first in-memory entry whose path matches ignoring case. `set(i,
     * kp)` stores the same object back.
     */
    public void updateProjectIsLinkedStatus(String path, boolean isLinked) {
        this.pdatabase.updateProjectIsLinkedStatus(path, isLinked);
        for(int i = 0; i < projects.size(); i++){
            KnownProject kp = projects.get(i);
            if (kp.path.equalsIgnoreCase(path)) {
                kp.isLinked = isLinked;
                projects.set(i, kp);
                break;
            }
        }

        refreshProjectListActivity();
    }

    /**
     * The "params" query value is a JSON object whose "duplicate" field is text holding a JSON
     * array. Each element gives "sessions", "project" and an optional "values". Example: a
     * "sessions" value of ["abc"] in its bracketed, quoted form is reduced to abc.
     */
    private void duplicateSessionByUrl(Uri data) throws Exception {
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        String params = data.getQueryParameter("params");
        JSONObject queryParameters = new JSONObject(params);
        JSONArray duplicateRequestParams = new JSONArray(queryParameters.getString("duplicate"));
        for (int i = 0; i < duplicateRequestParams.length(); i++) {
            JSONObject json = duplicateRequestParams.getJSONObject(i);
            String session = json.getString("sessions").replace("[\"","").replace("\"]","");
            String project = json.getString("project");
            String values = "";
            if (json.has("values")) {
                values = json.getString("values");
            }

            // Open duplicated session
            Intent openNewSessionIntent = new Intent(Application.instance().getPackageName() + ".DUPLICATE_SESSION", Uri.fromParts("project", project, session.toString()));
            openNewSessionIntent.putExtra("sessionValues", values);
            openNewSessionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openNewSessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openNewSessionIntent.setClass(this, SessionActivity.class);

            // Push Session List
            this.pushActivitiesUpToSessionActivity(project, session);

            startActivityForResult(openNewSessionIntent, 1);
        }
    }

    /**
     * A URL without "session" is treated as a new session whatever the path asked for. Example:
     * /open/session with only project=p.ppc sends NEW_SESSION with the "values" query value.
     */
    private void openSessionByUrl(Uri data, boolean shouldDuplicate) throws Exception {
        // Close the active project, if open
        Project activeProject = ProjectCache.get();
        // The cached project is closed first, so the project is loaded fresh from disk.
        if(activeProject != null) {
            activeProject.close();
            ProjectCache.clear();
        }

        // Scan for new projects
        updateWithScanForProjects();

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        // Get project and session UUIDs
        String session = data.getQueryParameter("session");
        String project = data.getQueryParameter("project");

        Intent openOrNewSessionIntent;
        if (session == null) {
            shouldDuplicate = true;
        }

        if (shouldDuplicate) {
            String values = data.getQueryParameter("values");

            // Open New Session
            openOrNewSessionIntent = new Intent(Application.instance().getPackageName() + ".NEW_SESSION", Uri.fromParts("project", project, null));
            openOrNewSessionIntent.putExtra("sessionValues", values);
            openOrNewSessionIntent.putExtra("Action", ".NEW_SESSION");
        } else {
            // Open Existing Session
            openOrNewSessionIntent = new Intent(Application.instance().getPackageName() + ".OPEN_SESSION", Uri.fromParts("project", project, session));

            // The "page" extra is added only for an existing session and only when the query gives
            // one.
            String page = data.getQueryParameter("page");
            if (data.getQueryParameter("page") != null) {
                openOrNewSessionIntent.putExtra("page", page);
            }
        }

        // Push Session List
        this.pushActivitiesUpToSessionActivity(project, session);

        // Open New/Existing Session
        openOrNewSessionIntent.setClass(this, SessionActivity.class);
        openOrNewSessionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openOrNewSessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(openOrNewSessionIntent, 1);
    }

    /**
     * Loads through the cache; a failure is only logged, and the caller still starts the session
     * screen.
     */
    private void pushActivitiesUpToSessionActivity(String projectPath, String sessionId) {
        try {
            Project project = ProjectCache.load(this, projectPath);
            pushActivitiesUpToSessionActivity(project, sessionId);
        } catch (Exception ex) {
            Debug.log("ProjectListActivity::pushActivitiesUpToSessionActivity with projectPath failed: " + ex.getLocalizedMessage());
        }
    }

    private void pushActivitiesUpToSessionActivity(Project project, String sessionId) {
        // The list opens on the status of the given session, e.g. a sent session opens the sent
        // filter; with no session it opens ACTIVE. A malformed id throws from `UUID.fromString`.
        Database.SessionStatus sessionStatus = Database.SessionStatus.ACTIVE;

        if (sessionId != null) {
            UUID uuid = UUID.fromString(sessionId);
            sessionStatus = project.getDatabase(this).load(uuid, false, false).getStatus();
        }

        // Open Session List
        Intent projectListIntent = new Intent(Application.instance().getPackageName() + ".OPEN_PROJECT", Uri.fromParts("project", project.path, null));
        projectListIntent.putExtra("filterStatus", String.valueOf(sessionStatus.getVal()));
        // `setFlags` replaces all flags first; CLEAR_TOP and NEW_TASK are then added to
        // NO_ANIMATION.
        projectListIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        projectListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        projectListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (project.getOpenAs().equals("map")) {
            projectListIntent.putExtra("kmlPath", project.kmlPath());
            projectListIntent.putExtra("type", "GPSPoints");

            projectListIntent.setClass(ProjectListActivity.this, MapViewDisplay.class);
        } else if(project.getOpenAs().equals("calendar")) {
            projectListIntent.putExtra("calendarType", "month");
            projectListIntent.setClass(ProjectListActivity.this, CalendarView.class);
        } else {
            projectListIntent.setClass(ProjectListActivity.this, SessionListActivity.class);
        }

        startActivity(projectListIntent);
    }

    /**
     * Accepts "sessions" (a bracketed JSON array text or a bare id) and "session" (one id); both
     * may be given and are combined. The message lists the project title in bold red and then each
     * id on its own line. Nothing is shown when no id was collected.
     */
    private void deleteSessionByUrl(Uri data) throws Exception {
        String projectPath = data.getQueryParameter("project");
        final ArrayList<UUID> sessionsToDelete = new ArrayList<UUID>();
        final Project project = new Project(this, projectPath);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("Are you sure you want to delete the following sessions from the project ");
        SpannableString ss = new SpannableString(project.getTitle());
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, project.getTitle().length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, project.getTitle().length(), 0);
        sb.append(ss);
        sb.append("?\n");
        String session = data.getQueryParameter("sessions");
        String sessionsString = data.getQueryParameter("session");


        if (session != null) {
            // Wrap a bare session id into a JSON array
            if (!session.matches("\\[\"(.*?)\"\\]")) {
                session = "[\"" + session + "\"]";
            }

            if (session != null && projectPath != null) {
                // org.json accepts '=' as well as ':' between key and value, so "{sessions=[...]}"
                // parses as an object with one array field.
                JSONObject queryParameters = new JSONObject("{sessions=" + session + "}");
                JSONArray uuids = queryParameters.getJSONArray("sessions");

                if (uuids != null) {
                    for (int i = 0; i < uuids.length(); i++) {
                        // A malformed id throws here, before any dialog; `onCreate` logs it.
                        UUID uuid = UUID.fromString(uuids.get(i).toString());
                        sessionsToDelete.add(uuid);
                        sb.append(uuids.get(i).toString() + "\n");
                    }
                }
            }
        }

        if (sessionsString != null) {
            UUID uuid = UUID.fromString(sessionsString);
            sessionsToDelete.add(uuid);
            sb.append(sessionsString + "\n");
        }

        if (sessionsToDelete.size() > 0) {
            SpannableString sstitle = new SpannableString("Delete Sessions");
            sstitle.setSpan(new StyleSpan(Typeface.BOLD), 0, sstitle.length(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(sstitle);
            builder.setMessage(sb);
            builder.setCancelable(false);
            builder.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the chosen sessions and then refreshes the list.
                    SessionDeleter(project, sessionsToDelete);
                    ProjectListActivity.this.updateWithScanForProjects();
                }
            });
            builder.setNegativeButton(Language.get("System.No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Takes a "projects" JSON array of paths and/or a single "project" path, and reads each file's
     * header for its title. A missing file throws before the dialog. Refused with a toast when
     * "prevent_project_delete" is true.
     */
    private void deleteProjectByUrl(Uri data) throws Exception {
        SharedPreferences appPrefs = Application.instance().getSharedPreferences();
        if (appPrefs.getBoolean("prevent_project_delete", false)) {
            Toast.makeText(this, "Project delete is disabled", Toast.LENGTH_LONG).show();
            return;
        }

        final ArrayList<KnownProject> projectsToDelete = new ArrayList<KnownProject>();

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(Language.get("Project.ConfirmDeleteFollowingProjectsMessage") + "\n" + "\n");

        String projectPath = data.getQueryParameter("project");
        String projectsPath = data.getQueryParameter("projects");

        if (projectsPath != null) {
            JSONObject queryParameters = new JSONObject("{projects=" + projectsPath + "}");

            JSONArray uuids = queryParameters.getJSONArray("projects");

            if (uuids != null) {
                for (int i = 0; i < uuids.length(); i++) {
                    ProjectNoLoad test = new ProjectNoLoad(this, uuids.getString(i));
                    KnownProject kp = new KnownProject();
                    kp.path = test.path;
                    kp.unique = test.getUnique();
                    kp.title = test.getTitle();

                    SpannableString ss = new SpannableString(kp.title);
                    ss.setSpan(new ForegroundColorSpan(Color.RED), 0, kp.title.length(), 0);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, kp.title.length(), 0);
                    sb.append(ss);

                    projectsToDelete.add(kp);
                }
            }
        }

        if (projectPath != null) {
            ProjectNoLoad test = new ProjectNoLoad(this, projectPath);
            KnownProject kp = new KnownProject();
            kp.path = test.path;
            kp.unique = test.getUnique();
            kp.title = test.getTitle();

            SpannableString ss = new SpannableString(kp.title);
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, kp.title.length(), 0);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, kp.title.length(), 0);
            sb.append(ss);

            projectsToDelete.add(kp);
        }

        if (projectsToDelete.size() > 0) {
            SpannableString sstitle = new SpannableString(Language.get("Project.ConfirmDeleteProjectTitle"));
            sstitle.setSpan(new StyleSpan(Typeface.BOLD), 0, sstitle.length(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(sstitle);
            builder.setMessage(sb);
            builder.setCancelable(false);
            builder.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < projectsToDelete.size(); i++) {
                        // Each deletion refreshes the list and posts its own
                        // ProjectUpdatedNotification.
                        ProjectsDeleter(projectsToDelete.get(i));
                    }
                }
            });
            builder.setNegativeButton(Language.get("System.No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Does not cascade: it removes this project's row, the join rows that name it as a child, its
     * file and its "Project" + unique + ".db" database.
     */
    private void ProjectsDeleter(KnownProject kp) {
        Project project = ProjectCache.get();

        if (project != null && project.path.equals(kp.path) && project.getUnique() == kp.unique) {
            project.close();

            ProjectCache.clear();
        }

        this.pdatabase.deleteProjectData(kp.path);
        this.pdatabase.deleteAllSubProjectRecordsForSubProject(kp.path);
        Environment.getFileFromDocumentsDirectory(kp.path).delete();
        Environment.getDatabaseFile("Project" + kp.unique + ".db").delete();

        updateWithScanForProjects();

        LocalNotifications.postNotification(new ProjectUpdatedNotification(kp.path, kp.unique, this.context));
        adapter.notifyDataSetChanged();
    }

    /**
     * Sessions that no longer load are skipped. Each session is removed with its own status.
     */
    private void SessionDeleter(Project project, ArrayList<UUID> sessionsToDelete) {
        for (final UUID uuid : sessionsToDelete) {
            final long id = project.getDatabase(this).getSessionId(uuid);
            Session session = project.getDatabase(this).load(uuid, false, false);
            if (session != null) {
                // This local `ids` hides the static field. A one-entry map supplies matching id
                // and UUID collections to SessionRemover.
                HashMap<Long, UUID> ids = new HashMap<Long, UUID>() {{
                    put(id, uuid);
                }};
                SessionRemover.Remove(project, this, session.getStatus(), ids.keySet(), ids.values(), null);
            }
        }
    }

    /**
     * "sessions" is a JSON array of objects, each with "sessions" and "project". The project of
     * the last element wins for `projectId`, and all the UUIDs are sent in one batch under that
     * project. Example element: sessions ["u1"] in bracketed, quoted form and project p.ppc give
     * u1.
     */
    private void sendSessionsByUrl(Uri data) throws Exception {
        String projectId = data.getQueryParameter("project");
        String sessionsData = data.getQueryParameter("sessions");

        final ArrayList<UUID> sessionsToSend = new ArrayList<UUID>();

        JSONObject queryParameters = new JSONObject("{sessions=" + sessionsData + "}");

        JSONArray sessions = queryParameters.getJSONArray("sessions");
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject newSessionDetails = new JSONObject(sessions.get(i).toString());
                String session = newSessionDetails.getString("sessions");
                String project = newSessionDetails.getString("project");
                projectId = project;

                // Strips the bracket-and-quote prefix and suffix that wrap the id.
                if (session.startsWith("[\"")) {
                    session = session.substring(2);
                }

                if (session.endsWith("\"]")) {
                    session = session.substring(0, session.length() - 2);
                }

                Log.d("MDS-S", session);
                UUID uuid = UUID.fromString(session);

                sessionsToSend.add(uuid);
            }
        }

        if (sessionsToSend.size() > 0) {
            Project project = new Project(this.context, projectId);

            SendSessions sendSessions = new SendSessions(null, this, null, Database.SessionStatus.ACTIVE);
            sendSessions.doSendSessions(sessionsToSend, project, null);
        }

        // Posted after the send starts, finishing the instances that registered
        // `closeIntentObserver`.
        LocalNotifications.postNotification(new CloseIntentNotification());
    }


    private Observer closeIntentObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // The observer removes itself first, so it runs only once before the activity
            // finishes.
            LocalNotifications.removeObserver("CloseIntentNotification", closeIntentObserver);
            CloseIntentNotification notification = (CloseIntentNotification) o;
            Debug.log("CloseIntent: Closing ProjectListActivity");
            ProjectListActivity.this.finish();
        }
    };
}
