/*
 * Feeds a calendar grid with one cell per day label. It builds seven cells for a week when the
 * display type is "month", one cell for a single day otherwise, or a whole-month grid with blanks
 * through refreshDays. Each cell is drawn as a 24-hour column at 100 dp per hour: the first cell
 * carries hour labels, and event boxes are placed by start time and sized by duration. The
 * constructor fills days, the caller supplies event maps through setItems, and getView matches
 * each map's date to the cell's own date string. Tapping an event opens a details dialog whose
 * buttons open, send, duplicate or delete the session, and sending hands the sessions the project
 * accepts to a SyncDialog.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanolix.android.project.Project;
import com.quanolix.android.project.SessionRemover;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

import org.apache.commons.lang.StringUtils;

/**
 * Every cell is rebuilt from the shared month calendar, the days array and the items list, so a
 * refresh method must have filled days before the grid asks for views.
 */
public class CalendarAdapter extends BaseAdapter {
    /**
     * Local data
     */
    static final int FIRST_DAY_OF_WEEK = 0; // Sunday = 0, Monday = 1
    /**
     * Compared against "month" (seven cells, each a seventh of the screen width) and "day" (one
     * full-width column with a 50 px left margin for hour labels); the constructor replaces this
     * default.
     */
    private String displayType = "month";
    private Context mContext;
    /**
     * Supplies the path used in session URIs, the database used to look up and enumerate sessions,
     * and the check for whether a session can be sent.
     */
    private Project mProject;
    /**
     * Set from the same object as mContext, so constructing with a Context that is not a
     * CalendarView throws ClassCastException; used to reload the calendar after a delete.
     */
    private CalendarView calendarView;
    /**
     * One label per grid cell; its length is what getCount reports.
     */
    public String[] days;
    /**
     * Sent as the filterStatus extra when opening or duplicating, passed to SessionRemover, and
     * only ACTIVE allows sending.
     */
    public Database.SessionStatus sessionStatusFilter;

    /**
     * Held by reference, not cloned, so the constructor's hour change in non-month mode also
     * changes the caller's calendar; in week mode its day of week anchors the week shown.
     */
    private Calendar month;
    private Calendar selectedDate;
    /**
     * Density factor that turns the layout numbers (30, 100 per hour, 2400 per day) into pixels,
     * e.g. at 2.0 one hour row is 200 px.
     */
    final float scale = Application.instance().getApplicationContext().getResources().getDisplayMetrics().density;
    /**
     * Each map is one event: "date" as year-month-day with hyphens, "start" as HH:MM, "duration"
     * treated as minutes, "guid" for the session, "location", and any extra keys, which are shown
     * as text.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * Constructor of the class
     *
     * @param c
     */
    public CalendarAdapter(Context c, Calendar cal, Project project, Database.SessionStatus sessionStatusFilter) {
        month = cal;
        selectedDate = (Calendar) cal.clone();
        mContext = c;
        mProject = project;
        calendarView = (CalendarView) mContext;
        this.sessionStatusFilter = sessionStatusFilter;
        items = new ArrayList<HashMap<String, String>>();

        // The stored default is overwritten here, so the display type is fixed when the adapter is
        // built.
        displayType = CalendarView.getDisplayType();

        if (displayType.equals("month"))
            refreshWeek();

        else
        {
            // Pins the shared calendar's hour before building the single-day cell; week mode
            // leaves the hour untouched.
            month.set(Calendar.HOUR_OF_DAY, 1);
            refreshTime();

        }
    }

    /**
     * Function to set the events by Date in the corresponding view
     *
     * @param items
     */
    public void setItems(ArrayList<HashMap<String, String>> items) {
        // The list is kept by reference, so a later refreshWeek, refreshTime or refreshDays call
        // clears the caller's list too.
        this.items = items;
    }

    /**
     * Function to get the number of the days We init the calendar
     */
    @Override
    public int getCount() {
        // Throws NullPointerException if days was never filled, but the constructor always fills
        // it through refreshWeek or refreshTime.
        return days.length;
    }

    /**
     * Function to return a Object<Class> from the GridView
     */
    @Override
    public Object getItem(int position) {
        // getView reads days and items directly, so item lookup is not used for the cells.
        return null;
    }

