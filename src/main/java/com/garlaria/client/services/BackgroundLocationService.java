/*
 * Runs an unbound Android service whose start commands toggle a persistent notification that
 * reports how many points are active. The start action reads the count from the intent extras and
 * posts an ongoing notification through the shared NotificationService. The stop action clears
 * that notification, leaves the foreground state and stops the service.
 */
package com.garlaria.client.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.garlaria.client.R;
import com.garlaria.client.ResumeFromNotificationActivity;
import com.quanolix.android.Language;

public class BackgroundLocationService extends Service {


    private static final String LOG_TAG = "ForegroundService";
    /**
     * Set on the intent that the notification opens; the start and stop action strings are the
     * values onStartCommand compares against.
     */
    public static String MAIN_ACTION = "com.garlaria.client.services.backgroundlocationservice.main";
    public static String STARTFOREGROUND_ACTION = "com.garlaria.client.services.backgroundlocationservice.startforeground";
    public static String STOPFOREGROUND_ACTION = "com.garlaria.client.services.backgroundlocationservice.stopforeground";

    public static int FOREGROUND_SERVICE = 101;

    @Override
    public void onCreate() {
            super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers must supply an intent with a non-null action; any action other than the two
        // known ones falls through and changes nothing.
        if (intent.getAction().equals(STARTFOREGROUND_ACTION)) {
            // Bundle.getInt returns 0 when the key is absent, so a missing count is shown as zero
            // points.
            int numberOfActivePoints = intent.getExtras().getInt("numberOfActivePoints");
            showNotificationForActivePoints(numberOfActivePoints);

        } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
            hideNotification();
        }

        // The system will not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
            Log.i(LOG_TAG, "In onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }

    private void showNotificationForActivePoints(int numberOfActivePoints) {

        Log.i(LOG_TAG, "Received Start Foreground Intent ");
        Intent notificationIntent = new Intent(this, ResumeFromNotificationActivity.class);
        notificationIntent.setAction(MAIN_ACTION);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused with its extras replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        BitmapFactory.decodeResource(getResources(),
                R.drawable.icon);

        String title = Language.get("BackgroundLocationService.NotificationTitle");

        // The plural text gets the count as a string, e.g. 3 becomes "3"; a count of exactly 1
        // swaps in the singular text with no number, while 0 keeps the plural text.
        String message = Language.getWithFormat("BackgroundLocationService.NotificationMessage", Integer.toString(numberOfActivePoints));

        // If it's only one point use the singular translation
       if(numberOfActivePoints == 1) {
           message = Language.get("BackgroundLocationService.NotificationMessageSingular");
       }

        NotificationService.getInstance(this).displayBackgroundLocationNotification(title, message, pendingIntent);
    }

    private void clearOnGoingNotifications(){
        NotificationService.getInstance(this).clearBackgroundLocationNotification();
    }

    private void hideNotification(){
        Log.i(LOG_TAG, "Received Stop Foreground Intent");
        clearOnGoingNotifications();
        // The notification is cancelled by ID first, then any foreground notification is removed,
        // then stopSelf ends the service and triggers onDestroy.
        stopForeground(true);
        stopSelf();
    }

}
