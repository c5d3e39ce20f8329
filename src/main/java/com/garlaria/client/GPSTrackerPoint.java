/*
 * Records a growing track of GPS fixes as one delimited text value. Each fix is turned into text
 * by filling a configurable placeholder format with coordinates in several notations, fix quality
 * and date-time fields. Tracking starts from the start button or automatically, and stops on the
 * button or on finish. While it runs, a chained timer or a distance threshold decides when the
 * newest fix is appended to the value. The inner listener is registered with LocationHelper only
 * between start and stop, and keeps the last fix and NMEA sentence. The stored value is split back
 * into entries to show the newest one, count them and build a map polyline.
 */
package com.garlaria.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garlaria.client.extensions.StringToDateExtensions;
import com.garlaria.client.services.PermissionService;
import com.garlaria.client.singletons.MapManager;
import com.quanolix.android.Debug;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.CustomPoint;
import com.quanolix.android.project.LocationHelper;
import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Point;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Form point that owns the tracking state: the capture timer, the listener registration flag
 * (gpsWorking) and the acceptance flag (acceptingUpdates) are shared by the UI handlers, the timer
 * chain and the listener callbacks. View fields are null whenever no view is built, and every UI
 * update checks for that.
 */
@SuppressWarnings("deprecation")
public class GPSTrackerPoint extends Point implements View.OnClickListener {
    public static final String     CLSID    = "89420084-20bc-4243-828b-3319142a9573";

    private static final String HEX_FOR_COLOR_GREEN = "#22BA24";
    private static final String HEX_FOR_COLOR_RED = "#CC4141";
    private static final int k_TRIGGER_MODE_MANUAL = 0;
    private static final int k_TRIGGER_MODE_AUTOMATIC = 1;
    private static final int k_CAPTURE_MODE_TIMER = 0;
    private static final int k_CAPTURE_MODE_DISTANCE = 1;

    /**
     * Locale.ENGLISH fixes '.' as the decimal separator whatever the device locale is.
     * getPolylineOptionsFromCoordinates relies on this when it parses the values back with
     * Double.valueOf. Each numeric set call reconfigures this shared instance completely before
     * formatting.
     */
    private final NumberFormat   numberFormat          = NumberFormat.getNumberInstance(Locale.ENGLISH);
    private final boolean        expand;
    private final boolean        write;
    private final boolean        closeOnFix;
    private final boolean        keepAlive;
    private final double         albersParallel1;
    private final double         albersParallel2;
    private final double         albersMeridian;
    /**
     * Threshold in metres, compared against Location.getAccuracy(): the accuracy label turns green
     * only when the fix is strictly better than this value.
     */
    private final double desiredAccuracy;
    /**
     * One setting with two units: seconds between captures in timer mode, and the minimum movement
     * in metres in distance mode.
     */
    private int captureInterval;
    private int captureMode;
    private int triggerMode;
    /**
     * Separator placed between stored entries. getValueAsArrayOfCoordinates splits on it with
     * String.split, which reads it as a regular expression, so it must not occur inside a
     * formatted entry.
     */
    private String delimiter;

    private boolean separateButtonRow;

    private boolean enableClearButton;

    public static final String k_TYPE_FOR_MAP_VIEW = "GPSTrackerPoint";

    public static final String k_TYPE_FOR_FULLSCREEN_MAP_VIEW = GPSTrackerPoint.class.getSimpleName() + "Fullscreen";


    /**
     * Template for one entry. Every %key% placeholder is replaced by set(); keys the code does not
     * know stay in the text unchanged.
     */
    public final String          format;

    private TextView control;
    /**
     * Holds at most one pending one-shot task. Each capture cancels the previous timer and
     * schedules a new one, so the chain never runs twice.
     */
    private Timer timer;
    /**
     * Bound to the main looper so that each timer tick, which fires on the Timer thread, touches
     * the views and the value on the UI thread.
     */
    private final Handler timerUIThreadHandler = new Handler(Looper.getMainLooper());

    Button startStopButton;
    Button clearButton;
    Button listButton;
    private TextView accuracyTextVew;
    /**
     * Cached so that createView can show the last accuracy text and colour again after the view is
     * rebuilt. -1 means no fix yet, and UpdateGPSTextColor paints that red.
     */
    private String lastAccuracyAsString = "";
    private float lastHorizontalAccuracy = -1;

    ProgressBar activityIndicator;
    /**
     * gpsWorking tracks whether the listener is registered, which prevents a double add or remove.
     * acceptingUpdates tracks whether captures are allowed, and it also drives the spinner and the
     * button label.
     */
    boolean gpsWorking;
    boolean acceptingUpdates;


    private BackgroundLocationListener backgroundLocationListener = null;
    /**
     * Last raw NMEA sentence of any type. It is read only when a capture formats the dilution
     * fields.
     */
    private String           nmea                 = null;
    TextView countLabel;

    /**
     * Reads every setting from the point definition, with a default for each. For example,
     * capture_interval defaults to 5, and delimiter defaults to ";".
     */
    public GPSTrackerPoint(CustomPoint point) throws Exception {
        super(point);

        format = point.getString("Format", "%lat-d%°%lat-m%'%lat-s%\" %lat-hem% %long-d%°%long-m%'%long-s%\" %long-hem%");

        expand = point.getBool("Expand", true);
        write = point.getBool("Write", true);
        closeOnFix = point.getBool("CloseOnFix", false);
        keepAlive = point.getBool("KeepAlive", false);
        albersParallel1 = point.getFloat("AlbersParallel1", -18.0);
        albersParallel2 = point.getFloat("AlbersParallel2", -36.0);
        albersMeridian = point.getFloat("AlbersMeridian", 132.0);
        desiredAccuracy = point.getFloat("DesiredAccuracy", 132.0);

        backgroundLocationListener = new BackgroundLocationListener();
        triggerMode = point.getInt("trigger_mode", k_TRIGGER_MODE_MANUAL);
        captureMode = point.getInt("capture_mode", k_CAPTURE_MODE_TIMER);
        captureInterval = point.getInt("capture_interval", 5);
        delimiter = point.getString("delimiter", ";");
        enableClearButton = point.getBool("enable_clear_button", false);
        separateButtonRow = point.getBool("enable_separate_row", false);
    }

