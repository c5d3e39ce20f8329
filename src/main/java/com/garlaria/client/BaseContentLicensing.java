/*
 * Shared licensing helpers made of string constants that name licensed content, license JSON keys
 * and SharedPreferences keys, plus static methods that read and write flags in the application's
 * shared preferences. The server-interaction flag is a presence marker:
 * saveFlagForServerInteraction stores the string "true", clearFlagForServerInteraction removes it,
 * and hasInteractedWithServer only tests whether some string is stored.
 * isConnectedToLicensedDomain checks the configured hostname against the branding's licensed
 * domains. The base license checks throw nothing and report that no license is required.
 */
package com.garlaria.client;

import android.content.SharedPreferences;

import com.quanolix.android.Application;
import com.quanolix.android.Branding;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.project.BaseProject;
import com.quanolix.android.project.Project;

import java.net.URL;
import java.util.Date;

public class BaseContentLicensing {

  // -----------------------------------------------------------------------------------------------------------------
  //region Public content identifiers

  public static String CONTENT_IDENTIFIER_SESSIONS_CALENDAR = "view_sessions_as_calendar";
  public static String CONTENT_NAME_SESSIONS_CALENDAR = "View Sessions as Calendar";

  public static String CONTENT_IDENTIFIER_SESSIONS_MAP = "view_sessions_as_map";
  public static String CONTENT_NAME_SESSIONS_MAP = "View Sessions as Map";

  /**
   * Name and reason text describing a custom point that the license does not cover.
   */
  public static String UNLICENSED_CUSTOM_POINT_EXCEPTION_NAME = "Unlicensed Custom Point";
  public static String UNLICENSED_CUSTOM_POINT_EXCEPTION_REASON = "Attempted to load a custom point that is not covered by license.";

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Public Constants



  public static String MDA_LICENSE_PERMIT_ALL = "all";

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Keys

  protected static String LICENSE_JSON_KEY_EXPIRY_DATE = "expiry_date";
  protected static String LICENSE_JSON_KEY_CUSTOM_CONTENT = "custom_content";
  protected static String LICENSE_JSON_KEY_CUSTOM_POINTS = "custom_points";

  /**
   * These are keys into the application's SharedPreferences; of them, this class itself writes
   * only the server-interaction flag and also reads the bypass flag as a boolean.
   */
  public static String PREFERENCES_KEY_HAS_INTERACTED_WITH_SERVER = "has_server_interaction";
  public static String PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING = "allowed_to_bypass_licensing";
  public static String PREFERENCES_KEY_SERVER_PASSWORD = "server_password";
  public static String PREFERENCES_KEY_MDA_LICENSE = "MDA_License";
  public static String PREFERENCES_KEY_MDA_IV = "MDA_License_IV";
  public static String PREFERENCES_KEY_MDA_REQUEST_DATE = "MDA_License_Request_Date";
  public static String PREFERENCES_KEY_MDA_REQUEST_TIMESTAMP = "MDA_License_Request_Timestamp";
  public static String PREFERENCES_KEY_MDA_ENCRYPTION_TIMESTAMP = "MDA_License_Encryption_Timestamp";
  public static String PREFERENCES_KEY_MDA_REQUEST_TIMEOUT = "MDA_License_Request_Timeout";

  //endregion

  // -----------------------------------------------------------------------------------------------------------------
  //region Utility functions

  public static String startLicenseRequest() { return null; }
  public static void processLicenseResponse(MFCInputStream stream) throws Exception { }

  /**
   * Both dates default to the moment of the call.
   */
  public static Date getRequestDateFromStorage() { return new Date(); }
  public static Date getExpiryDateFromStorage() { return new Date(); }

  public static void saveFlagForServerInteraction() {
    SharedPreferences preferences = Application.instance().getSharedPreferences();

    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PREFERENCES_KEY_HAS_INTERACTED_WITH_SERVER, "true");
    // commit() writes synchronously, so the flag is saved by the time this returns.
    editor.commit();
  }

  public static void clearFlagForServerInteraction() {
    SharedPreferences preferences = Application.instance().getSharedPreferences();

    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(PREFERENCES_KEY_HAS_INTERACTED_WITH_SERVER);
    editor.commit();
  }

  public static boolean hasInteractedWithServer() {
    SharedPreferences preferences = Application.instance().getSharedPreferences();

    // Any stored string counts as an interaction, even one other than "true"; a missing key means
    // none.
    return (preferences.getString(PREFERENCES_KEY_HAS_INTERACTED_WITH_SERVER, null) != null);
  }

  public static boolean isConnectedToLicensedDomain() {
    SharedPreferences preferences = Application.instance().getSharedPreferences();
    String hostname = preferences.getString("hostname", "");

    if (!hostname.contains("http"))
      hostname = "https://" + hostname;

    URL url;

    // A malformed address counts as not on a licensed domain.
    try {
      url = new URL(hostname);
    } catch (Exception e) {
      return false;
    }

    String hostName = url.getHost();

    for (String host : Branding.getLicensedDomains()) {
      // This is a case-insensitive suffix match; for example, host Api.Example.com matches a
      // licensed domain example.com.
      if (hostName.toLowerCase().endsWith(host.toLowerCase()))
        return true;
    }

    return false;
  }

  public static boolean isAllowedToBypassLicensing() {
    // A missing preference means bypass is not allowed.
    return Application.instance().getSharedPreferences().getBoolean(PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING, false);
  }

  /**
   * The ensure methods throw nothing, and the queries report that no license is required and that
   * no project was validated before a license.
   */
  public static void ensureIsLicensedForContent(String contentIdentifier, String contentName) throws Exception {}
  public static void ensureLicensedCustomPoint(BaseProject project, String guid, String name) throws Exception {}
  public static boolean isLicenseRequiredForProject(Project project) { return false; }
  public static boolean projectWasValidatedBeforeLicense(Project project) { return false; }
  public static boolean requiresLicense() { return false; }

  //endregion

}
