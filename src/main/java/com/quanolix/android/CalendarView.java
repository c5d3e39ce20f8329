/*
 * Opens the project named by the intent data and loads its sessions of the chosen status and
 * search. Each session becomes a map with date, start, duration and guid, and every reload hands
 * these maps to a new CalendarAdapter. The previous and next buttons move the instance Calendar by
 * a week or a day and reload. columns, displayType and summariesByUuid are static, shared with
 * CalendarAdapter, and outlive the activity. loadItems rebuilds summariesByUuid on each reload.
 * The project is referenced in onCreate and released in onDestroy.
 */
package com.quanolix.android;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

/**
 * The project's sessions on a calendar grid drawn by CalendarAdapter. A session is placed by the
 * values of the points named by the project properties calendar.start.point ("yyyy-MM-dd HH:mm")
 * and calendar.duration.point (minutes).
 */
public class CalendarView extends SessionListBaseActivity implements SyncDialog.ISyncDialogDelegate, View.OnClickListener {

    /**
     * Summary columns of the open project, for the summaries CalendarAdapter checks before sending.
     */
    public static String[] columns;
    /**
     * Being static, the last chosen type stays in force for later opens whose intent has no
     * "calendarType" extra.
     */
    private static String displayType = "month";
    /**
     * Maps each listed session's UUID to its summary, including sessions left off the calendar.
     */
    private static final HashMap<UUID, SessionSummary> summariesByUuid = new HashMap<UUID, SessionSummary>();

    /**
     * The start point's text must match this pattern exactly, for example "2024-01-31 09:30", or
     * the session is skipped.
     */
    private static final SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

    /**
     * Starts at the current time and is moved only by onClick.
     */
    private final Calendar calendar = Calendar.getInstance();
    private GridView grid;

    /**
     * "month" shows the week around the current date in 7 columns; "week" and "day" show one day.
     */
    public static String getDisplayType() {
        return displayType;
    }

    public static Map<UUID, SessionSummary> getSummariesByUuid() {
        return summariesByUuid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setupTracking(this.getClass().getSimpleName());

        // The intent must carry filterStatus as a decimal string of a SessionStatus ordinal, for
        // example "1" for SENT.
        sessionStatusFilter = Database.SessionStatus.statusFromInt(Integer.parseInt(getIntent().getStringExtra("filterStatus")));
        searchString = getIntent().getStringExtra("searchString");
        if (getIntent().getStringExtra("calendarType") != null)
            displayType = getIntent().getStringExtra("calendarType");

        setContentView(R.layout.calendar_view);
        Language.sharedInstance().localiseSubviews(this.findViewById(android.R.id.content));

        try {
            // The scheme-specific part of the data URI is the key passed to ProjectCache.
            project = ProjectCache.load(this, getIntent().getData().getSchemeSpecificPart());
            database = project.getDatabase(this);
            project.ref(this);
        } catch (Exception e) {
            Toast.makeText(this, Language.getWithFormat("Project.FailedToOpen", e.getLocalizedMessage()),
                    Toast.LENGTH_LONG).show();
            Log.e("mds", "Exception caught: " + e.toString() + "\n" + DebugMessenger.getStackTrace(e));
            // Leaving here keeps the rest of onCreate from using a project that failed to open.
            finish();
            return;
        }
        // Set only after the project opened, for use by the SessionSummary objects built in
        // loadItems.
        columns = project.getAllSessionListIdentifiers();

        grid = (GridView) findViewById(R.id.calendarGrid);
        findViewById(R.id.calendarPrevious).setOnClickListener(this);
        findViewById(R.id.calendarNext).setOnClickListener(this);
        prepareSessionListSearchBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sessions stored, changed or deleted on another screen show on return.
        reloadView();
    }

    @Override
    public void onDestroy() {
        // project is null when loading failed in onCreate, and then no reference was taken.
        if (project != null)
            project.unref(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The "month" view pages by 7 days and the others by 1.
        int days = displayType.equals("month") ? 7 : 1;
        // Calendar.add carries over month ends. For example, 7 days after the 28th of a 30-day
        // month is the 5th of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, v.getId() == R.id.calendarNext ? days : -days);
        reloadView();
    }

    @Override
    public void reloadView() {
        prepareSessionListSegmentedControl();
        setTitle(String.format("%s - %s", project.getTitle(), sessionStatusFilter.getDescription()));
        ((TextView) findViewById(R.id.calendarPeriod)).setText(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));

        // The adapter fills its days when it is made, and that clears its items, so they are set
        // afterwards.
        CalendarAdapter adapter = new CalendarAdapter(this, calendar, project, sessionStatusFilter);
        adapter.setItems(loadItems());
        // Making the column count equal to the item count lays all the adapter's cells out in a
        // single row.
        grid.setNumColumns(adapter.getCount());
        grid.setAdapter(adapter);
    }

    private ArrayList<HashMap<String, String>> loadItems() {
        // These project properties name the points read from each session, not the values
        // themselves.
        String startPoint = project.getPropertyString("calendar.start.point");
        String durationPoint = project.getPropertyString("calendar.duration.point");
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Cleared so that sessions no longer matching the filter or search drop out of the map.
        summariesByUuid.clear();

        Cursor cursor = database.enumerateBySessionStatusWithSearchString(sessionStatusFilter, searchString);
        while (cursor.moveToNext()) {
            SessionSummary summary = new SessionSummary(columns);
            summary.loadFromCursor(cursor);
            UUID uuid = UUID.fromString(summary.getGUID());
            summariesByUuid.put(uuid, summary);
            try {
                // Loading with both flags false returns unread sessions too and leaves their
                // unread flag set.
                Session session = database.load(uuid, false, false);
                Date start = startFormat.parse(session.get(startPoint).toString());
                String duration = session.get(durationPoint).toString();
                // The parse only checks that the duration is numeric. The original text, such as
                // "90" or "1.5", is what gets stored.
                Float.parseFloat(duration);

                // A copy, so the keys added below do not change the summary held in
                // summariesByUuid.
                HashMap<String, String> item = new HashMap<String, String>(summary.values);
                item.put("date", dayFormat.format(start));
                item.put("start", hourFormat.format(start));
                item.put("duration", duration);
                item.put("guid", summary.getGUID());
                items.add(item);
            } catch (Exception e) {
                // A session without a readable start or a numeric duration has no place on the calendar.
            }
        }
        // The cursor is closed only after every row has been read, since each row also triggers a
        // full session load.
        cursor.close();
        return items;
    }

    @Override
    public void onSessionSendComplete(UUID guid) {
    }

    @Override
    public void onSyncDialogDidDismiss() {
    }
}
