/*
 * Base activity that colours the action bar and title according to
 * Environment.shouldUseDeveloperPath, registers itself as the application's current activity when
 * resumed, and sends analytics hits. Subclasses call setupTracking with a screen name; until then
 * onResume and both trackEvent overloads only log a warning. Each screen view or event is preceded
 * by four separate hits carrying the unit id, a timestamp string, the machine hash and the
 * timestamp as a numeric metric. onPause and onDestroy clear the current-activity reference only
 * while it still points at this instance.
 */
package com.quanolix.android;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.garronor.iomobile.mda.R;

public class TrackedActivity extends AppCompatActivity
{
    private String analyticsActivityName;
    private Tracker tracker;
    /**
     * Set in onCreate and read by onResume and clearReferences, which therefore rely on onCreate
     * having run.
     */
    protected Application _application;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Application application = (Application)getApplication();
        tracker = application.getDefaultTracker();
        _application = application;

        ActionBar actionBar = getSupportActionBar();
        // Both the support action bar and its title are dereferenced directly, so the theme must
        // provide them.
        String t = actionBar.getTitle().toString();
        if(Environment.shouldUseDeveloperPath())
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            // The title text goes into the HTML as is, so any markup characters in it are parsed
            // by Html.fromHtml.
            Spanned text = Html.fromHtml("<font color='#FFFFFF'>" + t + "</font>");
            actionBar.setTitle(text);
        }
        else
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey)));
            Spanned text = Html.fromHtml("<font color='#000000'>" + t + "</font>");
            actionBar.setTitle(text);
        }
    }

    /**
     * Applies the same colour rule as onCreate to titles set later, and sets only the action bar
     * title.
     */
    public void setTitle (CharSequence title)
    {
        ActionBar actionBar = getSupportActionBar();
        Spanned text = Environment.shouldUseDeveloperPath() ? Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>") : Html.fromHtml("<font color='#000000'>" + title + "</font>");
        actionBar.setTitle(text);
    }

    /**
     * Must be called before onResume for the screen to be tracked.
     */
    public void setupTracking(String activityName)
    {
        analyticsActivityName = activityName;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on each resume; clearReferences undoes this on pause and destroy.
        _application.setCurrentActivity(this);
        if (analyticsActivityName == null)
        {
            Debug.log("WARNING: TrackedActivity is missing analyticsActivityName! This should be specified in the activity.");
        }
        else
        {
            Debug.log("ANALYTICS: Activity Resumed: " + analyticsActivityName);

            //Set custom dimensions & metrics
            setCustomDimensionsAndMetricsForScreen();

            //Track the screen.
            tracker.setScreenName(analyticsActivityName);
            // The screen name set just before stays on the tracker, so later hits from it carry
            // that name too.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onPause()
    {
        // Clears the application's current-activity reference so it does not point at a paused
        // activity.
        this.clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        this.clearReferences();
        super.onDestroy();
    }

    public void trackEvent(String eventCategory, String eventAction)
    {
        if (analyticsActivityName == null)
        {
            Debug.log("WARNING: TrackedActivity is missing analyticsActivityName! This should be specified in the activity.");
        }
        else
        {
            Debug.log("ANALYTICS: Event Category: " + eventCategory + ", Action: " + eventAction);

            //Set custom dimensions & metrics
            setCustomDimensionsAndMetricsForEvent();

            //Track the event.
            tracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).build());
        }
    }

    /**
     * Unlike the two-argument overload, this also adds a label and sets the tracker's screen name
     * to screenName, which persists for later hits.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventLabelName, String screenName)
    {
        if (analyticsActivityName == null)
        {
            Debug.log("WARNING: TrackedActivity is missing analyticsActivityName! This should be specified in the activity.");
        }
        else
        {
            Debug.log("ANALYTICS: Event Category: " + eventCategory + ", Action: " + eventAction);

            //Set custom dimensions & metrics
            setCustomDimensionsAndMetricsForEvent();

            //Track the screen.
            tracker.setScreenName(screenName);

            //Track the event.
            tracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).setLabel(eventLabelName).build());
        }
    }

    /**
     * Sends four separate screen-view hits, one each for custom dimensions 1, 4 and 5 and custom
     * metric 2, before the caller's own screen-view hit; a missing unit_id preference is sent as
     * an empty string.
     */
    private void setCustomDimensionsAndMetricsForScreen()
    {
        String unitName = Application.instance().getSharedPreferences().getString("unit_id", "");
        String timestampWithDate = getTimestamp();
        String hashedMacAddress = Application.instance().getMachineHash();

        Map<String, String> custom1 = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, unitName)
                .build();
        tracker.send(custom1);

        Map<String, String> custom3 = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(4, timestampWithDate)
                .build();
        tracker.send(custom3);

        Map<String, String> custom2 = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(5, hashedMacAddress)
                .build();
        tracker.send(custom2);

        // Parsing works because the format yields only digits, but a float keeps about seven
        // significant digits, so the 14-digit value is stored rounded.
        float timestamp = Float.parseFloat(timestampWithDate);
        Map<String, String> custom4 = new HitBuilders.ScreenViewBuilder()
                .setCustomMetric(2, timestamp)
                .build();
        tracker.send(custom4);
    }

    /**
     * Same four hits as the screen variant, built with EventBuilder and sent before the tracked
     * event.
     */
    private void setCustomDimensionsAndMetricsForEvent()
    {
        String unitName = Application.instance().getSharedPreferences().getString("unit_id", "");
        String timestampWithDate = getTimestamp();
        String hashedMacAddress = Application.instance().getMachineHash();

        Map<String, String> custom0 = new HitBuilders.EventBuilder()
                .setCustomDimension(1, unitName)
                .build();
        tracker.send(custom0);

        Map<String, String> custom1 = new HitBuilders.EventBuilder()
                .setCustomDimension(4, timestampWithDate)
                .build();
        tracker.send(custom1);

        Map<String, String> custom2 = new HitBuilders.EventBuilder()
                .setCustomDimension(5, hashedMacAddress)
                .build();
        tracker.send(custom2);

        float timestamp = Float.parseFloat(timestampWithDate);
        Map<String, String> custom3 = new HitBuilders.EventBuilder()
                .setCustomMetric(2, timestamp)
                .build();
        tracker.send(custom3);
    }

    /**
     * Formats the current time in the device's default time zone as 14 digits with the most
     * significant field first, so the values sort numerically.
     */
    private String getTimestamp()
    {
        long time = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestampWithDate = sdf.format(time);
        return timestampWithDate;
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Forwards every key, touch or trackball interaction in this activity to the application.
        Application.instance().userInteractionEvent();
    }

    private void clearReferences()
    {
        Application currApp = _application;
        // Clears only when this instance is still current, so a later onDestroy here does not
        // unset a newer activity that registered itself in the meantime.
        if (this.equals(currApp.getCurrentActivity()))
            currApp.setCurrentActivity(null);
    }
}