    /**
     * Builds the UI: a read-only text field showing the newest entry, a spinner, then the buttons
     * (start/stop only in manual trigger mode, clear only when enabled, map always), and below
     * them the accuracy and count labels. The buttons go in the same row or in their own row with
     * equal weights.
     */
    public View createView(Context context) {
        super.createView(context);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout firstRow = new LinearLayout(context);
        control = new EditText(context);
        control.setMaxLines(1);
        control.setLines(1);
        control.setGravity(Gravity.CENTER);
        control.setCursorVisible(false);
        control.setKeyListener(null);
        control.setFocusable(false);

        LinearLayout.LayoutParams controlLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        controlLP.weight = (float)1.0;
        firstRow.addView(control, controlLP);

        // The spinner is created only once per view lifecycle; destroyView nulls it, so a rebuilt
        // view gets a fresh one.
        if (activityIndicator == null) {
            activityIndicator = new ProgressBar(context);
            activityIndicator.setVisibility(android.view.View.INVISIBLE);
        }
        firstRow.addView(activityIndicator);

        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        buttonLP.gravity = Gravity.CENTER_VERTICAL;
        buttonLP.leftMargin = dpi(2);

        startStopButton = new Button(context);
        startStopButton.setText(Language.get("GPSTrackerPoint.ButtonStart"));
        listButton = new Button(context);
        listButton.setText(Language.get("GPSTrackerPoint.ButtonViewMap"));
        clearButton = new Button(context);
        clearButton.setText(Language.get("GPSTrackerPoint.ButtonClear"));

        // In the separate-row branch, buttonLP is replaced with fill/weight 1 params. The accuracy
        // and count labels below reuse whichever buttonLP was assigned last, so their layout
        // differs between the two branches.
        if(separateButtonRow == true)
        {
            container.addView(firstRow);
            LinearLayout buttonRow = new LinearLayout(context);
            buttonLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            buttonLP.weight = 1;

            // Trigger mode and capture mode settings
            if(triggerMode == k_TRIGGER_MODE_MANUAL)
            {
                buttonRow.addView(startStopButton, buttonLP);
            }

            if(enableClearButton == true)
            {
                buttonRow.addView(clearButton, buttonLP);
            }

            buttonRow.addView(listButton, buttonLP);
            container.addView(buttonRow);
        }
        else
        {
            // Trigger mode and capture mode settings
            if(triggerMode == k_TRIGGER_MODE_MANUAL)
            {
                firstRow.addView(startStopButton, buttonLP);
            }

            if(enableClearButton == true)
            {
                firstRow.addView(clearButton, buttonLP);
            }

            firstRow.addView(listButton, buttonLP);
            container.addView(firstRow);
        }

        // Restores the cached accuracy text and its colour, so a view rebuilt during tracking does
        // not come back blank.
        accuracyTextVew = new TextView(context);
        accuracyTextVew.setText(lastAccuracyAsString);
        UpdateGPSTextColor(lastHorizontalAccuracy, desiredAccuracy);
        container.addView(accuracyTextVew, buttonLP);

        countLabel = new TextView(context);
        updateCountLabel();
        container.addView(countLabel, buttonLP);

        this.view.addView(container);

        refreshTextField();
        control.setEnabled(false);
        control.setOnClickListener(this);

        listButton.setOnClickListener(this);
        // Read-only projects get disabled start and clear buttons with no listeners. The map
        // button stays active in both cases.
        if (project.readOnly) {
            startStopButton.setEnabled(false);
            clearButton.setEnabled(false);

        } else {
            startStopButton.setEnabled(true);
            clearButton.setEnabled(true);

            startStopButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);
        }