    /**
     * Function to return a IDItem <long>
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Function in charge Of create or recycle the View To Show
     */
    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a fresh view gets the day-number label and the tiled 24-hour background; a recycled
        // view keeps them, and they are found again below through the "dayNum" and "day" tags.
        if (convertView == null) { // if it's not recycled, initialize some
            // attributes
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);


            v = vi.inflate(R.layout.calendar_item_grid, null);
            v.setPadding(0, 0, 0,0);

            TextView dayNumberText = new TextView(v.getContext());
            dayNumberText.setTag("dayNum");
            // The day number gets a 30 dp high strip pinned to the bottom of the cell.
            RelativeLayout.LayoutParams dayNumHeightParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(30 * scale));
            dayNumHeightParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            ((ViewGroup) v).addView(dayNumberText, dayNumHeightParam);

            RelativeLayout dayBackground = new RelativeLayout(v.getContext());
            dayBackground.setTag("day");

            // 2400 dp is 24 hours at 100 dp each, the same scale the hour labels and event offsets
            // use.
            RelativeLayout.LayoutParams dayBackgroundparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(2400*scale));

            ((ViewGroup) v).addView(dayBackground, dayBackgroundparams);


            BitmapDrawable image = new BitmapDrawable(BitmapFactory.decodeResource(v.getResources(), R.drawable.calendar_bg));

            // Repeating vertically tiles the background image down the whole 2400 dp column.
            image.setTileModeY(Shader.TileMode.REPEAT);
            dayBackground.setBackgroundDrawable(image);

        }

        // initialize some attributes
        String day = days[position];
        // A one-digit label such as "7" becomes "07" so it matches the two-digit day in item
        // dates; empty labels from refreshDays stay empty and match no event.
        if(day != null && day.length() == 1)
        {
            day = '0' + day;
        }

        TextView dayView = (TextView) v.findViewWithTag("dayNum");
        dayView.setText(day);
        dayView.setTextColor(Color.BLACK);

        // create date string for comparison, from this cell's own date (a week can span two months)
        Calendar cellDate = (Calendar) this.month.clone();
        // In week mode the cell's own date is derived from the anchor: with an anchor on a
        // Wednesday (DAY_OF_WEEK 4), position 0 adds 0 + 1 - 4 = -3 days, giving the Sunday, which
        // may fall in the previous month or year. Single-day and month grids use the anchor's
        // month and year as they are.
        if (days.length == 7)
            cellDate.add(Calendar.DAY_OF_MONTH, position + 1 - this.month.get(Calendar.DAY_OF_WEEK));
        String month = "" + (cellDate.get(Calendar.MONTH) + 1);
        if(month.length() == 1)
            month = '0' + month;
        String year = "" + cellDate.get(Calendar.YEAR);
        // Joins the year, two-digit month and padded day with hyphens, the same form items use in
        // "date".
        String fullDateString = year + '-' + month + '-' + day;

        RelativeLayout dayLayout = (RelativeLayout) v.findViewWithTag("day");
        // A recycled view may still hold the hour labels and event rows of another cell, so they
        // are removed before redrawing.
        dayLayout.removeAllViews();
        // Only the first cell carries hour labels, so in week mode they appear once, at the left
        // edge.
        if (position == 0) {
            for (int hour = 0; hour < 24; hour++) {
                TextView hourText = new TextView(v.getContext());
                String currentHour = String.valueOf(hour);
                String hourTextString = "";

                // Hour 0 becomes "12 AM", 1 to 11 become "n AM", 12 becomes "Noon" and 13 to 23
                // become "n-12 PM", e.g. 15 gives "3 PM".
                if (Integer.parseInt(currentHour) < 12)
                    if (currentHour.equals("0")) {
                        hourTextString = "12 AM";
                    } else {
                        hourTextString = currentHour + " " + "AM";
                    }
                else if (Integer.parseInt(currentHour) > 12) {
                    int pmHour = Integer.parseInt(currentHour) - 12;
                    hourTextString = String.valueOf(pmHour) + " " + "PM";
                } else {
                    hourTextString = "Noon";
                }

                hourText.setText(hourTextString);
                hourText.setTextSize(10);
                hourText.setTextColor(Color.BLACK);

                RelativeLayout.LayoutParams hourTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                hourTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Each label sits hour * 100 dp down, e.g. hour 9 at 900 dp, the same offset
                // events use for their start hour.
                hourTextParams.setMargins(0, (int) (hour * 100 * scale), 0, 0);
                dayLayout.addView(hourText, hourTextParams);
            }
        }

        if (items.size() > 0) {

            for (int i = 0; i < items.size(); i++) {
                // Items lacking date, start or duration are never drawn.
                if (items.get(i).containsKey("date") && items.get(i).containsKey("start") && items.get(i).containsKey("duration")) {



                    // The guid check stops an event already drawn in this view from being added a
                    // second time.
                    if (items.get(i).get("date").equals(fullDateString) && (TextView) v.findViewWithTag(items.get(i).get("guid")) == null) {
                        //get the rows
                        RelativeLayout day2 = (RelativeLayout) v.findViewWithTag("day");
                        TextView textView = new TextView(v.getContext());
                        String[] time = items.get(i).get("start").split(":");
                        // Minutes are rescaled to hundredths of an hour: "09:45" gives 45 * 100 /
                        // 60 = 75, and "09:03" gives 5, which is padded to "05".
                        String minuteValue = String.valueOf((Integer.valueOf(time[1]) * 100) / 60);


                        if (minuteValue.length() == 1) {
                            minuteValue = '0' + minuteValue;
                        }

                        String timeValue = time[0] + ":" + minuteValue;
                        // Height is the duration in hours times 100, rounded: a duration of 90
                        // gives 150, one and a half hour rows.
                        int timeInt = Math.round((Float.parseFloat(items.get(i).get("duration")) / 60) * 100);
                        Log.d("mds", String.valueOf(timeInt));
                        //position the row at its start hour
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Appending "00" to the hour text gives that hour's offset at 100 per
                        // hour: "09" becomes 900, which is then scaled to pixels.
                        params.setMargins((int) (5 * scale), (int) (Integer.valueOf(time[0] + "00") * scale), (int) (5 * scale), 0);

                        //create a layout for the textview's
                        String[] time2 = items.get(i).get("start").split(":");
                        // Events starting in the same hour share one container tagged with the
                        // hour text, so they are placed side by side instead of on top of each
                        // other.
                        RelativeLayout rl = (RelativeLayout) v.findViewWithTag(time2[0]);

                        if (rl == null) {
                            rl = new RelativeLayout(v.getContext());
                            rl.setTag(time2[0]);
                            //add the layout to the larger day layout
                            day2.addView(rl, params);

                        }

                        //add the textview to the new layout
                        RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (timeInt * scale));
                        tvlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // The minute offset is stored as the view id and read back below as each
                        // child's top margin, e.g. 75 for a start at :45.
                        textView.setId(Integer.parseInt(minuteValue));
                        rl.addView(textView, tvlp);

                        //find how many elements in the new layout
                        int childCount = rl.getChildCount();

                        int viewWidth = 0;
                        if(displayType.equals("month"))
                            viewWidth = Application.instance().getApplicationContext().getResources().getDisplayMetrics().widthPixels / 7;
                        else
                            viewWidth = Application.instance().getApplicationContext().getResources().getDisplayMetrics().widthPixels;

                        // The width is split evenly, with integer division, across all events in
                        // this hour container: 1080 px in month mode gives 154 px, so two events
                        // get 77 px each, at left margins 0 and 77.
                        int eventCellWidth = viewWidth / childCount;
                        //go through each of the children set their widths equal in rows
                        for (int j = 0; j < childCount; j++) {
                            //resize the children
                            TextView view = (TextView) rl.getChildAt(j);
                            view.setWidth(eventCellWidth);
                            //set the margins
                            int margin = eventCellWidth * j;
                            int height = view.getLayoutParams().height;
                            //create layout params and place them

                            //create left margin
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(eventCellWidth, height);
                            if (j == 0) {
                                if (displayType.equals("day")) {
                                    // In "day" mode the first event in the row is shifted 50 px
                                    // right to clear the hour labels.
                                    margin = margin + 50;
                                    lp.setMargins(margin, view.getId(), 0, 0);
                                } else {
                                    lp.setMargins(margin, view.getId(), 0, 0);
                                }
                            } else {
                                lp.setMargins(margin, view.getId(), 0, 0);
                            }

                            //place them in the new textView
                            view.setLayoutParams(lp);

                        }

                        //tag the view with the session guid
                        textView.setTag(items.get(i).get("guid"));
                        textView.setBackgroundResource(R.drawable.stroke);
                        // Copies the index into a final local so the click listener can read the
                        // same map later.
                        final int itempos = i;
                        textView.setOnClickListener(new View.OnClickListener() {
                            //get the data
                            public void onClick(final View v) {
                                final AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());

                                Iterator<Map.Entry<String, String>> myVeryOwnIterator = items.get(itempos).entrySet().iterator();

                                // The fixed fields come first; the loop then appends every other
                                // key except guid and both spellings of date, capitalised, in the
                                // HashMap's iteration order.
                                String message = "Date: " + items.get(itempos).get("date") + "\n";
                                message += "Start: " + items.get(itempos).get("start") + "\n";
                                message += "Duration: " + items.get(itempos).get("duration") + "\n";
                                message += "Location: " + items.get(itempos).get("location") + "\n";
                                while (myVeryOwnIterator.hasNext()) {
                                    Map.Entry<String, String> pairs = myVeryOwnIterator.next();
                                    if (!pairs.getKey().equals("guid") && !pairs.getKey().equals("date") && !pairs.getKey().equals("Date") && !pairs.getKey().equals("start") && !pairs.getKey().equals("duration") && !pairs.getKey().equals("location")) {
                                        message += StringUtils.capitalise(pairs.getKey().toString()) + ": " + pairs.getValue() + "\n";
                                    }
                                }

                                ab.setTitle("Session Details");
                                ab.setMessage(message);

                                //create a positive button with message and it's behaviour
                                ab.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // The guid is read back from the tag set on the event
                                        // view.
                                        String guid = textView.getTag().toString();
                                        // Uri.fromParts gives project:<project path>#<guid>, with
                                        // the guid as fragment, and the explicit class set below
                                        // sends the intent to SessionActivity.
                                        Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_SESSION", Uri.fromParts("project", mProject.path, guid));
                                        intent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
                                        intent.setClass(v.getContext(), SessionActivity.class);
                                        v.getContext().startActivity(intent);
                                    }
                                });

                                ab.setNeutralButton("Options", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        //show the options
                                        final AlertDialog.Builder abo = new AlertDialog.Builder(v.getContext());
                                        // The index passed to onClick follows this array order: 0
                                        // Send, 1 Open/Edit, 2 Duplicate, 3 Delete, 4 Cancel.
                                        abo.setItems(new String[]{"Send", "Open/Edit", "Duplicate", "Delete", "Cancel"}, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                String guid = textView.getTag().toString();

                                                switch (which) {

                                                    case 0:
                                                        //send the session
                                                        List<UUID> selectedGuids = new ArrayList<UUID>();
                                                        // UUID.fromString throws IllegalArgumentException if
                                                        // the tag is not a well-formed UUID string.
                                                        selectedGuids.add(java.util.UUID.fromString(guid));
                                                        // The returned boolean is not checked; with a
                                                        // non-active filter the call only shows a warning
                                                        // dialog.
                                                        doSendSessions(v.getContext(), selectedGuids);

                                                        break;
                                                    // Builds the same intent as the Open button.
                                                    case 1:
                                                        //open item for editing
                                                        Intent intent = new Intent(Application.instance().getPackageName() + ".OPEN_SESSION", Uri.fromParts("project", mProject.path, guid));
                                                        intent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
                                                        intent.setClass(v.getContext(), SessionActivity.class);
                                                        v.getContext().startActivity(intent);

                                                        break;
                                                    case 2:
                                                        //duplicate event
                                                        Intent intent2 = new Intent(Application.instance().getPackageName() + ".DUPLICATE_SESSION", Uri.fromParts("project", mProject.path, guid));
                                                        intent2.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
                                                        intent2.setClass(v.getContext(), SessionActivity.class);

                                                        v.getContext().startActivity(intent2);

                                                        break;
                                                    case 3:
                                                        //delete event
                                                        long sessionId = mProject.database.getSessionId(java.util.UUID.fromString(guid));

                                                        //create an array of ids
                                                        Map<Long, UUID> selectedSessions = new HashMap<Long, UUID>();
                                                        selectedSessions.put(Long.valueOf(sessionId), java.util.UUID.fromString(guid));

                                                        SessionRemover.Remove(mProject, v.getContext(), sessionStatusFilter, selectedSessions.keySet(), selectedSessions.values(), null);
                                                        // Hides the event at once; reloadView then rebuilds
                                                        // the calendar.
                                                        textView.setVisibility(View.GONE);

                                                        //reload the calendar view
                                                        calendarView.reloadView();
                                                        break;
                                                    default:
                                                        //close the dialog
                                                        break;
                                                }

                                            }
                                        });

                                        //show the dialog
                                        AlertDialog abot = abo.create();
                                        abot.show();
                                    }
                                });

                                //show dialog
                                ab.show();
                            }
                        });
                        // The cell lists every key except guid as "Key: value" lines in HashMap
                        // iteration order, so date and start appear in the text as well as in the
                        // box's position.
                        String textViewString = "";
                        Iterator<Map.Entry<String, String>> myVeryOwnIterator = items.get(i).entrySet().iterator();
                        while (myVeryOwnIterator.hasNext()) {
                            Map.Entry<String, String> pairs = myVeryOwnIterator.next();
                            if (!pairs.getKey().equals("guid")) {
                                textViewString += StringUtils.capitalise(pairs.getKey().toString()) + ": " + pairs.getValue() + "\n";
                            }
                        }

                        textView.setText(textViewString);
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(10);
                        textView.setPadding(3, 3, 3, 3);


                    }


                }
            }
        }

        return v;
    }

    /**
     * Builds seven labels from Sunday to Saturday around the anchor: for a Wednesday the 2nd, the
     * week starts at 2 - (4 - 1) = -1, and counting from there gives the previous month's last two
     * days, then 1 to 5.
     */
    public void refreshWeek() {
        // Event items are cleared because the week changes, so callers must set items again
        // afterwards.
        items.clear();
        this.days = new String[7];

        int realMonthBeginDay;
        int monthEndDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentNumber = month.get(Calendar.DAY_OF_MONTH);

        realMonthBeginDay = currentNumber - (month.get(Calendar.DAY_OF_WEEK) - 1);

        int firstDay = realMonthBeginDay;
        int realDay = 0;
        int index = 0;

        // start counting at the first day of the week
        currentNumber = realMonthBeginDay;

        for (realDay = firstDay; realDay < (firstDay + 7); realDay += 1) {

            // Past the month's end the count restarts at 1 and keeps rising, e.g. 29, 30, then 1,
            // 2 in a 30-day month.
            if (currentNumber > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                // overflow to next month
                currentNumber = 1;
                this.days[index] = "" + String.valueOf(currentNumber);

            } else if (currentNumber < month.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                Calendar previousMonth = (Calendar) month.clone();
                // A lenient Calendar, which is the default, rolls January minus one month back to
                // December of the previous year.
                previousMonth.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
                // Zero and negative counts index back from the previous month's last day: with 31
                // days, 0 gives 31 and -1 gives 30.
                int numberPre = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - (0 - currentNumber);
                this.days[index] = String.valueOf(numberPre);
            } else {
                this.days[index] = String.valueOf(currentNumber);
            }
            currentNumber += 1;
            index += 1;
        }
    }


    /**
     * Single-day mode has one cell labelled with the anchor's day of month; getView takes the
     * month and year for that cell from the anchor.
     */
    public void refreshTime() {
        items.clear();
        int currentDay = month.get(Calendar.DAY_OF_MONTH);
        this.days = new String[1];
        this.days[0] = String.valueOf(currentDay);
    }

    /**
     * Function to Load and Prepare the days of the current month To the
     * gridView
     */
    public void refreshDays() {

        // Clear items
        items.clear();

        // Set maximum
        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Set first
        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // firstDay comes from the calendar's current date, so it is the month's first weekday only
        // when the calendar sits on day 1. A Sunday start needs exactly lastDay cells; otherwise
        // firstDay - 1 leading blanks are added, e.g. 30 days starting on a Wednesday give 33
        // cells.
        if (firstDay == 1) {
            days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6)];
        } else {
            days = new String[lastDay + firstDay - 1 - FIRST_DAY_OF_WEEK];
        }

        int j = FIRST_DAY_OF_WEEK;

        // Fill a start day of the week depending on the first day
        if (firstDay > 1) {

            // The loop writes firstDay blanks, one more than the gap, and day 1 overwrites the
            // last one below: for a Wednesday, indices 0 to 3 are blanked and index 3 then becomes
            // "1".
            for (j = 0; j < firstDay - FIRST_DAY_OF_WEEK; j += 1) {
                this.days[j] = "";
            }

        } else {
            // For a Sunday start j becomes 1, so i + j - 1 puts day 1 at index 0.
            j = FIRST_DAY_OF_WEEK + 1;
        }

        // Fille the day of the month
        for (int i = 0; i < lastDay; i += 1) {
            this.days[i + j - 1] = "" + (i + 1);
        }
    }

    /**
     * Returns false only when the status filter is not ACTIVE, and true otherwise, even when
     * sending still waits on a confirmation dialog. A null list means every session under the
     * current filter.
     */
    private boolean doSendSessions(Context context, Iterable<UUID> sessionUuids)
    {
        // Assert session list is in expected state
        if (sessionStatusFilter != Database.SessionStatus.ACTIVE)
        {
            // Show a warning dialog if only active sessions can be sent
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Language.get("SessionList.OnlyActiveCanBeSent"));
            builder.setPositiveButton(Language.get("System.OK"), null);
            builder.show();

            return false;
        }

        // Sessions the project can send go into this list; the others are only counted.
        List<UUID> equippedSessionUuids = new ArrayList<UUID>();
        int unequippedCount = 0;

        // No specific list of selected rows; send all sessions
        if (sessionUuids == null)
        {
            // Gather all active (taken care of above) sessions
            Cursor sessionCursor = mProject.database.enumerateCursorMarkedWithStatus(sessionStatusFilter);

            // Each cursor row builds a summary from CalendarView.columns and checks it with
            // canSendSession.
            while (sessionCursor.moveToNext())
            {
                SessionSummary summary = new SessionSummary(CalendarView.columns);

                if (mProject.canSendSession(summary))
                {
                    equippedSessionUuids.add(UUID.fromString(summary.getGUID()));
                }
                else
                {
                    unequippedCount++;
                }
            }
        }
        else
        {
            for (UUID uuid : sessionUuids)
            {
                // Summaries for explicit UUIDs come from CalendarView's map keyed by UUID.
                SessionSummary summary = CalendarView.getSummariesByUuid().get(uuid);

                if (mProject.canSendSession(summary))
                {
                    equippedSessionUuids.add(uuid);
                }
                else
                {
                    unequippedCount++;
                }
            }
        }

        // If any session fails the check, the user confirms first, and then only the sessions that
        // passed are sent.
        if (unequippedCount > 0)
        {
            // Some sessions were not equipped. Confirm send.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Language.get("SessionList.SendInvalidSessionsTitle"));
            builder.setMessage(Language.get("SessionList.SendInvalidSessionsMessage"));
            builder.setPositiveButton(Language.get("Buttons.Send"),
                    new DialogInterface.OnClickListener() {
                        // The anonymous listener stores the list through setSessionUuids, which
                        // returns the listener itself so it can be set up inline as the button's
                        // listener.
                        Iterable<UUID> sessionUuids = null;

                        public DialogInterface.OnClickListener setSessionUuids(Iterable<UUID> sessionUuids) {
                            this.sessionUuids = sessionUuids;

                            return this;
                        }

                        public void onClick(DialogInterface dialog, int which) {
                            doSendSessionsConfirmed(context, sessionUuids);
                        }
                    }.setSessionUuids(equippedSessionUuids)
            );
            builder.setNegativeButton(Language.get("System.Cancel"), null);
            builder.show();
        }
        else
        {
            // Send equipped sessions
            doSendSessionsConfirmed(context, equippedSessionUuids);
        }

        return true;
    }

    protected void doSendSessionsConfirmed(Context context, Iterable<UUID> sessionUuids)
    {
        try
        {
            // The context must also implement SyncDialog.ISyncDialogDelegate for the cast on the
            // next line.
            SyncDialog syncDialog = new SyncDialog(context, mProject, sessionUuids);
            syncDialog.setDelegate((SyncDialog.ISyncDialogDelegate)context);
        }
        catch (Exception ex)
        {
            // Any exception from building the dialog or from the delegate cast, including a
            // ClassCastException, is shown with its message under the connection error title.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Language.get("Network.ConnectionError"));
            builder.setMessage(ex.getMessage());
            builder.show();
        }
    }

}
