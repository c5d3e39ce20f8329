/*
 * Shows one project's sessions as a sortable list with several columns and a header the user can
 * resize, and lets the user open, create, duplicate, mark, delete and send sessions. onCreate
 * loads the project named in the intent data and stores its visible column identifiers in the
 * static columns array. It then restores the sort order and per-column user widths from shared
 * preferences and builds the header and a CursorAdapter whose rows share the header's
 * ColumnWidths. Row views pull each column's value out of one packed text column of the cursor. On
 * the header, a drag resizes a column, a single tap sorts by it or flips the direction, and a
 * double tap resets its width.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCalendarActivity extends SessionListBaseActivity implements Server.Listener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, SyncDialog.ISyncDialogDelegate {

    /**
     * Used both as the list background and as its cache colour hint, so the list's scrolling cache
     * is drawn in the same opaque colour as the rows.
     */
    private static final int BACKGROUND_COLOUR = Color.argb(255, 250, 250, 250);
    /**
     * Added on top of the minimum, spare and user parts in every getColumnWidth result, so each
     * column is 10 pixels wider than those parts alone.
     */
    private static final int MINIMUM_WIDTH_FUDGE_FACTOR = 10;

    /**
     * Static and replaced on every onCreate and onResume, so it holds the front list's project's
     * column identifiers. The inner views read it directly and size their arrays from its length.
     */
    public static String[] columns;
    private ListView list = null;
    private Button btnCreate = null;
    private ToggleButton btnSelection = null;
    /**
     * Maps adapter row ids (cursor column 0, which bindView compares as rowIndentifer) to session
     * UUIDs. It is filled only while the selection toggle is checked, and onCheckedChanged clears
     * it whenever the toggle changes either way.
     */
    private HashMap<Long, UUID> selection = new HashMap<Long, UUID>();
    /**
     * The sessions the open context menu acts on. It is either the selection map itself, so any
     * change reaches both, or a fresh map holding one entry. It stays null until the first context
     * menu opens.
     */
    private HashMap<Long, UUID> target = null;
    /**
     * Filled by bindView as rows are bound. doSendSessions looks up summaries here when it is
     * given explicit UUIDs, so a UUID whose row was never bound gets null from get.
     */
    private HashMap<UUID, SessionSummary> summariesByUuid = new HashMap<UUID, SessionSummary>();
    /**
     * Owns the ColumnWidths object that every row view also points to.
     */
    private HeaderColumns headerView;
    private Adapter adapter;


    /**
     * A column identifier restored by loadColumnSortOrder, replaced by a single tap on a header
     * cell, and written back in onDestroy.
     */
    private String currentSortColumn;
    private boolean currentSortOrderAscending = true;
    /**
     * Zero means no width has been reported yet. setMeasuredWidth uses this to skip the first
     * measurement.
     */
    private int lastMeasuredWidth = 0;
    /**
     * Both preference keys embed project.getUnique(), so each project keeps its own widths and
     * sort order.
     */
    private String preferencesColumnWidthsKey;
    private String preferencesColumnSortKey;
    /**
     * Set when an update packet for this project arrives while other owners also hold it. onResume
     * then shows the reload prompt.
     */
    private boolean projectNeedsReload = false;

    /**
     * Pseudo-column identifiers. bindView fills them from the cursor's timestamp columns rather
     * than from the packed values, and getColumnNames gives them localised captions.
     */
    public static final String COLUMN_DATE = "_DATE";
    public static final String COLUMN_TIME = "_TIME";

    /**
     * Used by bindView to format the row date. The pattern gives two-digit day, two-digit month
     * and four-digit year separated by dashes, and timeFormat gives 24-hour hours and minutes.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * In bindView the selected colour wins over the marked colour, and the marked colour wins over
     * the unread colour.
     */
    private static final int selectedColour = Color.argb(128, 252, 190, 0);
    private static final int unreadColour = Color.argb(64, 255, 0, 0);
    private static final int markedColour = Color.argb(64, 0, 255, 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds content. The progress feature
        // is what the session-launching handlers switch on and onResume switches off.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        super.setupTracking(this.getClass().getSimpleName());

        // The extra is a status number sent as a string, the same form that the intents built
        // below put in. If parsing or lookup throws, sessionStatusFilter keeps the value it
        // already had.
        if (this.getIntent().getStringExtra("filterStatus") != null) {
            try {
                this.sessionStatusFilter = Database.SessionStatus.statusFromInt(Integer.parseInt(this.getIntent()
                        .getStringExtra("filterStatus")));
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.sessions_list);
        Language.sharedInstance().localiseSubviews(this.findViewById(android.R.id.content));

        try {
            // The scheme-specific part of a "project" Uri built with Uri.fromParts is the project
            // path. Any failure here, including an intent with no data, shows a toast and
            // finishes; the return keeps the rest of onCreate from running without a project.
            project = ProjectCache.load(this, this.getIntent().getData().getSchemeSpecificPart());
            database = project.getDatabase(this);
            // Paired with project.unref in onDestroy.
            project.ref(this);

            // The sorting table is rebuilt before the Adapter below queries enumerateSortedBy.
            if (database.needsSortTableRebuild)
                database.rebuildSortingTable(null);
        } catch (Exception e) {
            Toast.makeText(this, Language.getWithFormat("Project.FailedToOpen", e.getLocalizedMessage()),
                    Toast.LENGTH_LONG).show();
            Log.e("mds", "Exception caught: " + e.toString() + "\n" + DebugMessenger.getStackTrace(e));
            this.finish();
            return;
        }

        this.setTitle(String.format("%s - %s", project.getTitle(), this.sessionStatusFilter.getDescription()));

        // Example: a project whose unique number is 7 stores its widths under "column widths: 7".
        preferencesColumnWidthsKey = String.format("column widths: %d", project.getUnique());
        preferencesColumnSortKey = String.format("column sort: %d", project.getUnique());

        list = (ListView) findViewById(R.id.sessions);
        list.setOnItemClickListener(this);
        // A long press on a row then reaches onCreateContextMenu.
        registerForContextMenu(list);

        list.setBackgroundColor(BACKGROUND_COLOUR);
        list.setCacheColorHint(BACKGROUND_COLOUR);

        // Assigned before loadColumnSortOrder, which checks the saved sort column against this
        // array, and before the header and row views, which size their arrays from its length.
        columns = project.getVisibleSessionListIdentifiers();
        // This must run before the Adapter is built, since its constructor queries with
        // currentSortColumn and the header's updateSortColumn styles that column.
        loadColumnSortOrder();

        // The header must exist before loadColumnWidths, which writes into headerView.widths. The
        // rows made by the Adapter share those widths.
        headerView = new HeaderColumns();
        loadColumnWidths();
        adapter = new Adapter();

        // The header is a list header, not an adapter row, so adapter.getCount and getItemId cover
        // session rows only.
        list.addHeaderView(headerView);
        list.setAdapter(adapter);

        btnCreate = (Button) findViewById(R.id.create);
        btnSelection = (ToggleButton) findViewById(R.id.selection);

        btnCreate.setOnClickListener(this);
        btnSelection.setOnCheckedChangeListener(this);

        // New sessions can only be created while the list shows active sessions.
        btnCreate.setEnabled(this.sessionStatusFilter == Database.SessionStatus.ACTIVE);

        // Removed again in onDestroy. Until then onPacket sees every server packet offered to
        // listeners.
        Server.instance(this).addListener(this);

        // Lets projectDeletedObserver close this screen when its project is removed. It is removed
        // in onDestroy.
        LocalNotifications.addObserver("RemoveProjectNotification", projectDeletedObserver);
        this.updateCrashlyticsProjectInformation(project);
    }

    @Override
    public void finish() {
        // Crash-report project information is cleared on every finish path, including the early
        // finish in onCreate.
        this.clearCrashlyticsProjectInformation();
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns off the progress indicator that the session-launching handlers turned on before
        // starting SessionActivity.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_OFF);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        // A reload prompt that onPacket deferred because another owner held the project is shown
        // now.
        if (projectNeedsReload) {
            showProjectNeedsReloadAlert();
        }
        // Sessions stored or changed on another screen show on return, in this project's columns.
        columns = project.getVisibleSessionListIdentifiers();
        reloadView();
    }

    @Override
    public void onDestroy() {
        // Widths and sort order are saved first. The whole block is guarded, so a failure here
        // still lets the observer be removed and super.onDestroy run.
        try {
            this.saveColumnWidths();
            this.saveColumnSortOrder();
            // The adapter can be null when onCreate finished early, so both it and its cursor are
            // checked before the cursor is closed.
            if (adapter != null) {
                if (adapter.getCursor() != null) {
                    adapter.getCursor().close();
                }
            }

            Server.instance(this).removeListener(this);

            if (project != null)
                project.unref(this);
        } catch (Exception e) {
            System.err.println("Exception in SessionListActivity.onDestroy: " + e.toString());
        }

        LocalNotifications.removeObserver("RemoveProjectNotification", projectDeletedObserver);

        super.onDestroy();
    }

    @Override
    public void onServerStateChanged(Server server) {
    }

    @Override
    public boolean onPacket(Server server, MFCInputStream in) throws Exception {
        // Only the two project-update packet types are consumed here, and true is returned for
        // them. Every other type returns false after only its type byte has been read.
        int packetType = in.readByte();
        boolean updated = (packetType == Packet.S2C_UPDATE_PROJECT.code)
                || (packetType == Packet.S2C_UPDATE_PROJECT_COMPRESSED.code);

        if (updated) {
            String path = in.readPacketString();
            // Because && short-circuits, the unique number is read from the stream only when the
            // path matches this project.
            if (project.path.equals(path) && project.getUnique() == in.readInt()) {
                // When this screen is the only owner, the prompt is shown at once; otherwise the
                // flag defers it until onResume.
                if (1 == project.getOwnerCount()) {
                    showProjectNeedsReloadAlert();
                } else {
                    projectNeedsReload = true;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onServerError(Server server, String error) {
    }

    @Override
    public void onClick(View v) {
        // Starts SessionActivity to create a session, with request code 1, which onActivityResult
        // checks. The Uri carries the project path and no fragment.
        if (v == btnCreate) {
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

            Intent intent = new Intent(Application.instance().getPackageName() + ".NEW_SESSION", Uri.fromParts(
                    "project", project.path, null));

            // Passes the current filter on in the same string form that onCreate parses.
            intent.putExtra("filterStatus", String.valueOf(this.sessionStatusFilter.getVal()));

            intent.setClass(this, SessionActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching selection mode either way drops the selection, and the rows are redrawn so
        // their highlight goes.
        selection.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // bindView tags each row view with its session UUID.
            UUID uniqueIdentifier = (UUID) view.getTag();

            if (btnSelection.isChecked()) {
                // id is the adapter's item id for the row, the same value bindView reads from
                // cursor column 0 and checks against selection.
                Long key = (Long) id;
                if (selection.containsKey(key)) {
                    selection.remove(key);
                } else {
                    selection.put(key, uniqueIdentifier);
                }

                adapter.notifyDataSetChanged();
            } else {
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

                // Opening a session puts its UUID in the Uri fragment after the project path.
                Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_SESSION", Uri.fromParts(
                        "project", project.path, uniqueIdentifier.toString()));

                intent.putExtra("filterStatus", String.valueOf(this.sessionStatusFilter.getVal()));

                intent.setClass(this, SessionActivity.class);
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            // Any exception from reading the tag or starting the activity is printed, and the
            // click has no other effect.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sessions_list, menu);
        Language.sharedInstance().localiseMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("mds", "Menu Prepare");
        Server server = Server.instance(this);
        // Connecting counts as connected, so Connect stays disabled while an attempt is under way.
        Boolean connected = server.isConnecting() || server.isConnected();

        menu.findItem(R.id.connect).setEnabled(!connected);
        menu.findItem(R.id.disconnect).setEnabled(connected);
        menu.findItem(R.id.delete).setEnabled(!project.cantDelete);

        // Marking is offered only while active sessions are listed.
        menu.findItem(R.id.mark).setEnabled(sessionStatusFilter == Database.SessionStatus.ACTIVE);
        menu.findItem(R.id.unmark).setEnabled(sessionStatusFilter == Database.SessionStatus.ACTIVE);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fetched once for the mark and unmark cases below.
        Database database = project.getDatabase(this);

        switch (item.getItemId()) {

            case R.id.connect: {
                try {
                    // Any exception from connecting is shown in a dialog that has only its default
                    // dismissal.
                    Server.instance(this).connectWithErrorMessages();
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Language.get("Network.ConnectionError"));
                    builder.setMessage(e.getMessage());
                    builder.show();
                }
                return true;
            }

            case R.id.delete: {
                // Every session shown (status, parent and search) is deleted. The confirmation
                // count is the adapter's row count.
                if (adapter.getCount() > 0) {
                    if (!project.cantDelete) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(Language.get("SessionList.ConfirmDeleteTitle"));

                        if (adapter.getCount() == 1) {
                            builder.setMessage(Language.get("SessionList.ConfirmDeleteSessionSingular"));
                        } else {
                            builder.setMessage(Language.getWithFormat("SessionList.ConfirmDeleteSessionsPlural",
                                    adapter.getCount()));
                        }

                        builder.setCancelable(false);
                        // The Yes deleter gets the ids of every row currently in the adapter. The
                        // No deleter needs no ids because it only dismisses.
                        builder.setPositiveButton(Language.get("System.Yes"), new SessionDeleter(shownSessionIds(), true));
                        builder.setNegativeButton(Language.get("System.No"), new SessionDeleter(null, false));
                        builder.show();
                    }
                }

                return true;
            }

            case R.id.disconnect: {
                Server.instance(this).disconnect();
                return true;
            }

            case R.id.mark: {
                // This form passes null where the context-menu form passes a set of row ids,
                // together with the current status filter and search string.
                database.changeMarked(null, true, this.sessionStatusFilter, this.searchString);
                deselect();
                return true;
            }

            case R.id.unmark: {
                database.changeMarked(null, false, this.sessionStatusFilter, this.searchString);
                deselect();
                return true;
            }

            case R.id.sync: {
                // A null target makes doSendSessions gather sessions from the database cursor
                // rather than from the list's own summaries.
                return doSendSessions(null);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Only session rows carry a UUID tag, so a long press on the header opens no menu.
        UUID uniqueIdentifier = (UUID) info.targetView.getTag();
        if (uniqueIdentifier == null)
            return;

        // In selection mode the pressed row is added to the selection if it is missing, and the
        // menu then acts on the whole selection through the shared map.
        if (btnSelection.isChecked()) {
            Long id = info.id;
            if (!selection.containsKey(id)) {
                selection.put(id, uniqueIdentifier);
                adapter.notifyDataSetInvalidated();
            }

            target = selection;
        } else {
            target = new HashMap<Long, UUID>();
            target.put(info.id, uniqueIdentifier);
        }

        // Each of the two menus may lack some items, which is why the duplicate and send lookups
        // below check for null.
        getMenuInflater().inflate(target.size() > 1 ? R.menu.multiple_sessions : R.menu.single_session, menu);
        Language.sharedInstance().localiseMenu(menu);
        menu.findItem(R.id.delete).setEnabled(!project.cantDelete);
        menu.findItem(R.id.mark).setEnabled(sessionStatusFilter == Database.SessionStatus.ACTIVE);
        menu.findItem(R.id.unmark).setEnabled(sessionStatusFilter == Database.SessionStatus.ACTIVE);

        MenuItem duplicate = menu.findItem(R.id.duplicate);
        if (null != duplicate) {
            SharedPreferences prefs = Application.instance().getSharedPreferences();
            // Duplicating stays enabled unless the shared preference prevent_duplicate is true.
            boolean prevent_duplicate = prefs.getBoolean("prevent_duplicate", false);
            duplicate.setEnabled(!prevent_duplicate);
        }

        MenuItem send = menu.findItem(R.id.send);
        if (null != send) {
            // Send needs the active filter. For a single target it also needs bit value 1 of the
            // session's flags to be clear; bindView shows that same bit with the unread colour.
            boolean active = sessionStatusFilter == Database.SessionStatus.ACTIVE;
            if (target.size() == 1) {
                Database database = project.getDatabase(this);
                // The set has exactly one value here, so the first array element is that session.
                UUID uuid = target.values().toArray(new UUID[1])[0];
                int flags = database.getFlags(uuid);
                if (0 != (flags & 1)) {
                    active = false;
                }
            }
            send.setEnabled(active);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Database database = project.getDatabase(this);

        switch (item.getItemId()) {

            case R.id.delete: {
                if (!project.cantDelete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Language.get("SessionList.ConfirmDeleteTitle"));

                    if (target.size() == 1) {
                        builder.setMessage(Language.get("SessionList.ConfirmDeleteSelectionSingular"));
                    } else {
                        builder.setMessage(Language.getWithFormat("SessionList.ConfirmDeleteSelectionPlural",
                                target.size()));
                    }

                    builder.setCancelable(false);

                    // Both buttons get the target's row ids. The No deleter ignores them and only
                    // dismisses the dialog.
                    builder.setPositiveButton(Language.get("System.Yes"), new SessionDeleter(target.keySet(), true));
                    builder.setNegativeButton(Language.get("System.No"), new SessionDeleter(target.keySet(), false));

                    builder.show();
                }

                return true;
            }

            case R.id.mark: {
                // Acts only on the target's row ids. deselect then leaves selection mode and
                // reloads the rows so the marks show.
                database.changeMarked(target.keySet(), true, this.sessionStatusFilter, this.searchString);
                deselect();
                return true;
            }

            case R.id.unmark: {
                database.changeMarked(target.keySet(), false, this.sessionStatusFilter, this.searchString);
                deselect();
                return true;
            }

            case R.id.duplicate: {
                if (target.size() == 1) {
                    // The UUID is read before deselect, because target may be the selection map
                    // itself, and deselect empties it through the toggle's onCheckedChanged.
                    UUID uniqueIdentifier = target.values().iterator().next();
                    deselect();
                    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_INDETERMINATE_ON);
                    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

                    Intent intent = new Intent(
                            Application.instance().getPackageName() + ".DUPLICATE_SESSION",
                            Uri.fromParts("project", project.path, uniqueIdentifier.toString()));

                    intent.putExtra("filterStatus", String.valueOf(this.sessionStatusFilter.getVal()));

                    intent.setClass(this, SessionActivity.class);
                    startActivityForResult(intent, 1);
                }
                return true;
            }

            case R.id.send: {
                // Sends the target's UUIDs. When target is the selection, these are every selected
                // session.
                return doSendSessions(target.values());
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Collects the item id of every adapter row in display order. The list header is not an
     * adapter row, so it is not included.
     */
    private ArrayList<Long> shownSessionIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getItemId(i));
        return ids;
    }

    /**
     * Click handler for both buttons of the delete confirmation.
     */
    private class SessionDeleter implements DialogInterface.OnClickListener {
        /**
         * Row ids to act on. This is null for a No button that never reads it.
         */
        private final Iterable<Long> target;
        private final boolean delete;

        public SessionDeleter(Iterable<Long> target, boolean delete) {
            this.target = target;
            this.delete = delete;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before anything else, so the No button does nothing more
            // than close it.
            dialog.dismiss();

            if (!delete) {
                return;
            }

            Database database = project.getDatabase(SessionCalendarActivity.this);

            // In the deleted-sessions view the rows are removed for good; in every other view they
            // are only moved to the deleted status.
            if (SessionCalendarActivity.this.sessionStatusFilter == Database.SessionStatus.DELETED) {
                database.delete(target);
            } else {
                database.markSessionsWithStatus(target, Database.SessionStatus.DELETED);
            }

            // Leaves selection mode and reloads, so the affected rows disappear or change.
            deselect();
        }
    }

    /**
     * Sends sessions only while active sessions are listed. With a null target it walks the
     * database cursor for the current filter; otherwise it checks each given UUID's cached
     * summary. Sessions that fail project.canSendSession are counted. If any failed, a dialog
     * offers to send the rest; cancelling sends nothing. Example: five sessions of which two fail
     * gives three ids, badSessions is 2, and Send passes the three. The method returns true in the
     * active case even when nothing is sent, and false after the alert otherwise.
     */
    private boolean doSendSessions(Iterable<UUID> target) {
        if (sessionStatusFilter == Database.SessionStatus.ACTIVE) {

            ArrayList<UUID> ids = new ArrayList<UUID>();
            int badSessions = 0;
            if (null == target) {
                Cursor cursor = project.database.enumerateCursorMarkedWithStatus(sessionStatusFilter);
                while (cursor.moveToNext()) {
                    // Each summary covers all of the project's session-list identifiers, not only
                    // the visible ones, so canSendSession sees every field.
                    SessionSummary summary = new SessionSummary(project.getAllSessionListIdentifiers());
                    summary.loadFromCursor(cursor);
                    if (project.canSendSession(summary)) {
                        ids.add(UUID.fromString(summary.getGUID()));
                    } else {
                        badSessions++;
                    }
                }
                // The cursor is closed once it has been walked, because it is opened here and used
                // nowhere else.
                cursor.close();
            } else {
                for (UUID uuid : target) {
                    SessionSummary summary = summariesByUuid.get(uuid);
                    if (project.canSendSession(summary)) {
                        ids.add(uuid);
                    } else {
                        badSessions++;
                    }
                }
            }
            if (badSessions > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Language.get("SessionList.SendInvalidSessionsTitle"));
                builder.setMessage(Language.get("SessionList.SendInvalidSessionsMessage"));
                builder.setPositiveButton(Language.get("Buttons.Send"), new DialogInterface.OnClickListener() {
                    // The listener gets the id list through setSessionUuids, which returns the
                    // listener itself so it can be built and passed in one expression.
                    Iterable<UUID> sessionUuids = null;

                    public DialogInterface.OnClickListener setSessionUuids(Iterable<UUID> sessionUuids) {
                        this.sessionUuids = sessionUuids;
                        return this;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSendSessionsConfirmed(sessionUuids);
                    }
                }.setSessionUuids(ids));
                // A null listener makes Cancel simply dismiss, so nothing is sent.
                builder.setNegativeButton(Language.get("System.Cancel"), null);
                builder.show();
            } else {
                doSendSessionsConfirmed(ids);
            }
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.get("SessionList.OnlyActiveCanBeSent"));
            builder.setPositiveButton(Language.get("System.OK"), null);
            builder.show();
        }
        return false;
    }

    /**
     * Builds a SyncDialog for the given sessions and makes this activity its delegate. Any
     * exception from the constructor is shown as a connection error instead of escaping.
     */
    protected void doSendSessionsConfirmed(Iterable<UUID> sessionUuids) {
        try {
            SyncDialog dialog = new SyncDialog(this, this.project, sessionUuids);
            dialog.setDelegate(this);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.get("Network.ConnectionError"));
            builder.setMessage(e.getMessage());
            builder.show();
        }
    }

    private void deselect() {
        // performClick unchecks the toggle, which fires onCheckedChanged and clears the selection.
        if (btnSelection.isChecked()) {
            btnSelection.performClick();
        }
        // The rows are read again, so marks and deletions show.
        reloadView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every startActivityForResult in this screen uses request code 1. When SessionActivity
        // returns result code 1, a SyncDialog is built with null in place of a session list.
        if ((1 == requestCode) && (1 == resultCode)) {
            try {
                SyncDialog dialog = new SyncDialog(this, this.project, null);
                dialog.setDelegate(this);
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Language.get("Network.ConnectionError"));
                builder.setMessage(e.getMessage());
                builder.show();
            }
        }
    }

    /* ====== Adapter for the list itself ====== */

    private class Adapter extends CursorAdapter {
        private String[] values;

        /**
         * The constructor query uses the restored sort column, the status filter, the parent UUID
         * and the search string. updateCursorForNewSorting later swaps in a cursor built from the
         * same arguments.
         */
        public Adapter() {
            // The cursor is sorted by the restored sort column. parentUUID ("0" = no parent filter)
            // is passed through unchanged to enumerateSortedBy.
            super(SessionCalendarActivity.this, project.getDatabase(SessionCalendarActivity.this).enumerateSortedBy(
                    currentSortColumn, currentSortOrderAscending, sessionStatusFilter, parentUUID, searchString));

            // One buffer is reused by every bindView call. Its length is fixed by columns at
            // construction time.
            values = new String[SessionCalendarActivity.columns.length];
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The code relies on this cursor layout: column 0 is the row id, 1 the session UUID
            // text, 3 and 4 two timestamps, 5 the packed column values and 6 the flags.
            UUID uniqueIdentifier = UUID.fromString(cursor.getString(1));
            SessionSummary summary = new SessionSummary(project.getAllSessionListIdentifiers());
            summary.loadFromCursor(cursor);
            // Caches the summary so that doSendSessions can check sessions sent from the context
            // menu without another query.
            summariesByUuid.put(uniqueIdentifier, summary);

            int flags = cursor.getInt(6);
            long rowIndentifer = cursor.getLong(0);
            // The fallback is 1 February 1900, since GregorianCalendar months count from zero.
            // Column 4 is used unless it parses to an earlier date, in which case column 3 is
            // used. A parse failure in either column makes the row show the current time.
            Date date = (new GregorianCalendar(1900, 1, 1)).getTime();
            try {
                date = Database.timeFormat.parse(cursor.getString(4));
                if (date.compareTo((new GregorianCalendar(1900, 1, 1)).getTime()) < 0) {
                    date = Database.timeFormat.parse(cursor.getString(3));
                }
            } catch (ParseException e) {
                date = new Date();
            }

            // Selection is checked first, then bit value 2 (marked), then bit value 1 (unread).
            if (selection.containsKey(rowIndentifer)) {
                view.setBackgroundColor(selectedColour);
            } else if ((flags & 2) != 0) {
                view.setBackgroundColor(markedColour);
            } else if ((1 & flags) != 0) {
                view.setBackgroundColor(unreadColour);
            } else {
                // Clearing the background matters because row views are recycled, and without it a
                // reused view would keep the colour of the row it showed before.
                view.setBackgroundDrawable(null);
            }

            TextColumns cols = (TextColumns) view;
            view.setTag(uniqueIdentifier);

            String text = null;
            String str = null;
            String data = null;
            // Rows whose session fails project.canSendSession are drawn in red.
            int valueColour = project.canSendSession(summary) ? Color.BLACK : Color.RED;
            // Each cell defaults to "-". The date and time pseudo-columns format the chosen date;
            // every other column is looked up in the packed text.
            for (int i = 0; i < SessionCalendarActivity.columns.length; i++) {
                str = columns[i];
                text = "-";
                if (str == SessionCalendarActivity.COLUMN_DATE) {
                    text = SessionCalendarActivity.dateFormat.format(date);
                } else {
                    if (str == SessionCalendarActivity.COLUMN_TIME) {
                        text = SessionCalendarActivity.timeFormat.format(date);
                    } else {
                        int idx;
                        int eidx;
                        // The packed text is fetched once per row, and only when a non-date column
                        // needs it.
                        if (null == data) {
                            data = cursor.getString(5);
                        }
                        // Each value sits between "<(<" + identifier + ">>=<<" and ">)>". Example:
                        // for column NAME and data containing "<(<NAME>>=<<Smith>)>", idx moves
                        // past the opening marker, eidx finds the closing one, and the cell shows
                        // "Smith".
                        String needle = "<(<" + str + ">>=<<";
                        idx = data.indexOf(needle);
                        if (0 <= idx) {
                            idx += needle.length();
                            eidx = data.indexOf(">)>", idx);
                            // A missing identifier or closing marker leaves "-". An empty value
                            // passes this test but becomes "-" below.
                            if (eidx >= idx) {
                                text = data.substring(idx, eidx);
                            }
                        }
                        if (text.length() == 0)
                            text = "-";
                    }
                }
                values[i] = text;
            }

            // The widths come from the ColumnWidths object shared with the header, so a header
            // resize reaches every row the next time it is bound.
            cols.setValues(values);
            cols.setColumnWidths();
            cols.setTextColor(valueColour);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row shares the header's ColumnWidths instance rather than a copy, so later
            // changes in the header apply to it too.
            TextColumns cols = new TextColumns();
            cols.widths = headerView.widths;

            for (int i = 0; i < SessionCalendarActivity.columns.length; i++) {
                int mw = headerView.getColumnWidth(i);
                TextView tv = cols.getTextViewForColumn(i);
                tv.setWidth(mw);
            }
            return cols;
        }
    }

    /* ====== ColumnWidths class (for layout of header cells and list entry cells) ====== */

    public class ColumnWidths {
        /**
         * Extra pixels the user has dragged onto each column, never negative. This is the only
         * part that is saved to preferences.
         */
        private int[] userWidths;
        private int[] spareWidths;
        private int[] minimumWidths;
        /**
         * Measured heading widths. onMeasure copies them back into minimumWidths before every
         * measurement.
         */
        private int[] headingWidths;
        private int numColumns;
        private int sumOfHeadingsWidth;
        /**
         * Total width minus the summed heading widths, clamped at zero.
         */
        private int spare;

        public ColumnWidths(int numColumns) {
            this.numColumns = numColumns;
            minimumWidths = new int[numColumns];
            userWidths = new int[numColumns];
            spareWidths = new int[numColumns];
            headingWidths = new int[numColumns];
        }

        /**
         * Subtracts the user widths from the spare space and shares what remains across all
         * columns with cumulative rounding, so the shares add up exactly. Example: 10 spare pixels
         * over 3 columns gives x = 3, 6, 10, so the shares are 3, 3 and 4. When user widths use up
         * all the spare space, every share is zero.
         */
        private void updateSpares() {
            int userSum = 0;
            for (int i = 0; i < numColumns; i++) {
                userSum += userWidths[i];
            }
            int sp = Math.max(0, spare - userSum);

            if (sp == 0) {
                for (int i = 0; i < numColumns; i++) {
                    spareWidths[i] = 0;
                }
            } else {
                int x = 0;
                int lastx = 0;
                for (int i = 0; i < numColumns; i++) {
                    x = sp * (i + 1) / numColumns;
                    spareWidths[i] = x - lastx;
                    lastx = x;
                }
            }
        }

        /**
         * Example: a minimum of 50, a share of 3 and a user width of 20 give 50 + 3 + 20 + 10 =
         * 83.
         */
        public int getColumnWidth(int col) {
            return minimumWidths[col] + spareWidths[col] + userWidths[col] + MINIMUM_WIDTH_FUDGE_FACTOR;
        }

        /**
         * A negative drag result is stored as zero. The shares are recomputed because user widths
         * eat into the spare space.
         */
        public void setUserWidth(int col, int value) {
            userWidths[col] = Math.max(0, value);
            updateSpares();
        }

        public int getUserWidth(int col) {
            return userWidths[col];
        }

        /**
         * Example: a total of 400 with headings summing to 300 leaves 100 spare to share out. A
         * total smaller than the headings leaves none.
         */
        public void setTotalWidth(int width) {
            spare = Math.max(0, width - sumOfHeadingsWidth);
            this.updateSpares();
        }

    }

    /* ====== TextColumns class for layout and display of the cells ====== */

    class TextColumns extends LinearLayout {
        protected int numColumns;
        protected TextView[] textViews;
        protected ColumnWidths widths;
        final static int MARGIN = 3;

        public TextColumns() {
            super(SessionCalendarActivity.this);
            this.numColumns = SessionCalendarActivity.columns.length;
            this.textViews = new TextView[this.numColumns];

            this.setGravity(Gravity.FILL_HORIZONTAL);
            this.setBackgroundColor(BACKGROUND_COLOUR);

            Resources r = SessionCalendarActivity.this.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();

            // One LayoutParams object is given to every cell: 10 density-independent pixels above
            // and below, converted with the screen density, and MARGIN pixels on each side.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            params.topMargin = params.bottomMargin = (int) (dm.density * 10);
            params.leftMargin = params.rightMargin = MARGIN;

            for (int i = 0; i < this.numColumns; i++) {
                textViews[i] = new TextView(SessionCalendarActivity.this);
                // Cells get ids 1 to n in column order.
                textViews[i].setId(i + 1);

                textViews[i].setMaxLines(1);
                textViews[i].setSingleLine();
                textViews[i].setEllipsize(TextUtils.TruncateAt.END);

                textViews[i].setTextColor(Color.BLACK);

                this.addView(textViews[i], params);
            }
        }

        public void setTextColor(int color) {
            for (int i = 0; i < this.numColumns; i++) {
                this.textViews[i].setTextColor(color);
            }
        }

        public void setValues(String[] values) {
            for (int i = 0; i < this.numColumns; i++) {
                this.textViews[i].setText(values[i]);
            }
        }

        public TextView getTextViewForColumn(int col) {
            return this.textViews[col];
        }

        /**
         * Sets every cell to its computed width and asks for a new layout so the change takes
         * effect.
         */
        public void setColumnWidths() {
            for (int i = 0; i < this.numColumns; i++) {
                int mw = widths.getColumnWidth(i);
                this.textViews[i].setWidth(mw);
            }
            this.requestLayout();
        }

        /**
         * The x position is first clamped to the span from the first cell's left edge to the last
         * cell's right edge, so a touch past either end maps to the end column.
         */
        public int getColumnForX(int x) {
            int n = textViews.length;
            x = Math.min(Math.max(x, textViews[0].getLeft()), textViews[n - 1].getRight());
            for (int i = 0; i < n; i++) {
                TextView tv = textViews[i];
                if ((x >= tv.getLeft()) && (x <= tv.getRight())) {
                    return i;
                }
            }
            return 0;
        }
    }

    /* ====== HeaderColumns class - Header cells ====== */

    class HeaderColumns extends TextColumns {
        ColumnHeaderTouchListener touchListener;

        public HeaderColumns() {
            super();

            widths = new ColumnWidths(this.numColumns);

            this.updateSortColumn();
            this.setBackgroundColor(Color.LTGRAY);
            // The listener returns false, so the view's own touch handling has to consume
            // ACTION_DOWN for the later MOVE and UP events to keep arriving. Making the view
            // clickable makes it do that.
            this.setClickable(true);

            this.touchListener = new ColumnHeaderTouchListener();
            this.setOnTouchListener(this.touchListener);

            // The heading texts measured below are the captions from getColumnNames, not the raw
            // identifiers.
            String[] values = SessionCalendarActivity.this.getColumnNames();
            this.setValues(values);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStrokeWidth(5);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Text size and typeface are copied from the first cell after updateSortColumn has
            // applied its style, so the measured width follows that style.
            p.setTextSize(textViews[0].getTextSize());
            p.setTypeface(textViews[0].getTypeface());

            widths.sumOfHeadingsWidth = 0;
            for (int i = 0; i < this.numColumns; i++) {
                // Each heading gets 6 extra pixels. Example: a heading measured at 44 pixels gets
                // a minimum of 50, and 50 is added to sumOfHeadingsWidth.
                int width = (int) p.measureText(values[i]);
                widths.minimumWidths[i] = width + 6;
                widths.headingWidths[i] = width + 6;
                widths.sumOfHeadingsWidth += width + 6;
            }
        }

        public int getColumnWidth(int col) {
            return this.widths.getColumnWidth(col);
        }

        /**
         * Gives the current sort column the headerSorted style and every other heading the
         * headerNormal style.
         */
        public void updateSortColumn() {
            for (int i = 0; i < SessionCalendarActivity.columns.length; i++) {
                TextView tv = textViews[i];
                boolean isSortedColumn = SessionCalendarActivity.columns[i].equals(currentSortColumn);
                if (isSortedColumn) {
                    tv.setTextAppearance(SessionCalendarActivity.this, R.style.headerSorted);
                } else {
                    tv.setTextAppearance(SessionCalendarActivity.this, R.style.headerNormal);
                }
            }
        }

        /**
         * Sets each header cell's width from the width on offer before LinearLayout measures the
         * cells. The minimums are reset from the headings every time, so earlier shrinking does
         * not build up. Example: with a total of 300 and headings of 150, 100 and 80, the deficit
         * is 30 and fairWidth is 100. One heading is under fairWidth, so the divisor is 4, and the
         * steps 7, 5, 4, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1 all come off the widest column, ending at
         * 120.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

            for (int i = 0; i < numColumns; i++)
                widths.minimumWidths[i] = widths.headingWidths[i];

            if (widths.sumOfHeadingsWidth > totalWidth) {

                // Shrink the widest columns step by step until the headings fit

                int fairWidth = totalWidth / this.numColumns;
                // Counts the headings narrower than fairWidth. The more there are, the smaller the
                // divisor and the larger each reduction step.
                int numAbove = 0;

                for (int i = 0; i < this.numColumns; i++)
                    if (widths.headingWidths[i] < fairWidth)
                        numAbove++;

                int deficit = widths.sumOfHeadingsWidth - totalWidth;

                while (deficit > 0) {

                    // Find the widest column

                    int maxCol = -1;
                    int maxColWidth = 0;

                    for (int i = 0; i < this.numColumns; i++) {
                        int mw = widths.minimumWidths[i];
                        if (mw > maxColWidth) {
                            maxCol = i;
                            maxColWidth = mw;
                        }
                    }

                    // Reduce the width of that column and try again until deficit is zero

                    int reduceBy = deficit / Math.max(1, (this.numColumns - numAbove) * 2);
                    // Each step removes at least one pixel, so the loop always ends, after at most
                    // deficit steps.
                    reduceBy = Math.max(1, reduceBy);
                    widths.minimumWidths[maxCol] -= reduceBy;
                    deficit -= reduceBy;
                }
            }

            // When the headings had to shrink, their original sum exceeds the total, so spare is
            // zero and every share is zero.
            widths.setTotalWidth(totalWidth);
            for (int i = 0; i < this.numColumns; i++) {
                int mw = widths.getColumnWidth(i);
                this.textViews[i].setWidth(mw);
            }
            // The cell widths are set before LinearLayout measures its children, so this
            // measurement uses them.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Reports the width to the activity, which redraws the rows when the width changes
            // from an earlier nonzero value.
            SessionCalendarActivity.this.setMeasuredWidth(MeasureSpec.getSize(widthMeasureSpec));
        }

        protected void measureHeadings() {
            for (int i = 0; i < this.numColumns; i++) {

            }
        }

        /**
         * Follows one finger on the header. A drag changes the touched column's user width by the
         * horizontal distance moved. Short, still touches are counted as taps: a delayed UpTimer
         * fires the tap count unless another touch starts first. One tap sorts and two taps reset
         * the width.
         */
        protected class ColumnHeaderTouchListener implements OnTouchListener {
            boolean isFingerDown = false;
            boolean changedWidth = false;
            boolean didTap = false;
            boolean wasDoubleTap = false;
            int downCount = 0;
            long lastDownTime = 0;
            int column;
            int originalUserWidth;
            private int userWidth;
            float lastDownX;
            float lastDownY;
            float firstX;
            float firstY;
            boolean cancelTap;
            int tapCount;
            boolean isDown;
            /**
             * A double tap must complete within 500 ms of the last down, and a tap must last under
             * 250 ms. Moving 15 pixels or more from the down point ends a tap.
             */
            static final long DOUBLE_TAP_DURATION = 500;
            static final long TAP_DURATION = 250;
            static final float TAP_DISTANCE_THRESHOLD_SQUARED = 15 * 15;
            int lastTapColumn;
            final Handler handler;

            public ColumnHeaderTouchListener() {
                lastDownX = 0;
                lastDownY = 0;
                lastDownTime = 0;
                lastTapColumn = 0;
                handler = new Handler();
                tapCount = 0;
                reset();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean dragColumn = false;
                boolean endDrag = false;
                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                long time = event.getEventTime();

                // Measured from the last down point. MOVE uses it to cancel taps and UP uses it to
                // test for a tap.
                float dx = x - lastDownX;
                float dy = y - lastDownY;
                float distSquared = dx * dx + dy * dy;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        changedWidth = false;

                        // Forget any pending timed action generated on the previous UP
                        isFingerDown = true;
                        // Every down increments this, and an UpTimer fires only if the count is
                        // unchanged, so any new touch disarms a tap posted earlier.
                        downCount++;
                        lastDownX = x;
                        lastDownY = y;
                        lastDownTime = time;
                        cancelTap = false;

                        // A tap count of zero means no sequence is pending, so this down starts
                        // one at its own position.
                        if (tapCount == 0) {
                            firstX = x;
                            firstY = y;
                            tapCount = 1;
                        } else {
                            dx = x - firstX;
                            dy = y - firstY;

                            // A touch far from the first one starts a new tap sequence; any pending tap fires first

                            if (dx * dx + dy * dy > TAP_DISTANCE_THRESHOLD_SQUARED) {
                                if (didTap) {
                                    // The pending taps are fired with lastTapColumn, which is
                                    // still the column of the previous sequence.
                                    fireTapAction(tapCount);
                                    tapCount = 0;
                                    didTap = false;
                                }

                                firstX = x;
                                firstY = y;
                                tapCount = 1;
                            } else {
                                tapCount++;
                            }
                        }

                        didTap = false;

                        int headerX = (int) x;
                        // The drag starts from the touched column's current user width.
                        column = headerView.getColumnForX(headerX);
                        userWidth = widths.getUserWidth(column);
                        originalUserWidth = userWidth;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        dragColumn = true;
                        // Example: a user width of 20 and a finger 35 pixels right of its down
                        // point give 55. Moving 40 pixels left gives 0, not -20.
                        userWidth = Math.max(0, originalUserWidth + (int) (x - lastDownX));

                        // Moving far enough turns the touch into a pure drag and drops any tap
                        // sequence.
                        if (distSquared > TAP_DISTANCE_THRESHOLD_SQUARED) {
                            cancelTap = true;
                            tapCount = 0;
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        dragColumn = true;
                        endDrag = true;
                        isFingerDown = false;

                        userWidth = Math.max(0, originalUserWidth + (int) (x - lastDownX));

                        // A quick, still release counts as a tap. The timer is due 500 ms after
                        // the down; postAtTime and getEventTime both use the uptime clock.
                        // Example: a second tap's down makes tapCount 2 and downCount one higher,
                        // so the first timer no longer matches and only the second fires, with a
                        // count of 2.
                        if (!cancelTap && tapCount > 0 && time - lastDownTime < TAP_DURATION
                                && distSquared < TAP_DISTANCE_THRESHOLD_SQUARED) {
                            didTap = true;
                            handler.postAtTime(new UpTimer(downCount, tapCount), lastDownTime + DOUBLE_TAP_DURATION);
                            lastTapColumn = column;
                        } else {
                            tapCount = 0;
                            cancelTap = false;
                        }

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        dragColumn = true;
                        endDrag = true;
                        // A cancelled gesture restores the width it started with and drops all tap
                        // state.
                        userWidth = originalUserWidth;
                        isFingerDown = false;
                        reset();
                        break;
                }

                // The header follows every move at once. Rows are only redrawn at the end of a
                // drag, and only if the width actually changed.
                if (dragColumn) {
                    widths.setUserWidth(column, userWidth);
                    HeaderColumns.this.setColumnWidths();
                }

                if (endDrag) {
                    isFingerDown = false;
                    changedWidth = userWidth != originalUserWidth;

                    if (changedWidth)
                        forceListColumnUpdate();
                }

                return false;
            }

            /**
             * Fires a tap count only if no new down has occurred and the tap count is the same as
             * when it was posted.
             */
            class UpTimer implements Runnable {
                int tapNumber;
                int globalCount;

                UpTimer(int globalCount, int tapNumber) {
                    this.globalCount = globalCount;
                    this.tapNumber = tapNumber;
                }

                @Override
                public void run() {
                    if ((tapNumber == ColumnHeaderTouchListener.this.tapCount)
                            && (globalCount == ColumnHeaderTouchListener.this.downCount)) {
                        fireTapAction(tapNumber);
                        reset();
                    }
                }
            }

            /**
             * Clears tap and position state. downCount is kept, so timers posted before a reset
             * stay disarmed.
             */
            private void reset() {
                isFingerDown = false;
                didTap = false;
                wasDoubleTap = false;
                lastTapColumn = 0;
                lastDownTime = 0;
                lastDownX = 0;
                lastDownY = 0;
                cancelTap = false;
                tapCount = 0;
            }

            /**
             * One tap on the current sort column flips its direction, and one tap on another
             * column sorts by it ascending. Two taps reset that column's user width to zero. Three
             * or more taps do nothing.
             */
            private void fireTapAction(int tapCount) {
                switch (tapCount) {
                    case 1: {
                        String column = columns[lastTapColumn];
                        if (column.equals(currentSortColumn)) {
                            currentSortOrderAscending = !currentSortOrderAscending;
                        } else {
                            currentSortColumn = column;
                            currentSortOrderAscending = true;
                        }

                        updateCursorForNewSorting();
                        break;
                    }
                    case 2: {
                        // With no user width, the column falls back to its minimum plus its share
                        // of the spare space.
                        headerView.widths.setUserWidth(lastTapColumn, 0);
                        HeaderColumns.this.setColumnWidths();
                        forceListColumnUpdate();
                        break;
                    }
                }
            }
        }
    }

    /* ====== END OF LIST HEADER CLASSES ====== */

    public void saveColumnWidths() {
        // The header is null when onCreate ended before building it, so there is nothing to save.
        if (this.headerView == null)
            return;
        try {
            JSONObject json = new JSONObject();

            for (int i = 0; i < this.headerView.numColumns; i++) {
                int width = this.headerView.widths.getUserWidth(i);
                if (width != 0)
                    json.put(SessionCalendarActivity.columns[i], width);
            }

            Application context = Application.instance();
            SharedPreferences prefs = context.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(preferencesColumnWidthsKey, json.toString());
            editor.commit();
        } catch (Exception e) {
            System.err.println("Failed to serialise session list column user widths:");
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON written by saveColumnWidths, using "{}" when nothing is stored. Only
     * identifiers currently in columns are applied, and the others stay at zero. If a
     * JSONException occurs, the widths applied before it are kept.
     */
    public void loadColumnWidths() {
        try {
            Application context = Application.instance();
            SharedPreferences prefs = context.getSharedPreferences();
            String jsonString = prefs.getString(preferencesColumnWidthsKey, "{}");
            JSONObject json = new JSONObject(jsonString);

            for (int i = 0; i < SessionCalendarActivity.columns.length; i++) {
                if (json.has(SessionCalendarActivity.columns[i])) {
                    int width = json.getInt(SessionCalendarActivity.columns[i]);
                    headerView.widths.setUserWidth(i, width);
                }
            }
        } catch (JSONException e) {
            System.err.println("Failed to deserialise session list column user widths:");
            e.printStackTrace();
        }
    }

    /**
     * Builds the heading captions. Date and time use localised text. Other columns use their
     * point's caption when the project enables column captions and findPoint finds a point;
     * otherwise the identifier itself is shown.
     */
    public String[] getColumnNames() {
        String[] result = new String[SessionCalendarActivity.columns.length];
        Point point = null;
        for (int i = 0; i < SessionCalendarActivity.columns.length; i++) {
            String text = columns[i];
            if (text.equals(SessionCalendarActivity.COLUMN_DATE)) {
                text = Language.get("SessionList.ColumnDate");
            } else if (text.equals(SessionCalendarActivity.COLUMN_TIME)) {
                text = Language.get("SessionList.ColumnTime");
            } else if (project.columnCaptions) {
                point = project.findPoint(text);
                if (null != point) {
                    text = point.caption;
                }
            }
            result[i] = text;
        }
        return result;
    }

    /**
     * The stored form is a sign followed by an identifier, for example "-NAME" for descending by
     * NAME, and "+_DATE" is the default. The sign is kept even when the identifier is not in
     * columns and falls back to the date column.
     */
    private void loadColumnSortOrder() {
        Application context = Application.instance();
        SharedPreferences prefs = context.getSharedPreferences();

        String sortInfo = prefs.getString(preferencesColumnSortKey, "+" + SessionCalendarActivity.COLUMN_DATE);
        this.currentSortOrderAscending = sortInfo.startsWith("+");
        String name = sortInfo.substring(1);

        if (!ArrayUtils.contains(SessionCalendarActivity.columns, name)) {
            name = SessionCalendarActivity.COLUMN_DATE;
        }
        currentSortColumn = name;
    }

    /**
     * Writes the sign and identifier in the form loadColumnSortOrder reads. commit writes
     * synchronously before onDestroy continues.
     */
    private void saveColumnSortOrder() {
        Application context = Application.instance();
        SharedPreferences prefs = context.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        StringBuilder sb = new StringBuilder();
        sb.append(currentSortOrderAscending ? '+' : '-');
        sb.append(currentSortColumn);

        editor.putString(preferencesColumnSortKey, sb.toString());
        editor.commit();
    }

    /**
     * The first width reported is only recorded. A later, different width, for example 720
     * followed by 1280, redraws the rows so that they pick up the recomputed column widths.
     */
    protected void setMeasuredWidth(int width) {
        if (lastMeasuredWidth != 0) {
            if (lastMeasuredWidth != width) {
                forceListColumnUpdate();
            }
        }
        lastMeasuredWidth = width;
    }

    /**
     * Finishes this screen when the removed project's unique number matches this project's.
     */
    private Observer projectDeletedObserver = new Observer() {
        @Override
        public void update(Observable notifier, Object info) {
            ProjectListActivity.RemoveProjectNotification n = (ProjectListActivity.RemoveProjectNotification) info;

            if (project.getUnique() == n.unique) {
                SessionCalendarActivity.this.finish();
            }
        }
    };

    /**
     * Closes and drops the project and clears the project cache before returning to the project
     * list. If ProjectListActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes every
     * activity above it, including this one.
     */
    private void forceProjectReload() {
        project.close();
        this.project = null;
        ProjectCache.clear();
        Intent intent = new Intent(SessionCalendarActivity.this, ProjectListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * The flag is cleared first, so onResume does not show the prompt a second time. The dialog
     * cannot be cancelled, and its only button reloads the project.
     */
    private void showProjectNeedsReloadAlert() {
        this.projectNeedsReload = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(SessionCalendarActivity.this);
        builder.setTitle(Language.get("SessionList.ProjectUpdated"));
        builder.setMessage(Language.get("SessionList.ProjectUpdateReload"));
        builder.setCancelable(false);
        builder.setPositiveButton(Language.get("SessionList.ProjectUpdateReloadButton"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        forceProjectReload();
                    }
                });
        builder.show();
    }

    /**
     * invalidateViews rebuilds and redraws the visible rows, and bindView applies the current
     * shared widths to each of them.
     */
    private void forceListColumnUpdate() {
        this.list.invalidateViews();
    }

    /**
     * Runs the query again with the new sort column and direction. changeCursor closes the old
     * cursor. The header is then restyled so that the new sort column stands out.
     */
    protected void updateCursorForNewSorting() {
        Cursor cursor = this.database.enumerateSortedBy(SessionCalendarActivity.this.currentSortColumn,
                SessionCalendarActivity.this.currentSortOrderAscending, SessionCalendarActivity.this.sessionStatusFilter,
                parentUUID, searchString);
        SessionCalendarActivity.this.adapter.changeCursor(cursor);
        SessionCalendarActivity.this.headerView.updateSortColumn();
    }

    public void onSyncDialogDidDismiss(boolean wasDragonSuite, Project project, Iterable<UUID> sessionUuids) {
    }

    @Override
    public void onSyncDialogDidDismiss() {
    }

    @Override
    public void onSessionSendComplete(UUID uniqueIdentifier) {
        // target is null until a context menu has opened, so a send completing before then has
        // nothing to remove here. When target aliases selection, the sent session also leaves
        // the selection.
        if (target != null && target.containsValue(uniqueIdentifier)) {
            // Removing through the values view drops one entry holding that UUID, and when target
            // is the selection map, that entry leaves the selection too.
            target.values().remove(uniqueIdentifier);
        }
    }
}