        // If tracking survived a view rebuild, the spinner and the Stop label are restored to
        // match acceptingUpdates.
        if (acceptingUpdates) {
            activityIndicator.setVisibility(android.view.View.VISIBLE);
            startStopButton.setText(Language.get("GPSTrackerPoint.ButtonStop"));
        }
        return this.view;
    }

    /**
     * Drops references to the text field, start button, map button and spinner. Later tracking
     * callbacks check these for null and skip their UI updates.
     */
    public void destroyView() {
        super.destroyView();

        this.control = null;
        startStopButton = null;
        listButton = null;
        activityIndicator = null;
    }

    /**
     * Stores the value, then shows its newest entry, reloads the fullscreen map and updates the
     * count through refreshTextField.
     */
    public void setValue(Value value) {
        setValueInternal(value);
        refreshTextField();

        if (control != null) {
            control.setTextColor(Color.BLACK);
        }
    }
    private void toggleGPSTracking()
    {
        if (acceptingUpdates) {
            stopGPSTracking();
        } else {
            startGPSTracking();
        }
    }
    /**
     * Teardown order: cancel the pending timer, clear acceptingUpdates (hiding the spinner),
     * unregister the listener if registered, then refresh the display. A tick already posted to
     * the handler still runs, but it returns at once because acceptingUpdates is false.
     */
    private void stopGPSTracking()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        setAcceptingUpdates(false);

        if (gpsWorking) {
            gpsWorking = false;
            backgroundLocationListener.stop();
        }
        refreshTextField();

        if(startStopButton != null)
        {
            startStopButton.setText(Language.get("GPSTrackerPoint.ButtonStart"));
        }
    }
    /**
     * Turns on tracking. acceptingUpdates is set before the listener is seeded and before capture
     * starts, because gpsUpdateLocation and startCapturingLocationUsingTimer both do nothing while
     * it is false.
     */
    private void startGPSTracking()
    {
        // This ensures that we have no existing Timers running when starting.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

        setAcceptingUpdates(true);

        // Registers with LocationHelper only once; gpsWorking guards against adding the same
        // listener twice when start is called repeatedly.
        if (!gpsWorking) {
            gpsWorking = true;
            backgroundLocationListener.start();
        }
        // Seeds the listener with the helper's latest fix if there is one. Otherwise the text
        // field shows a waiting message until a capture replaces it.
        if (getMostRecentLocation() != null) {
            if(backgroundLocationListener != null)
            {
                backgroundLocationListener.gpsUpdateLocation(getMostRecentLocation());
            }
        } else if (control != null) {
            control.setText(Language.get("Point.GPS.ReadlingLocation"));
        }

        // Timer mode captures immediately and then every interval. Distance mode captures once
        // now; onLocationChanged then appends each fix that moved at least captureInterval metres.
        if (captureMode == k_CAPTURE_MODE_TIMER)
        {
            startCapturingLocationUsingTimer();
        }
        else if (captureMode == k_CAPTURE_MODE_DISTANCE)
        {
            startCapturingLocationUsingDistance();
        }

        if(startStopButton != null)
        {
            startStopButton.setText(Language.get("GPSTrackerPoint.ButtonStop"));
        }
    }
    /**
     * Self-rescheduling capture loop. Each run appends the current fix, if any, and schedules the
     * next run in captureInterval seconds. For example, 5 gives a 5000 ms delay. A tick with no
     * fix available still schedules the next tick.
     */
    private void startCapturingLocationUsingTimer()
    {
        // This ensures that we have no existing Timers running when starting.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // Only set a new timer if we're accepting updates.
        if(acceptingUpdates == false)
        {
            return;
        }

        // Reads the shared LocationHelper fix, not the listener's own stored location, so the same
        // fix is appended again if no newer one has arrived since the last tick.
        Location location = getMostRecentLocation();
        if (location != null) {
            Log.i("mds", String.format("Location %s", location.toString()));
            saveLocationToPoint(location);
        }

        // A new Timer is made each time because a cancelled Timer cannot schedule again. The task
        // only posts back to the main thread, where this method re-runs and repeats the
        // cancel-and-recheck steps.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startCapturingLocationUsingTimer();
                    }
                });
            }
        }, captureInterval * 1000);
    }
    /**
     * Appends the starting position once. Later points come from onLocationChanged when the
     * movement threshold is reached.
     */
    private void startCapturingLocationUsingDistance()
    {
        saveLocationToPoint(getMostRecentLocation());
    }
    /**
     * Formats one fix with the template, fills date-time placeholders, and appends the result to
     * the existing value after the delimiter. If the value is empty or null, the result becomes
     * the first entry. A null location adds nothing.
     */
    private void saveLocationToPoint(Location location)
    {
        if(location == null)
        {
            return;
        }

        StringBuilder text = new StringBuilder(format);

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // Degrees/minutes/seconds split of the absolute latitude. Example: lat -33.8568 gives latD
        // 33, latDm 51.408, latM 51, latS 24.48, and latRaw -3351.408 (degrees*100 + minutes, with
        // the sign restored).
        int latD = (int) Math.floor(Math.abs(lat));
        double latDms = Math.abs(lat) - latD;
        double latDm = latDms * 60;
        int latM = (int) Math.floor(latDm);
        double latS = (latDm - latM) * 60;
        double latRaw = latD * 100 + latDm;
        latRaw *= Math.signum(lat);
        set(text, "%lat%", "Lat", 9, 6, lat);
        set(text, "%lat-d%", "LatD", 0, 0, latD);
        set(text, "%lat-m%", "LatM", 0, 0, latM);
        set(text, "%lat-s%", "LatS", 0, 2, latS);
        set(text, "%lat-ms%", "LatMS", 0, 4, latDm);
        set(text, "%lat-hem%", "LatHem", lat >= 0.0 ? "N" : "S");
        set(text, "%lat-raw%", "LatRaw", 9, 4, latRaw);

        int longD = (int) Math.floor(Math.abs(lng));
        double longDms = Math.abs(lng) - longD;
        double longDm = longDms * 60;
        int longM = (int) Math.floor(longDm);
        double longS = (longDm - longM) * 60;
        double longRaw = (longD * 100 + longDm) * Math.signum(lng);
        set(text, "%long%", "Long", 10, 6, lng);
        set(text, "%long-d%", "LongD", 0, 0, longD);
        set(text, "%long-m%", "LongM", 0, 0, longM);
        set(text, "%long-s%", "LongS", 0, 2, longS);
        set(text, "%long-ms%", "LongMS", 0, 4, longDm);
        set(text, "%long-hem%", "LongHem", lng >= 0.0 ? "E" : "W");
        set(text, "%long-raw%", "LongRaw", 10, 4, longRaw);

        double rLat = lat * (Math.PI / 180.0);
        double rLong = lng * (Math.PI / 180.0);

        // Wraps the longitude into the -180..180 range before picking a 6-degree UTM zone.
        // Example: lng 151.2 gives longZone 151.2 and zone 1 + (int)(331.2/6) = 56.
        double longZone = lng + 180;
        int longZoneI = (int) (longZone / 360);
        longZone = longZone - longZoneI * 360;
        longZone -= 180;
        int zone = 1 + (int) ((longZone + 180.0) / 6.0);
        // Overrides the plain 6-degree zone for the special areas tested here: one band of 56..64
        // latitude, and the 72..84 latitude band, where the zone follows the longitude ranges
        // below.
        if (lat >= 56.0 && lat < 64.0 && longZone >= 3.0 && longZone < 12.0) {
            zone = 32;
        } else if (lat >= 72.0 && lat < 84.0) {
            if (longZone >= 0.0 && longZone < 9.0) {
                zone = 31;
            } else if (longZone >= 9.0 && longZone < 21.0) {
                zone = 33;
            } else if (longZone >= 21.0 && longZone < 33.0) {
                zone = 35;
            } else if (longZone >= 33.0 && longZone < 42.0) {
                zone = 37;
            }
        }

        // UTM conversion on the WGS84 ellipsoid
        double a = 6378137;
        double eccSquared = 0.00669438;
        double eccPrimeSquared = 0.006739496752268451;
        double k0 = 0.9996;

        // Southern-hemisphere northings are offset by 10,000,000 so they stay positive.
        double falseNorth = lat < 0.0 ? 10000000 : 0;

        // Zone centre in degrees before the radian conversion. Example: zone 56 gives 55*6 - 180 +
        // 3 = 153.
        double centralLongRadians = (zone - 1) * 6 - 180 + 3;
        centralLongRadians *= Math.PI / 180.0;

        double nu = a / Math.sqrt(1 - eccSquared * Math.sin(rLat) * Math.sin(rLat));
        double t = Math.tan(rLat) * Math.tan(rLat);
        double c = eccPrimeSquared * Math.cos(rLat) * Math.cos(rLat);
        double p = Math.cos(rLat) * (rLong - centralLongRadians);

        double M = a * (0.9983242984503243 * rLat - 0.002514607064228144 * Math.sin(2 * rLat) + 2.639046602129982e-06 * Math.sin(4 * rLat) - 3.418046101696858e-09 * Math.sin(6 * rLat));

        double easting = 500000 + k0 * nu * (p + (1 - t + c) * p * p * p / 6 + (5 - 18 * t + t * t + 72 * c - 58 * eccPrimeSquared) * p * p * p * p * p / 120);

        double northing = k0 * (M + nu * Math.tan(rLat) * (p * p / 2 + (5 - t + 9 * c + 4 * c * c) * p * p * p * p / 24 + (61 - 58 * t + t * t + 600 * c - 330 * eccPrimeSquared) * p * p * p * p * p * p / 720)) + falseNorth;
        // Picks a band code from 8-degree latitude ranges. It is cast to char and appended after
        // the zone number in %zone%. Latitudes above 84 or below -80 fall through to the final
        // default.
        int zoneI = 0;
        if ((84.0 >= lat && lat >= 72.0)) {
            zoneI = 88;
        } else if ((lat < 72.0 && lat >= 64.0)) {
            zoneI = 87;
        } else if ((lat < 64.0 && lat >= 56.0)) {
            zoneI = 86;
        } else if ((lat < 56.0 && lat >= 48.0)) {
            zoneI = 85;
        } else if ((lat < 48.0 && lat >= 40.0)) {
            zoneI = 84;
        } else if ((lat < 40.0 && lat >= 32.0)) {
            zoneI = 83;
        } else if ((lat < 32.0 && lat >= 24.0)) {
            zoneI = 82;
        } else if ((lat < 24.0 && lat >= 16.0)) {
            zoneI = 81;
        } else if ((lat < 16.0 && lat >= 8.0)) {
            zoneI = 80;
        } else if ((lat < 8.0 && lat >= 0.0)) {
            zoneI = 78;
        } else if ((lat < 0.0 && lat >= -8.0)) {
            zoneI = 77;
        } else if ((lat < -8.0 && lat >= -16.0)) {
            zoneI = 76;
        } else if ((lat < -16.0 && lat >= -24.0)) {
            zoneI = 75;
        } else if ((lat < -24.0 && lat >= -32.0)) {
            zoneI = 74;
        } else if ((lat < -32.0 && lat >= -40.0)) {
            zoneI = 72;
        } else if ((lat < -40.0 && lat >= -48.0)) {
            zoneI = 71;
        } else if ((lat < -48.0 && lat >= -56.0)) {
            zoneI = 70;
        } else if ((lat < -56.0 && lat >= -64.0)) {
            zoneI = 69;
        } else if ((lat < -64.0 && lat >= -72.0)) {
            zoneI = 68;
        } else if ((lat < -72.0 && lat >= -80.0)) {
            zoneI = 67;
        } else {
            zoneI = 63;
        }

        set(text, "%easting%", "Easting", 7, 0, easting);
        set(text, "%northing%", "Northing", 7, 0, northing);
        set(text, "%zone%", "Zone", "" + zone + ((char) zoneI));


        // Albers equal-area coordinates
        double radLat = lat * Math.PI / 180.0;                        // Latitude of point P
        // Takes the absolute longitude, so points on either side of the prime meridian map to the
        // same radLon.
        double radLon = Math.abs(lng) * Math.PI / 180.0;              // Longitude of point P
        double radLatS1 = albersParallel1 * Math.PI / 180.0;  // Latitude of Standard Parallel 1
        double radLatS2 = albersParallel2 * Math.PI / 180.0;  // Latitude of Standard Parallel 2
        double radLatO = 0.0 * Math.PI / 180.0;        // Latitude of Origin
        double radLonO = albersMeridian * Math.PI / 180.0;  // Longitude of Central Meridian
        double radRE = 6.371002769999999;           // Radius of the Earth (thousands of km)

        double radN = (Math.sin(radLatS1) + Math.sin(radLatS2)) / 2.0;
        double radC = Math.cos(radLatS1) * Math.cos(radLatS1) + 2.0 * radN * Math.sin(radLatS1);
        double radO = Math.sqrt(radC - 2.0 * radN * Math.sin(radLatO)) * radRE / radN;
        double radP = Math.sqrt(radC - 2.0 * radN * Math.sin(radLat)) * radRE / radN;
        double radT = radN * (radLon - radLonO);

        double radX = radP * Math.sin(radT);
        double radY = radO - radP * Math.cos(radT);

        // The radius is in thousands of km, so multiplying by 1000 twice gives metres for %alb-x%
        // and %alb-y%.
        double gda94_albers_x = radX * 1000 * 1000;
        double gda94_albers_y = radY * 1000 * 1000;

        set(text, "%alb-x%", "AlbX", 7, 0, gda94_albers_x);
        set(text, "%alb-y%", "AlbY", 7, 0, gda94_albers_y);

        // NMEA
        if (nmea != null) {
            // Uses the last NMEA sentence of any type. Only a sentence with at least 18
            // comma-separated fields supplies fields 15 to 17 as PDOP, HDOP and VDOP. Otherwise
            // those placeholders stay in the text unreplaced.
            String[] parts = nmea.split(",");
            if (parts.length > 17) {
                Log.d("PDOP", parts[15]);
                Log.d("HDOP", parts[16]);
                Log.d("VDOP", parts[17]);
                String pdop = parts[15];
                String hdop = parts[16];
                String vdop = parts[17];
                set(text, "%pdop%", "PDOP", 0, 0, pdop);
                set(text, "%hdop%", "HDOP", 0, 0, hdop);
                set(text, "%vdop%", "VDOP", 0, 0, vdop);
            }
        }

        set(text, "%accuracy%", "Accuracy", 0, 0, location.getAccuracy());
        // Refreshes the accuracy label from the fix that is being stored.
        updateAccuracyTextView(location);

        if (location.hasAltitude()) {
            set(text, "%alt%", "Alt", 0, 1, location.getAltitude());
        }

        Bundle extras = location.getExtras();
        if (extras != null) {
            set(text, "%sats%", "Sats", 0, 0, extras.getInt("satellites", 0));
        }

        // Date-time placeholders are filled from the device clock at capture time, not from the
        // fix's own timestamp.
        StringBuilder stringWithTheDateTime = processStringWithDateTime(text, Calendar.getInstance());

        String newValue = "";
        if(value != null && !value.isEmpty())
        {

            // Appends rather than replaces. For example, "A" with delimiter ";" and new entry "B"
            // becomes "A;B". The whole track is rewritten as one string on every capture.
            newValue = value.getString() + delimiter + stringWithTheDateTime.toString();
        }
        else
        {
            newValue = stringWithTheDateTime.toString();
        }

        try {
            this.setValue(newValue);
        }
        catch (Exception exception)
        {
            Debug.log("what");
        }
    }

    /**
     * For each known date-time placeholder present in the text, strips its first and last
     * characters to get the pattern. That pattern is passed to StringToDateExtensions with the
     * given calendar, and every occurrence is replaced; with expand on, the result is also pushed
     * to the sub-point named "DateTime".
     */
    private StringBuilder processStringWithDateTime(StringBuilder text, Calendar calendar)
    {
        for(String currentDateTimePlaceholder : getListOfDateTimePlaceholders()) {
            if(text.toString().contains(currentDateTimePlaceholder)) {
                String datePart = currentDateTimePlaceholder.substring(1, currentDateTimePlaceholder.length() - 1);
                String date = StringToDateExtensions.stringFromDate(calendar, datePart);
                set(text, currentDateTimePlaceholder, "DateTime", date);
            }
        }
        return text;
    }
    /**
     * Delegates to the listener, which reads LocationHelper's shared latest fix.
     */
    private Location getMostRecentLocation()
    {
        return backgroundLocationListener.getMostRecentLocation();
    }

    /**
     * Fluent setter that shows or hides the spinner only when the flag actually changes and a
     * spinner exists.
     */
    public GPSTrackerPoint setAcceptingUpdates(boolean acceptingUpdates) {
        boolean was = this.acceptingUpdates;
        this.acceptingUpdates = acceptingUpdates;

        if (activityIndicator != null && was != acceptingUpdates) {
            if (acceptingUpdates) {
                activityIndicator.setVisibility(android.view.View.VISIBLE);
            } else {
                activityIndicator.setVisibility(android.view.View.INVISIBLE);
            }
        }
        return this;
    }

    private void tappedViewButton()
    {
        showMapView();
    }

    /**
     * Opens the fullscreen map activity for this point. The view's context must be a
     * SessionActivity, or the cast fails. The project path goes in a "project:" URI, and the
     * session guid, the fullscreen type and an optional KML path go in extras.
     */
    private void showMapView() {
        SessionActivity sessionActivity = ((SessionActivity)(view.getContext()));

        GPSTrackerPoint gpsTrackerPoint = this;

        // show the fullscreen map
        Intent intent = new Intent(view.getContext(), MapViewDisplay.class);

        intent.putExtra("mapPointCaption", caption);
        intent.setData(Uri.fromParts("project", project.path, null));
        intent.putExtra("pointName", caption);
        intent.putExtra("type", k_TYPE_FOR_FULLSCREEN_MAP_VIEW);

        intent.putExtra("sessionGuid", project.session.guid.toString());
        String kmlPath = project.kmlPath();
        if(kmlPath != null && kmlPath.length() > 0) {
            intent.putExtra("kmlPath",kmlPath);
        }

        sessionActivity.startActivity(intent);

        // wait for the new view to appear and then update
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs 500 ms after startActivity on a handler bound to the calling thread's
                // looper, so the new map screen can exist before this point's track is pushed to
                // MapManager. The delay is fixed and not tied to the activity being ready.
                MapManager.getInstance().reloadFullscreenMapForGPSTrackerPoint(gpsTrackerPoint, project.session.guid.toString());

            }
        }, 500);
    }
    /**
     * Does nothing in read-only projects. When permissions are missing, it asks for them and
     * returns, so the user must tap again after granting them.
     */
    private void tappedStartStopButton()
    {
        if(project.readOnly)
        {
            return;
        }

        if (!PermissionService.hasAllPermissions()) {
            PermissionService.displayPermissionRequest();
            return;
        }

        toggleGPSTracking();
    }
    /**
     * Asks for confirmation before wiping the whole track. Choosing Yes stores an empty value,
     * which clears the field and resets the count to 0; a running capture keeps going and starts a
     * new track.
     */
    private void tappedClearButton()
    {
        if(project.readOnly)
        {
            return;
        }

        final Context context = view.getContext();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(Language.get("GPSTrackerPoint.ClearAlertTitle"));
        alertDialogBuilder.setMessage(Language.getWithFormat("GPSTrackerPoint.ClearAlertMessage", this.name));

        alertDialogBuilder.setNegativeButton(Language.get("System.Cancel"), null);
        alertDialogBuilder.setPositiveButton(Language.get("System.Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                setValue(Value.Empty());
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Any view other than the start and clear buttons is treated as the map button.
     */
    public void onClick(View view) {
        if(view == startStopButton)
        {
            tappedStartStopButton();
        } else if(view == clearButton)
        {
            tappedClearButton();
        }
        else {
            tappedViewButton();
        }
    }
    /**
     * Builds the same formatted entry as saveLocationToPoint, but replaces the whole value with
     * this single entry instead of appending. Date-time placeholders are not filled. It is reached
     * through the listener's save().
     */
    private void setLocation(Location location)
    {
        StringBuilder text = new StringBuilder(format);

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        int latD = (int) Math.floor(Math.abs(lat));
        double latDms = Math.abs(lat) - latD;
        double latDm = latDms * 60;
        int latM = (int) Math.floor(latDm);
        double latS = (latDm - latM) * 60;
        double latRaw = latD * 100 + latDm;
        latRaw *= Math.signum(lat);
        set(text, "%lat%", "Lat", 9, 6, lat);
        set(text, "%lat-d%", "LatD", 0, 0, latD);
        set(text, "%lat-m%", "LatM", 0, 0, latM);
        set(text, "%lat-s%", "LatS", 0, 2, latS);
        set(text, "%lat-ms%", "LatMS", 0, 4, latDm);
        set(text, "%lat-hem%", "LatHem", lat >= 0.0 ? "N" : "S");
        set(text, "%lat-raw%", "LatRaw", 9, 4, latRaw);

        int longD = (int) Math.floor(Math.abs(lng));
        double longDms = Math.abs(lng) - longD;
        double longDm = longDms * 60;
        int longM = (int) Math.floor(longDm);
        double longS = (longDm - longM) * 60;
        double longRaw = (longD * 100 + longDm) * Math.signum(lng);
        set(text, "%long%", "Long", 10, 6, lng);
        set(text, "%long-d%", "LongD", 0, 0, longD);
        set(text, "%long-m%", "LongM", 0, 0, longM);
        set(text, "%long-s%", "LongS", 0, 2, longS);
        set(text, "%long-ms%", "LongMS", 0, 4, longDm);
        set(text, "%long-hem%", "LongHem", lng >= 0.0 ? "E" : "W");
        set(text, "%long-raw%", "LongRaw", 10, 4, longRaw);

        double rLat = lat * (Math.PI / 180.0);
        double rLong = lng * (Math.PI / 180.0);

        double longZone = lng + 180;
        int longZoneI = (int) (longZone / 360);
        longZone = longZone - longZoneI * 360;
        longZone -= 180;
        int zone = 1 + (int) ((longZone + 180.0) / 6.0);
        if (lat >= 56.0 && lat < 64.0 && longZone >= 3.0 && longZone < 12.0) {
            zone = 32;
        } else if (lat >= 72.0 && lat < 84.0) {
            if (longZone >= 0.0 && longZone < 9.0) {
                zone = 31;
            } else if (longZone >= 9.0 && longZone < 21.0) {
                zone = 33;
            } else if (longZone >= 21.0 && longZone < 33.0) {
                zone = 35;
            } else if (longZone >= 33.0 && longZone < 42.0) {
                zone = 37;
            }
        }

        // UTM conversion on the WGS84 ellipsoid
        double a = 6378137;
        double eccSquared = 0.00669438;
        double eccPrimeSquared = 0.006739496752268451;
        double k0 = 0.9996;

        // Same hemisphere offset, zone centre and band lookup as the capture path; a change to one
        // copy must be repeated in the other.
        double falseNorth = lat < 0.0 ? 10000000 : 0;

        double centralLongRadians = (zone - 1) * 6 - 180 + 3;
        centralLongRadians *= Math.PI / 180.0;

        double nu = a / Math.sqrt(1 - eccSquared * Math.sin(rLat) * Math.sin(rLat));
        double t = Math.tan(rLat) * Math.tan(rLat);
        double c = eccPrimeSquared * Math.cos(rLat) * Math.cos(rLat);
        double p = Math.cos(rLat) * (rLong - centralLongRadians);

        double M = a * (0.9983242984503243 * rLat - 0.002514607064228144 * Math.sin(2 * rLat) + 2.639046602129982e-06 * Math.sin(4 * rLat) - 3.418046101696858e-09 * Math.sin(6 * rLat));

        double easting = 500000 + k0 * nu * (p + (1 - t + c) * p * p * p / 6 + (5 - 18 * t + t * t + 72 * c - 58 * eccPrimeSquared) * p * p * p * p * p / 120);

        double northing = k0 * (M + nu * Math.tan(rLat) * (p * p / 2 + (5 - t + 9 * c + 4 * c * c) * p * p * p * p / 24 + (61 - 58 * t + t * t + 600 * c - 330 * eccPrimeSquared) * p * p * p * p * p * p / 720)) + falseNorth;
        int zoneI = 0;
        if ((84.0 >= lat && lat >= 72.0)) {
            zoneI = 88;
        } else if ((lat < 72.0 && lat >= 64.0)) {
            zoneI = 87;
        } else if ((lat < 64.0 && lat >= 56.0)) {
            zoneI = 86;
        } else if ((lat < 56.0 && lat >= 48.0)) {
            zoneI = 85;
        } else if ((lat < 48.0 && lat >= 40.0)) {
            zoneI = 84;
        } else if ((lat < 40.0 && lat >= 32.0)) {
            zoneI = 83;
        } else if ((lat < 32.0 && lat >= 24.0)) {
            zoneI = 82;
        } else if ((lat < 24.0 && lat >= 16.0)) {
            zoneI = 81;
        } else if ((lat < 16.0 && lat >= 8.0)) {
            zoneI = 80;
        } else if ((lat < 8.0 && lat >= 0.0)) {
            zoneI = 78;
        } else if ((lat < 0.0 && lat >= -8.0)) {
            zoneI = 77;
        } else if ((lat < -8.0 && lat >= -16.0)) {
            zoneI = 76;
        } else if ((lat < -16.0 && lat >= -24.0)) {
            zoneI = 75;
        } else if ((lat < -24.0 && lat >= -32.0)) {
            zoneI = 74;
        } else if ((lat < -32.0 && lat >= -40.0)) {
            zoneI = 72;
        } else if ((lat < -40.0 && lat >= -48.0)) {
            zoneI = 71;
        } else if ((lat < -48.0 && lat >= -56.0)) {
            zoneI = 70;
        } else if ((lat < -56.0 && lat >= -64.0)) {
            zoneI = 69;
        } else if ((lat < -64.0 && lat >= -72.0)) {
            zoneI = 68;
        } else if ((lat < -72.0 && lat >= -80.0)) {
            zoneI = 67;
        } else {
            zoneI = 63;
        }

        set(text, "%easting%", "Easting", 7, 0, easting);
        set(text, "%northing%", "Northing", 7, 0, northing);
        set(text, "%zone%", "Zone", "" + zone + ((char) zoneI));


        // Albers equal-area coordinates
        double radLat = lat * Math.PI / 180.0;                        // Latitude of point P
        double radLon = Math.abs(lng) * Math.PI / 180.0;              // Longitude of point P
        double radLatS1 = albersParallel1 * Math.PI / 180.0;  // Latitude of Standard Parallel 1
        double radLatS2 = albersParallel2 * Math.PI / 180.0;  // Latitude of Standard Parallel 2
        double radLatO = 0.0 * Math.PI / 180.0;        // Latitude of Origin
        double radLonO = albersMeridian * Math.PI / 180.0;  // Longitude of Central Meridian
        double radRE = 6.371002769999999;           // Radius of the Earth (thousands of km)

        double radN = (Math.sin(radLatS1) + Math.sin(radLatS2)) / 2.0;
        double radC = Math.cos(radLatS1) * Math.cos(radLatS1) + 2.0 * radN * Math.sin(radLatS1);
        double radO = Math.sqrt(radC - 2.0 * radN * Math.sin(radLatO)) * radRE / radN;
        double radP = Math.sqrt(radC - 2.0 * radN * Math.sin(radLat)) * radRE / radN;
        double radT = radN * (radLon - radLonO);

        double radX = radP * Math.sin(radT);
        double radY = radO - radP * Math.cos(radT);

        double gda94_albers_x = radX * 1000 * 1000;
        double gda94_albers_y = radY * 1000 * 1000;

        set(text, "%alb-x%", "AlbX", 7, 0, gda94_albers_x);
        set(text, "%alb-y%", "AlbY", 7, 0, gda94_albers_y);

        // NMEA
        if (nmea != null) {
            String[] parts = nmea.split(",");
            if (parts.length > 17) {
                Log.d("PDOP", parts[15]);
                Log.d("HDOP", parts[16]);
                Log.d("VDOP", parts[17]);
                String pdop = parts[15];
                String hdop = parts[16];
                String vdop = parts[17];
                set(text, "%pdop%", "PDOP", 0, 0, pdop);
                set(text, "%hdop%", "HDOP", 0, 0, hdop);
                set(text, "%vdop%", "VDOP", 0, 0, vdop);
            }
        }

        set(text, "%accuracy%", "Accuracy", 0, 0, location.getAccuracy());

        updateAccuracyTextView(location);

        if (location.hasAltitude()) {
            set(text, "%alt%", "Alt", 0, 1, location.getAltitude());
        }

        Bundle extras = location.getExtras();
        if (extras != null) {
            set(text, "%sats%", "Sats", 0, 0, extras.getInt("satellites", 0));
        }

        // Overwrites any existing track with this one entry.
        setValue(text.toString());
    }

    /**
     * Update the GPS Text Color.
     * Colours: Green if accuracy is within desiredAccuracy parameter
     * Otherwise color is red
     */
    private void UpdateGPSTextColor(double currentAccuracy, double desiredAccuracy)
    {
        if(accuracyTextVew == null)
        {
            return;
        }

        // -1 (no fix yet) fails the >= 0 test, so the label is red. Example with the default
        // threshold 132: accuracy 8.5 is green, and 150 is red.
        if(currentAccuracy >= 0 && currentAccuracy < desiredAccuracy)
        {
            accuracyTextVew.setTextColor(Color.parseColor(HEX_FOR_COLOR_GREEN));
        }
        else
        {
            accuracyTextVew.setTextColor(Color.parseColor(HEX_FOR_COLOR_RED));
        }
    }

    /**
     * Rebuilds the accuracy label only when the horizontal accuracy differs from the last value
     * shown. Equal readings from later fixes therefore keep the older time in the label.
     */
    private void updateAccuracyTextView(Location location)
    {
        // Return if location isn't valid.
        if(location == null)
        {
            return;
        }

        // Return if the accuracy hasn't changed
        if(lastHorizontalAccuracy == location.getAccuracy())
        {
            return;
        }

        // HH is a 24-hour field but "a" still adds the AM/PM marker; the fix time comes from
        // location.getTime() in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss a");
        String currentTime = sdf.format(new Date(location.getTime()));

        // The cached values are updated even without a view, so createView can restore them later.
        lastHorizontalAccuracy = location.getAccuracy();
        lastAccuracyAsString = "Current accuracy = " + String.valueOf(location.getAccuracy()) + "m - at " + currentTime;

        if(accuracyTextVew != null)
        {
            accuracyTextVew.setText(lastAccuracyAsString);
        }

        UpdateGPSTextColor(lastHorizontalAccuracy, desiredAccuracy);
    }

    /**
     * Called from the listener's NMEA callback; only the latest sentence is kept.
     */
    private void setNmea(String nmea) {
        this.nmea = nmea;
    }

    /**
     * Text overload: l and f are ignored and the value is inserted as given.
     */
    private void set(StringBuilder s, String key, String name, int l, int f, String value) {
        set(s, key, name, value);
    }

    /**
     * Numeric overload with l = minimum integer digits (used only when f is 0) and f = exact
     * fraction digits. Example: easting 345678.9 with l 7, f 0 gives "0345679"; latS 24.4848 with
     * f 2 gives "24.48"; lat with f 6 ignores its l of 9.
     */
    private void set(StringBuilder s, String key, String name, int l, int f, double value) {
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(f != 0 ? 1 : l);
        numberFormat.setMinimumFractionDigits(f);
        numberFormat.setMaximumFractionDigits(f);
        set(s, key, name, numberFormat.format(value));
    }

    /**
     * Replaces every occurrence of key in the builder. With expand on, it also writes the same
     * text to a project point named "<this name>.<name>", for example "<name>.Lat", if one exists.
     */
    private void set(StringBuilder builder, String key, String name, String value) {
        if (key != null) {
            int pos = 0;
            int index;
            // The search resumes after the inserted text, so a value that itself contains the key
            // cannot cause an endless loop.
            while ((index = builder.indexOf(key, pos)) >= 0) {
                builder.replace(index, index + key.length(), value);
                pos = index + value.length();
            }
        }

        if (expand && name != null) {
            Point point = project.findPoint(this.name + "." + name);
            if (point != null) {
                point.setValue(Value.String(value));
            }
        }
    }

    /**
     * Shows how many entries the current value splits into; an empty value shows 0.
     */
    private void updateCountLabel()
    {
        if(countLabel != null)
        {
            String format = Language.getWithFormat("GPSTrackerPoint.CountLabel", Integer.toString(getValueAsArrayOfCoordinates().size()));
            countLabel.setText(format);
        }
    }

    /**
     * Returns a new, editable list of entries, or an empty list for a null or empty value.
     * String.split drops trailing empty strings, so a trailing delimiter adds no blank entry.
     */
    public ArrayList<String> getValueAsArrayOfCoordinates()
    {
        ArrayList<String> currentValue;
        if(value != null && value.isEmpty() == false)
        {
            String[] coordinatesAsAnArray = value.getString().split(delimiter);
            currentValue = new ArrayList<String>(Arrays.asList(coordinatesAsAnArray));
        }
        else
        {
            currentValue = new ArrayList<>();
        }

        return currentValue;
    }

    /**
     * Shows only the newest entry, the last element after the split. It then reloads the
     * fullscreen map and the count on every call, even when no view exists.
     */
    private void refreshTextField()
    {
        if (value != null && value.isEmpty() == false) {
            ArrayList<String> currentValue = getValueAsArrayOfCoordinates();

            // Get the latest coordinate and show it.
            String latest = currentValue.get(currentValue.size() - 1);

            if(control != null)
            {
                control.setText(latest);
            }
        }
        else
        {
            if(control != null)
            {
                control.setText("");
            }

        }
        MapManager.getInstance().reloadFullscreenMapForGPSTrackerPoint(this, project.session.guid.toString());
        updateCountLabel();
    }
    /**
     * In automatic trigger mode, tracking begins when the point starts, unless the project is
     * read-only.
     */
    public void start() {
        super.start();

        // For Manual mode, a user will tap on a button to begin tracking.
        if(triggerMode == k_TRIGGER_MODE_AUTOMATIC && project.readOnly == false)
        {
            startGPSTracking();
        }
    }

    /**
     * Tracking is stopped before the superclass finishes, so no timer tick or listener callback
     * writes to a finished point.
     */
    public void finish() {
        stopGPSTracking();

        super.finish();
    }
    /**
     * Rebuilds map coordinates from the stored entries, using the format to find where %lat% and
     * %long% sit. The literal text between them is the separator. Example: format "%lat%,%long%"
     * gives separator ",", and the entry "-33.856800,151.215300" becomes one LatLng. Formats
     * without both keys return an empty polyline; this includes the default, which uses %lat-d%
     * and similar keys.
     */
    public PolylineOptions getPolylineOptionsFromCoordinates()
    {

        String latKey = "%lat%";
        // latEnd and longEnd point at each key's closing '%' (inclusive end index).
        int latPosition = this.format.indexOf(latKey);
        int latEnd = (latPosition + latKey.length()) - 1;

        String longKey = "%long%";
        int longPosition = this.format.indexOf(longKey);
        int longEnd = (longPosition + longKey.length()) - 1;

        if(latPosition < 0 || longPosition < 0)
        {
            return new PolylineOptions();
        }

        boolean latComesFirst = latPosition < longPosition;

        String delimiter;
        int secondPosition;
        if(latComesFirst == true)
        {
            secondPosition = longPosition;
            // This local delimiter is the separator between the two coordinates inside one entry,
            // not the field that separates entries.
            delimiter = this.format.substring(latPosition + latKey.length(), longPosition);
        }
        else
        {
            secondPosition = latPosition;
            delimiter = this.format.substring(longPosition + longKey.length(), latPosition);
        }

        Log.d("mds", String.format("Extracted delimiter from gps point: %s", delimiter));

        // Only the first date-time placeholder found in the format is considered.
        String datePositionValue = null;
        int datePosition = 0;
        int dateEnd = 0;

        // Check whether or not this format also includes a date (which may be needed to remove).
        for(String currentDateTimePlaceholder: getListOfDateTimePlaceholders())
        {
            boolean containsCurrentValue = this.format.contains(currentDateTimePlaceholder);
            if(containsCurrentValue == true)
            {
                datePositionValue = currentDateTimePlaceholder;
                datePosition = this.format.indexOf(currentDateTimePlaceholder);
                dateEnd = (datePosition + datePositionValue.length()) - 1;
                break;
            }
        }

        String dateDelimiter = null;
        boolean shouldSplitDateDelimiterUsingRightSide = true;
        if(datePositionValue != null)
        {
            // If the date comes after the second coordinate, the text between them is split on and
            // the left part is kept. If the date comes first, the text between the date and the
            // first coordinate is used and the right part is kept.
            if(secondPosition < datePosition)
            {
                // The date comes after the coordinates
                shouldSplitDateDelimiterUsingRightSide = false;
                int secondEnd = latComesFirst ? longEnd : latEnd;
                dateDelimiter = this.format.substring(secondEnd + 1, datePosition);
            }
            else
            {
                // The date comes before the coordinates
                shouldSplitDateDelimiterUsingRightSide = true;
                int firstPosition = latComesFirst ? latPosition : longPosition;
                dateDelimiter = this.format.substring(dateEnd + 1, firstPosition);
            }
        }

        ArrayList<String> coordinates = getValueAsArrayOfCoordinates();

        ArrayList<LatLng> listOfLatLongs = new ArrayList<>();
        for(int i = 0; i < coordinates.size(); i++)
        {
            String currentCoordinate = coordinates.get(i);

            // An empty separator text means no date trimming happens, and the entry is split as it
            // is.
            if(dateDelimiter != null && dateDelimiter.length() > 0) {
                String[] arrayAfterSplit = currentCoordinate.split(dateDelimiter);
                if(shouldSplitDateDelimiterUsingRightSide == true)
                {
                   currentCoordinate = arrayAfterSplit[1];
                }
                else
                {
                    currentCoordinate = arrayAfterSplit[0];
                }
            }

            // String.split reads the separator as a regular expression. The coordinate order found
            // in the format then decides which piece is the latitude.
            String[] latAndLongAsArray = currentCoordinate.split(delimiter);

            String latAsString = null;
            String longAsString = null;

            if(latComesFirst == true)
            {
                latAsString = latAndLongAsArray[0];
                longAsString = latAndLongAsArray[1];
            }
            else
            {
                latAsString = latAndLongAsArray[1];
                longAsString = latAndLongAsArray[0];
            }

            // Pieces that are empty are skipped; non-empty pieces must parse as doubles.
            if(latAsString != null && latAsString.length() > 0 && longAsString != null && longAsString.length() > 0)
            {
                LatLng currentLatLong = new LatLng(Double.valueOf(latAsString), Double.valueOf(longAsString));
                listOfLatLongs.add(currentLatLong);
            }
        }

        PolylineOptions options = new PolylineOptions().addAll(listOfLatLongs);
        return options;
    }
    /**
     * Receives fixes and NMEA sentences while registered with LocationHelper. It keeps its own
     * last fix and its time, and in distance mode that fix is the reference point for measuring
     * movement.
     */
    private class BackgroundLocationListener implements LocationListener, GpsStatus.NmeaListener {
        private Location location  = null;
        /**
         * shouldSaveLocationToPoint requests a one-shot save into the point through setLocation.
         * lastTimeOfGpsPoint is the System.nanoTime() of the last stored fix and is used for the
         * staleness check.
         */
        private Boolean shouldSaveLocationToPoint = false;
        private long lastTimeOfGpsPoint = 0;
        /**
         * Sets the save request. A stored fix 2 or more whole seconds old is dropped first; the
         * conversion truncates, so 1.9 s counts as 1 and the fix is kept. With a fresh fix, it
         * saves now; otherwise onLocationChanged saves the next fix and clears the request.
         */
        public void setShouldSaveLocationToPoint(Boolean shouldSaveLocationToPoint) {
            this.shouldSaveLocationToPoint = shouldSaveLocationToPoint;

            long timeDifferenceInNano = System.nanoTime() - lastTimeOfGpsPoint;
            long seconds = TimeUnit.SECONDS.convert(timeDifferenceInNano, TimeUnit.NANOSECONDS);
            if (seconds >= 2) {
                location = null;
            }

            if(location != null && this.shouldSaveLocationToPoint)
            {
                save();
            }
        }
        /**
         * Reads LocationHelper's latest fix, not this listener's own location field.
         */
        public Location getMostRecentLocation()
        {
            return LocationHelper.instance().getMostRecentLocation();
        }

        public Boolean getShouldSaveLocationToPoint()
        {
            return this.shouldSaveLocationToPoint;
        }


        /**
         * Adding and removing with LocationHelper controls whether the callbacks below are invoked
         * at all.
         */
        public void start() {
            LocationHelper.instance().addListener(this);
        }
        public void stop() {
            LocationHelper.instance().removeListener(this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }

        /**
         * Handles each new fix. In distance mode, a fix closer than captureInterval metres to the
         * stored reference is ignored completely. A farther one is appended and becomes the new
         * reference. Example: interval 5, movement 4.9 m truncates to 4 and is ignored; 5.2 m is
         * appended.
         */
        public void onLocationChanged(Location location) {

            // The first fix, with no reference yet, is never appended here. It only becomes the
            // reference, although startCapturingLocationUsingDistance may already have appended
            // the helper's fix.
            if(captureMode == k_CAPTURE_MODE_DISTANCE && location != null && this.location != null) {
                float distanceBetweenLastLocationAndNewLocation = location.distanceTo(this.location);
                Log.d("mds", String.format("Distance between %s and %s", this.location.toString(), location.toString()));

                int distanceInMeters = (int)distanceBetweenLastLocationAndNewLocation;
                if(distanceInMeters >= captureInterval) {
                    Log.d("mds", String.format("Distance interval of %d exceeded. Distance was: %f", captureInterval, distanceBetweenLastLocationAndNewLocation));
                    saveLocationToPoint(location);
                }
                else {
                    return;
                }
            }

            // Stores the fix and its arrival time; the staleness check in
            // setShouldSaveLocationToPoint relies on this timestamp.
            this.location = location;
            this.lastTimeOfGpsPoint = System.nanoTime();

            Debug.log("onLocation Changed: " + location.toString());

            handleLocation(location, true);

            // A pending one-shot save consumes this fix and clears the request. Otherwise only the
            // accuracy label is refreshed; the save path refreshes it inside setLocation.
            if (this.location != null && this.shouldSaveLocationToPoint) {
                this.save();
                this.shouldSaveLocationToPoint = false;
            }
            else
            {
                updateAccuracyTextView(location);
            }

        }

        /**
         * Optionally stores the fix and logs the satellite count from the fix extras when present.
         */
        private void handleLocation(Location location, boolean store) {
            if (store) {
                this.location = location;
            }

            Bundle extras = location.getExtras();
            if (extras != null && extras.containsKey("satellites")) {
                Debug.log(String.format("GPS point locked %d satellites", extras.getInt("satellites", 0)));


            }
        }

        /**
         * Writes the stored fix as the point's whole value through setLocation; nothing happens
         * without a fix.
         */
        private void save() {
            if (this.location != null) {
                setLocation(this.location);
            }
        }

        /**
         * Keeps only the latest sentence on the outer point for the next formatting pass.
         */
        public void onNmeaReceived(long timestamp, String nmea) {
            setNmea(nmea);
        }

        /**
         * Seeds the reference fix from outside the callback stream. It is ignored without a
         * session, in read-only projects, or while captures are off, and a null location leaves
         * the stored fix unchanged.
         */
        public void gpsUpdateLocation(Location location) {
            if(project.session == null)
            {
                return;
            }

            if (location != null) {

                if (project.readOnly || !acceptingUpdates) {
                    return;
                }


                this.location = location;

            }
        }

    }
}
