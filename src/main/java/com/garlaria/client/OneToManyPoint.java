/*
 * Links the current (parent) session to sessions of a separate child project file and keeps those
 * child sessions in step with parent values. The configured parent points feed a prePopulate map
 * through onDep and update. A label shows how many child sessions the child project's database
 * holds, and two buttons start a new child session or list the existing ones, passing the map in
 * the intent. Before either activity is launched, and when the page prepares to finish or
 * finishes, the map is compared with the snapshot in originalPrePopulateValues. If values changed
 * and children exist, a background task rewrites the children, and
 * notifyChildProgressUpdaterDialogDismissed then starts the pending intent or retries the finish.
 * The static running flag is shared by every instance and blocks a second update while one is in
 * progress.
 */
package com.garlaria.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.SessionListActivity;
import com.quanolix.android.SessionSummary;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.ProjectNoLoad;
import com.melsavo.mds.HTMLPoint;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneToManyPoint extends Point {
    private static final int selectedColour = Color.argb(128, 252, 190, 0);
    private static final int unreadColour = Color.argb(64, 255, 0, 0);
    private static final int markedColour = Color.argb(64, 0, 255, 0);
    private static final int BACKGROUND_COLOUR = Color.argb(255, 250, 250, 250);
    /**
     * Appended after the point name and a "." to find a companion point, which
     * updateIsValidEditPoint sets to "True" or "False".
     */
    private static String AreSubSessionsValidFieldNameSuffix = "areSubSessionsValid";
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static final String CLSID = "5402dda8-99fb-4447-8b91-69343fdb1415";
    public static final String CustomPointClassName = "SubProject";
    public static final String COLUMN_DATE = "_DATE";
    public static final String COLUMN_TIME = "_TIME";
    private ArrayList<String> subProjects = new ArrayList<String>();
    private String subProjectPath = "";
    private String subProjectName = "";
    /**
     * Number of parent points whose values are copied into child sessions, read from
     * "points.count"; zero skips dependency registration and all prePopulate filling in update.
     */
    private int subProjectCount = 0;
    private int size = 0;
    private TextView control = null;
    /**
     * Child session count last read from the child database; zero lets canFinish pass at once and
     * makes the update step launch the pending intent without a background task.
     */
    private int activeChildSessions = 0;
    private HashMap<UUID,SessionSummary> summariesByUuid = new HashMap<>();
    private Button startNewSession, showChildSessions;
    ListView childSessions;
    /**
     * Maps point name to current value, plus the three "__parent_*" keys added in update; this is
     * what new and listed child sessions receive.
     */
    private HashMap<String, String> prePopulate = new HashMap<String, String>();
    /**
     * Snapshot of prePopulate taken when values are known to match the children; any difference
     * from it means children need rewriting.
     */
    private HashMap<String, String> originalPrePopulateValues = new HashMap<String, String>();
    private HashMap<Long, UUID> selection = new HashMap<>();
    private ArrayList<String> subProjectPoints = new ArrayList<String>();
    private String guid;
    /**
     * Set by prepareToFinish so that, once a background update completes, the dismissal callback
     * calls tryFinish again; resumePoint clears it.
     */
    private Boolean pointIsFinishing;
    /**
     * Static, so the flag is shared by every instance of this point, and finish on one instance
     * resets it for all.
     */
    private static boolean initialUpdate = false;
    private static boolean running = false;

    private Point p;
    private String label_many_sessions, label_one_session, label_zero_sessions, newSessionButton, listSessionButton;
    /**
     * Intent waiting to be launched once any child update has run; it is started at most once and
     * then cleared.
     */
    private Intent runIntent = null;
    /**
     * Value text captured in start and shown in the label when the view is built.
     */
    private String initialValue = "";
    private String[] columns;

    public OneToManyPoint(CustomPoint customPoint) throws Exception {
        super(customPoint);

        ContentLicensing.ensureLicensedCustomPoint(project, CLSID, CustomPointClassName);

        this.p = customPoint;

        subProjectPath = customPoint.getString("project.path", "");
        // The regex matches a single backslash, so only the last path segment is kept:
        // "Projects\Child.prj" gives "Child.prj", and a path with no backslash stays whole.
        String[] split = subProjectPath.split("\\\\");
        subProjectPath = split[split.length - 1];

        this.subProjectCount = customPoint.getInt("points.count", 0);
        this.subProjectName = customPoint.getString("project.filename", "");
        this.label_many_sessions = customPoint.getString("label.many.sessions", "");
        this.label_one_session = customPoint.getString("label.one.session", "");
        this.label_zero_sessions = customPoint.getString("label.zero.sessions", "");
        this.newSessionButton = customPoint.getString("label.button.new", "Start a new session");
        this.listSessionButton = customPoint.getString("label.button.list", "List child sessions");
        this.size = customPoint.getInt("size", 0);
        columns = new String[subProjectCount + 1];
        if (subProjectCount > 0) {
            for (int a = 0; a < subProjectCount; a++) {
                // Reads keys "points.0", "points.1" and so on, up to subProjectCount - 1, each
                // naming a parent point.
                String subProjectPoint = customPoint.getString("points." + a);
                subProjectPoints.add(subProjectPoint);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // The session guid identifies this parent to its children; update reads it again in case
        // the session changed.
        guid = project.session.guid.toString();
        this.initialValue = value.toString();
    }

    @Override
    public void init() {
        if (this.subProjectCount > 0) {
            for (int a = 0; a < subProjectCount; a++) {
                // Registers this point as a dependent of each named point that exists, so onDep
                // receives its changes; names not found are skipped silently.
                Point point = project.findPoint(subProjectPoints.get(a));
                if (point != null) {
                    point.addDep(this);
                }
            }
        }
    }

    @Override
    public void resumePoint() {
        // With the flag already true, the next update call refreshes the count label instead of
        // only setting the flag.
        initialUpdate = true;
        pointIsFinishing = false;
        // Does nothing until createView has built the label.
        updateSessionCountLabel();
        // Taking the snapshot here means only edits made after resuming count as changes.
        setOriginalPrePopulatedValues();

        if (view != null)
        {
            boolean childProjectFound = false;
            String[] projectList = Environment.getFilenameList();
            for(String projectFilename : projectList)
            {
                // The match ignores case, and subProjectPath takes the on-device spelling so later
                // opens use the exact file name; if several names match, the last one wins.
                if(projectFilename.equalsIgnoreCase(subProjectPath))
                {
                    subProjectPath = projectFilename;
                    childProjectFound = true;
                }
            }

            if(!childProjectFound)
            {
                // The dialog only informs the user; the buttons stay active and the close handler
                // does nothing.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                alertDialog.setTitle("Child Project Not Found");
                alertDialog.setMessage("The child project file " + subProjectPath + " has not been found on this device");
                alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }

    }

    /**
     * Marks this point as a custom point.
     * @return always true
     */
    @Override
    public boolean isCustomPoint() {
        return true;
    }

    /**
     * Returns true when it is ok to finish
     * @return true when it is ok to finish
     */
    @Override
    public boolean canFinish() {
        // With children present, finishing is refused while an update runs or while parent values
        // differ from the snapshot; it is allowed again once the update callback re-snapshots.
        return this.activeChildSessions == 0 || (!running && !hasForeignKeyColumnValuesChanged());
    }

    /**
     * Called when the page is about to finish; child sessions are updated first if needed.
     */
    @Override
    public void prepareToFinish() {
        // Lets the update callback retry the finish after the background task ends.
        pointIsFinishing = true;
        this.updateChildSessionsIfForeignKeyColumnsChanged();
    }

    /**
     * Called when the page is finishing.
     */
    @Override
    public void finish() {
        // Because the flag is static, this also makes the next update on any instance skip the
        // count refresh.
        initialUpdate = false;
        this.updateChildSessionsIfForeignKeyColumnsChanged();
    }

    @Override
    public void onDep(Point dep) {
        // Only prePopulate is changed, not the snapshot, so this new value counts as a change that
        // must reach the children.
        prePopulate.put(dep.name, dep.value.toString());
    }

    @Override
    public View createView(Context context) {
        // Passes whether a positive size was configured.
        super.createView(context, size > 0);
        LinearLayout linearLayout = new LinearLayout(context);

        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Each of the four children gets weight 1, so they share the horizontal layout's space
        // equally.
        childParams.weight = 1;

        control = new TextView(context);
        control.setText(this.initialValue);
        linearLayout.addView(control, childParams);

        startNewSession = new Button(context);
        startNewSession.setTextSize(13);
        startNewSession.setText(newSessionButton);

        startNewSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newChildSession(subProjectPath);
            }
        });

        linearLayout.addView(startNewSession, childParams);
        showChildSessions = new Button(context);
        showChildSessions.setTextSize(13);
        showChildSessions.setText(listSessionButton);

        showChildSessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChildSessions(subProjectPath);
            }
        });

        linearLayout.addView(showChildSessions, childParams);

        childSessions = new ListView(context);
        childSessions.setTag("childSessions");
        linearLayout.addView(childSessions, childParams);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutParams.leftMargin = dpi(2);

        // A positive size sets a minimum width from getInlineWidth and an 8dp left margin;
        // otherwise default layout parameters are used.
        if (size > 0) {
            linearLayout.setMinimumWidth(getInlineWidth(size));
            LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams2.leftMargin = dpi(8);
            this.view.addView(linearLayout, linearLayoutParams2);
        } else {
            this.view.addView(linearLayout);
        }
        // update runs before the snapshot, so values loaded while building the view count as the
        // baseline, not as changes.
        update();
        setOriginalPrePopulatedValues();
        return this.view;
    }

    /**
     * Opens the child project without loading it, then asks its database how many sessions have
     * the current session's status and this guid; on any exception the count keeps its old value
     * and an error dialog names the path.
     */
    private void updateChildSessionCount() {
        String actualSubProjectPath = subProjectPath;
        try {
            // The case-insensitive lookup runs only when a view exists; otherwise the stored path
            // is used as it is.
            if(view != null)
            {
                //Find the file on the device whose name matches the sub project path, ignoring case
                for(String projectFilename : Environment.getFilenameList())
                {
                    if(projectFilename.equalsIgnoreCase(subProjectPath)) //ignore case when looking for a project name we can open
                        actualSubProjectPath = projectFilename; //leave the filename as it is so that we can open the correct project
                }

            }

            Context context = Application.instance().getApplicationContext();
            ProjectNoLoad np = new ProjectNoLoad(context, actualSubProjectPath);

            Database sub_database = new Database(context, np);
            this.activeChildSessions = sub_database.getSubProjectListCount(project.session.getStatus(),this.guid);

            sub_database.close();
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(Language.getWithFormat("Project.FailedToOpenSubProject", actualSubProjectPath));
            builder.setPositiveButton(Language.get("System.OK"), null);
            builder.show();
        }
    }

    /**
     * Clearing first makes the snapshot an exact copy of prePopulate at this moment.
     */
    private void setOriginalPrePopulatedValues()
    {
        originalPrePopulateValues.clear();
        for(Map.Entry<String,String> entry : prePopulate.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            originalPrePopulateValues.put(key, value);
        }

    }

    /**
     * Returns true at the first key whose value differs from the snapshot or is missing from it,
     * since get then gives null and equals(null) is false; an empty map gives false.
     */
    private boolean hasForeignKeyColumnValuesChanged()
    {
        boolean valuesChanged = false;
        for(Map.Entry<String,String> entry : prePopulate.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            if(!value.equals(this.originalPrePopulateValues.get(key))) //if the value has changed then return true
            {
                valuesChanged = true;
                break;
            }
        }

        return valuesChanged;
    }

    /**
     * Called when the child updater's progress dialog is dismissed; the snapshot is refreshed only
     * when the flag says parent values were applied, so a failed update leaves the change pending.
     */
    public void notifyChildProgressUpdaterDialogDismissed(boolean didUpdatePreviousParentPointValues)
    {
        this.running = false;
        if(didUpdatePreviousParentPointValues)
            setOriginalPrePopulatedValues();
        if (runIntent != null) {
            // Launches the new-session or list screen that was waiting on the update.
            view.getContext().startActivity(runIntent);
            runIntent = null;
        }

        if(pointIsFinishing) {
            pointIsFinishing = false;
            ((SessionActivity) view.getContext()).tryFinish(); //now that we've updated all relevant records, we can finish

        }

        // When the activity is in the background, a toast reports that the update ended.
        if( ((SessionActivity) view.getContext()).isPaused )
            Toast.makeText(view.getContext(), "MDA Data updating has completed!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Three outcomes: if values changed and children exist, it starts the background task and
     * leaves running set until the callback; if values changed but no children exist, nothing is
     * rewritten and the pending intent starts at once; otherwise running is cleared and the
     * pending intent starts.
     */
    private void updateChildSessionsIfForeignKeyColumnsChanged() {
        try {
            if (!running && hasForeignKeyColumnValuesChanged()) {
                running = true;

                if(this.activeChildSessions >= 1) {
                    // The task is given the prePopulate map itself along with the child path,
                    // parent guid and session status.
                    ChildProjectUpdaterBackgroundTask backgroundTask = new ChildProjectUpdaterBackgroundTask(view.getContext(), this, subProjectPath, this.guid, project.session.getStatus(), prePopulate);
                    backgroundTask.execute();
                    if( ((SessionActivity) view.getContext()).isPaused )
                        Toast.makeText(view.getContext(), "Please do not close MDA - Data is updating!", Toast.LENGTH_SHORT).show();

                }
                else
                {
                    running = false;
                    if (runIntent != null) {
                        view.getContext().startActivity(runIntent);
                        runIntent = null;
                    }
                }
            }
            else
            {
                running = false;
                if (runIntent != null) {
                    view.getContext().startActivity(runIntent);
                    runIntent = null;
                }

            }
        } catch (Exception e) {
            // Exceptions are only logged, so a caller sees no failure.
            Debug.log("OneToManyPoint::updateChildSessionsIfForeignKeyColumnsChanged - exception occurred: " + e.getLocalizedMessage() + " stacktrace: " + e.getStackTrace());
        }
    }

    /**
     * Picks the label by count: 0 and 1 use their own texts, and higher counts replace
     * "<%count%>", so 5 with "<%count%> visits" shows "5 visits". The count also becomes this
     * point's value.
     */
    private void updateSessionCountLabel() {
        if (control == null) return;
        this.updateChildSessionCount();
        this.updateIsValidEditPoint();
        if (this.activeChildSessions == 0) {
            control.setText(label_zero_sessions);
        } else if (this.activeChildSessions == 1) {
            control.setText(label_one_session);
        } else {
            control.setText(label_many_sessions.replace("<%count%>",String.valueOf(this.activeChildSessions)));
        }
        setValue(String.valueOf(this.activeChildSessions));
    }

    /**
     * Loads the summary of the current session from this project's database, keeping the last row
     * the cursor returns, then sets the companion point to "True" when no row exists or the
     * project allows sending child sessions.
     */
    private void updateIsValidEditPoint(){
        Point isValidEditPoint = project.findPoint(name + "." + AreSubSessionsValidFieldNameSuffix);
        if(isValidEditPoint != null) {
            SessionSummary ss = null;
            Cursor cursor = this.project.database.enumerateCursorByUUID(Database.SessionStatus.ACTIVE, this.guid);
            while (cursor.moveToNext()) {
                ss = new SessionSummary(this.project.getVisibleSessionListIdentifiers());
                ss.loadFromCursor(cursor);
            }
            cursor.close();
            isValidEditPoint.setValue(ss == null || project.canSendChildSessions(ss) ? "True" : "False");
        }
    }

    private void update() {
        if (control == null) return;
        if (project.session == null) return;
        guid = project.session.guid.toString();
        // On the first call after initialUpdate was false, the count refresh is skipped and only
        // the flag is set; later calls refresh it.
        if(initialUpdate) {
            updateSessionCountLabel();
        }
        if(!initialUpdate) {
            initialUpdate = true;
        }

        if (this.subProjectCount > 0) {
            for (int a = 0; a < subProjectCount; a++) {
                Point point = project.findPoint(subProjectPoints.get(a));
                if (point != null) {
                    // A configured point that cannot be found leaves any earlier value for its
                    // name in the map.
                    prePopulate.put(point.name, point.value.toString());
                }
                // These three keys are written inside the loop, so they are present only when
                // subProjectCount is positive.
                prePopulate.put("__parent_guid__", guid);
                prePopulate.put("__parent_project__", project.path);
                prePopulate.put("__parent_uid__", String.valueOf(project.getUnique()));
            }
        }
        if (control != null) {
            startNewSession.setEnabled(true);
            showChildSessions.setEnabled(true);
        }

        // Every HTMLPoint on every page is refreshed after the values change.
        for (Page page : project.pages) {
            for (Point point : page.points) {
                if (point instanceof HTMLPoint) {
                    HTMLPoint content = (HTMLPoint)point;
                    content.refresh();
                }
            }
        }
    }

    private void newChildSession(String path) {
        SessionActivity activity = (SessionActivity) view.getContext();
        // The URI has scheme "project" and the child path as its scheme-specific part.
        Intent intent = new Intent(Application.instance().getPackageName() + ".NEW_SESSION", Uri.fromParts("project", path, null));
        intent.setClass(Application.instance().getApplicationContext(), SessionActivity.class);

        // Builds a one-element JSON array of non-empty values, each quoted and escaped as a JSON
        // string. When nothing is added, removing the last character drops the "{" and leaves "[}]".
        String data = "[{";
        for (Map.Entry<String, String> entry : prePopulate.entrySet()) {
            String value = entry.getValue().toString();
            if (value.length() > 0) {
                data += "\"" + entry.getKey() + "\":" + JSONObject.quote(value) + ",";
            }
        }
        // Removing the last character drops the trailing comma, so prePopulate {a="x"} gives
        // [{"a":"x"}].
        data = data.substring(0, data.length() - 1) + "}]";
        intent.putExtra("sessionValues", data);
        intent.putExtra("parentUUID", this.guid);
        intent.putExtra("parentTitle", activity.getTitle());

        // The parent keys are also sent as separate extras; the unique id goes as its own type,
        // not as a string.
        intent.putExtra("__parent_guid__", guid);
        intent.putExtra("__parent_project__", project.path);
        intent.putExtra("__parent_uid__", project.getUnique());
        // The intent is not started here; the update step launches it either at once or after the
        // background task completes.
        runIntent = intent;
        this.updateChildSessionsIfForeignKeyColumnsChanged();
    }

    /**
     * Opens the list of child sessions filtered by the current session's status, passing the
     * prePopulate map both as a serialized HashMap extra and as a JSON string.
     */
    private void showChildSessions(String path) {
        SessionActivity activity = (SessionActivity) view.getContext();
        Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_PROJECT",
                                    Uri.fromParts("project", path, null));
        intent.setClass(Application.instance().getApplicationContext(), SessionListActivity.class);
        intent.putExtra("parentUUID", this.guid);
        intent.putExtra("parentTitle", activity.getTitle());
        intent.putExtra("parentProjectUniqueId", project.getUnique());
        intent.putExtra("parentProjectPath", project.path);
        intent.putExtra("filterStatus", String.valueOf(project.session.getStatus().getVal()));
        intent.putExtra("prePopulate",prePopulate);

        // As in newChildSession, every value is quoted, including values that look like JSON.
        String prePopuplatedData = "[{";
        for (Map.Entry<String, String> entry : prePopulate.entrySet()) {
            if(entry.getValue().toString().length() > 0) {
                prePopuplatedData += "\"" + entry.getKey() + "\":" + JSONObject.quote(entry.getValue()) + ",";
            }
        }
        prePopuplatedData = prePopuplatedData.substring(0, prePopuplatedData.length() - 1) + "}]";
        intent.putExtra("prePopulatePoints", prePopuplatedData);
        // Launching is deferred exactly as in newChildSession.
        runIntent = intent;
        this.updateChildSessionsIfForeignKeyColumnsChanged();
    }

    public String getSubProjectPath() {
        // After resumePoint this is the on-device spelling of the child file name.
        return this.subProjectPath;
    }

    public ArrayList<String> getSubProjectPoints(){
        // Returns the list itself, so changes a caller makes affect this point.
        return this.subProjectPoints;
    }
}
