/*
 * Holds the preference key and the delays used when notifying about application updates, along
 * with the static update-check methods.
 */
package com.garlaria.client;

public class BaseVersioning {

  public static String KEY_LAST_DISPLAYED_UPDATE_ALERT = "last_displayed_update_alert";
  /**
   * 86400 seconds is one day and 300 seconds is five minutes.
   */
  public static int SECONDS_BEFORE_NOTIFYING_OF_UPDATE_AVAILABLE = 86400;
  public static int SECONDS_BEFORE_NOTIFYING_OF_UPDATE_REQUIRED = 300;

  public static void checkForUpdates() {
  }

  private static void clearStoredVersionInformation() {
  }

  private static void processUpdateNotifications() {
  }

  private static boolean hasBeenNotifiedSince(int timeThreshold) {
    return false;
  }

  private static void updateLastDisplayedDate() {
  }

  private static boolean isUpdateAvailable() {
    return false;
  }

  private static void notifyUserOfAvailableUpdate() {
  }

  private static void notifyUserOfExpiredVersion() {
  }

  private static void sendLocalNotification(String title, String message) {
  }

}
