/*
 * Wraps the system NotificationManager in a lazily created singleton that posts project, session
 * and background-location notifications. On Android O and later the constructor registers five
 * channels once: sounded and silent variants for projects and sessions, plus a low-importance
 * channel for background location. The public display methods pick a channel and delegate to two
 * private senders, which clear earlier notifications, build with NotificationCompat and post.
 * Every post uses the same notification ID, so each new notification replaces the previous one.
 * The notification field is shared state that records the last posted notification, so the clear
 * step cancels only after this instance has posted something.
 */
package com.garlaria.client.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garlaria.client.R;
import com.quanolix.android.Application;
import com.quanolix.android.Language;

public class NotificationService {
    /**
     * Shared by all three notification kinds, so a project or session notification replaces the
     * background-location one, and cancelling by this ID removes whichever is showing.
     */
    private static final int NotificationId = 1;
    private static final String k_PROJECT_CHANNEL_ID = "projects";
    private static final String k_VIBRATE_PROJECT_CHANNEL_ID = "vibrate_projects";
    private static final String k_SESSION_CHANNEL_ID = "sessions";
    private static final String k_VIBRATE_SESSION_CHANNEL_ID = "vibrate_sessions";
    private static final String k_BACKGROUND_LOCATION_CHANNEL_ID = "background_location";
    /**
     * Names and descriptions are looked up once, when the class loads, so channels carry the
     * language active at that moment.
     */
    private static final String k_PROJECT_CHANNEL_NAME = Language.get("Notification.ProjectChannelName");
    private static final String k_PROJECT_CHANNEL_DESCRIPTION = Language.get("Notification.ProjectChannelDescription");
    private static final String k_VIBRATE_PROJECT_CHANNEL_NAME = Language.get("Notification.VibrateProjectChannelName");
    private static final String k_VIBRATE_PROJECT_CHANNEL_DESCRIPTION = Language.get("Notification.VibrateProjectChannelDescription");
    private static final String k_SESSION_CHANNEL_NAME = Language.get("Notification.SessionChannelName");
    private static final String k_SESSION_CHANNEL_DESCRIPTION = Language.get("Notification.SessionChannelDescription");
    private static final String k_VIBRATE_SESSION_CHANNEL_NAME = Language.get("Notification.VibrateSessionChannelName");
    private static final String k_VIBRATE_SESSION_CHANNEL_DESCRIPTION = Language.get("Notification.VibrateSessionChannelDescription");
    private static final String k_BACKGROUND_LOCATION_CHANNEL_NAME = Language.get("BackgroundLocationService.NotificationTitle");
    /**
     * Builds an android.resource URI from the package name and the raw resource ID;
     * Application.instance() must already exist when this class loads.
     */
    private static final Uri k_SOUND_PROJECT_UPDATED =
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + Application.instance().getPackageName() + "/" + R.raw.create_job_sound);
    private static final Uri k_SOUND_SESSION_ARRIVED =
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + Application.instance().getPackageName() + "/" + R.raw.arrived_work_sound);
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NotificationService INSTANCE = null;
    private NotificationManager manager;
    /**
     * Non-null once this instance has posted something and not yet cleared it.
     */
    private Notification notification = null;
    private Context context;

    private NotificationService(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating a channel whose ID already exists updates only
        // its name and description, so changed sound or importance settings do not reach devices
        // that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Shared by both sounded channels.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            NotificationChannel projectChannel = new NotificationChannel(
                    k_PROJECT_CHANNEL_ID,
                    k_PROJECT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            projectChannel.setSound(k_SOUND_PROJECT_UPDATED, audioAttributes);
            projectChannel.setDescription(k_PROJECT_CHANNEL_DESCRIPTION);

            NotificationChannel sessionChannel = new NotificationChannel(
                    k_SESSION_CHANNEL_ID,
                    k_SESSION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            sessionChannel.setSound(k_SOUND_SESSION_ARRIVED, audioAttributes);
            sessionChannel.setDescription(k_SESSION_CHANNEL_DESCRIPTION);

            // Low importance and no description.
            NotificationChannel backgroundLocationChannel = new NotificationChannel(
                    k_BACKGROUND_LOCATION_CHANNEL_ID,
                    k_BACKGROUND_LOCATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);

            // setSound(null, null) makes both vibrate channels silent.
            NotificationChannel vibrateProjectChannel = new NotificationChannel(
                    k_VIBRATE_PROJECT_CHANNEL_ID,
                    k_VIBRATE_PROJECT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            vibrateProjectChannel.setDescription(k_VIBRATE_PROJECT_CHANNEL_DESCRIPTION);
            vibrateProjectChannel.setSound(null, null);

            NotificationChannel vibrateSessionChannel = new NotificationChannel(
                    k_VIBRATE_SESSION_CHANNEL_ID,
                    k_VIBRATE_SESSION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            vibrateSessionChannel.setDescription(k_VIBRATE_SESSION_CHANNEL_DESCRIPTION);
            vibrateSessionChannel.setSound(null, null);

            manager.createNotificationChannel(projectChannel);
            manager.createNotificationChannel(vibrateProjectChannel);
            manager.createNotificationChannel(sessionChannel);
            manager.createNotificationChannel(vibrateSessionChannel);
            manager.createNotificationChannel(backgroundLocationChannel);
        } else {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Only the first caller's context is used to obtain the manager; later calls just replace the
     * context that the builders use.
     */
    public static NotificationService getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new NotificationService(context);
        INSTANCE.setContext(context);
        return INSTANCE;
    }

    private void setContext(Context context) {
        this.context = context;
    }



    public void displayProjectNotification(String title, String message, PendingIntent intent, Boolean withSound) {
       // withSound must be non-null because it is unboxed; true posts to "projects" with the
       // custom sound, false posts to "vibrate_projects".
       sendNotification(title, message, intent, withSound, (withSound ? k_PROJECT_CHANNEL_ID : k_VIBRATE_PROJECT_CHANNEL_ID), k_SOUND_PROJECT_UPDATED);
    }

    public void displaySessionNotification(String title, String message, PendingIntent intent, Boolean withSound) {
        sendNotification(title, message, intent, withSound, (withSound ? k_SESSION_CHANNEL_ID : k_VIBRATE_SESSION_CHANNEL_ID), k_SOUND_SESSION_ARRIVED);
    }

    public void displayBackgroundLocationNotification(String title, String message, PendingIntent intent){
        sendOngoingNotification(title, message, intent, k_BACKGROUND_LOCATION_CHANNEL_ID);
    }

    public void clearBackgroundLocationNotification(){
        // This does not reset the notification field, so the next send still runs cancelAll.
        manager.cancel(NotificationId);
    }

    private void clearNotifications() {
        if (notification != null) {
            // cancelAll removes every notification from this app, not only this ID.
            manager.cancelAll();
            notification = null;
        }
    }
    private void sendNotification(String title, String message, PendingIntent intent, Boolean sound, String channelId, Uri soundUri) {

        clearNotifications();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.project_alert)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        // On O and later the channel's sound takes precedence over this per-notification sound;
        // the builder sound matters on older versions.
        if (sound) {
            notificationBuilder.setSound(soundUri);
        } else {
            notificationBuilder.setSound(null);
        }

        // Stored so that the next send clears it first.
        notification = notificationBuilder.build();
        manager.notify(NotificationId, notification);
    }

    private void sendOngoingNotification(String title, String message, PendingIntent intent, String channelId) {

        clearNotifications();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.project_alert)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW);

        notification = notificationBuilder.build();
        // Assignment replaces the flags the builder set, including auto-cancel, leaving only
        // ongoing and no-clear, so the user cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Resets the defaults to vibration only, dropping the lights the builder requested.
        notification.defaults = 0;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        manager.notify(NotificationId, notification);

    }
}
