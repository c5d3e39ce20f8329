/*
 * Keeps the content licence received from the server in shared preferences and decides whether a
 * project may use its custom points and custom content. A request stamps the request time. The
 * response stores or clears the IV and the encrypted licence and stamps the time again. Every
 * check decrypts the stored licence afresh, reads its expiry and lists, and throws
 * UnlicensedContentException for an item that is not covered while licensing is required.
 * projectWasValidatedBeforeLicense compares a project's last validation time with those stamps and
 * the expiry.
 */
package com.garlaria.client;

import android.content.SharedPreferences;

import com.garlaria.CryptLib;
import com.quanolix.android.Application;
import com.quanolix.android.Branding;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Packet;
import com.quanolix.android.project.BaseProject;
import com.quanolix.android.project.Project;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * The licence is the server's AES (CryptLib) encryption of a JSON object with expiry_date (epoch
 * seconds), custom_points (CLSIDs) and custom_content (content identifiers), either list may hold
 * "all". The key is the first 32 hex characters of the SHA-256 of the server password.
 * S2C_LICENSE_RESPONSE: u16 error, then when 0: pstr IV, pstr licence.
 */
public class ContentLicensing extends BaseContentLicensing {

    /**
     * Returns the request id sent to the server: the request time in milliseconds. The bypass
     * flag and the licence may change after a request, so projects validated before it are
     * validated again (projectWasValidatedBeforeLicense).
     */
    public static String startLicenseRequest() {
        // One value is both stored and returned, so the request id equals the stored request date
        // exactly.
        long now = new Date().getTime();
        SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
        editor.putLong(PREFERENCES_KEY_MDA_REQUEST_DATE, now);
        // commit writes synchronously, so the stamp is saved before the id is returned for
        // sending.
        editor.commit();
        return String.valueOf(now);
    }

    /**
     * Any error code leaves no licence stored.
     */
    public static void processLicenseResponse(MFCInputStream stream) throws Exception {
        SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
        // The IV and licence strings are read only after a success code. On any other code the
        // stream is left after the error field.
        if (stream.readShort() == Packet.Error.SUCCESS.ordinal()) {
            editor.putString(PREFERENCES_KEY_MDA_IV, stream.readPacketString());
            editor.putString(PREFERENCES_KEY_MDA_LICENSE, stream.readPacketString());
        } else {
            editor.remove(PREFERENCES_KEY_MDA_IV);
            editor.remove(PREFERENCES_KEY_MDA_LICENSE);
        }
        // The stamp is refreshed on failure too, so an error response also makes earlier project
        // validations count as outdated.
        editor.putLong(PREFERENCES_KEY_MDA_REQUEST_DATE, new Date().getTime());
        editor.commit();
    }

    public static Date getRequestDateFromStorage() {
        // With no stamp stored this is time 0, so any recorded validation date is after it.
        return new Date(Application.instance().getSharedPreferences().getLong(PREFERENCES_KEY_MDA_REQUEST_DATE, 0));
    }

    /**
     * Null when no licence is stored or it cannot be read.
     */
    public static Date getExpiryDateFromStorage() {
        try {
            JSONObject license = getLicenseFromStorage();
            // expiry_date is in seconds and Date takes milliseconds. For example, 60 becomes
            // 60000.
            return (license == null) ? null : new Date(license.getLong(LICENSE_JSON_KEY_EXPIRY_DATE) * 1000);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean requiresLicense() {
        return Branding.enableContentLicensing() && !isAllowedToBypassLicensing();
    }

    public static boolean isLicenseRequiredForProject(Project project) {
        return requiresLicense() && project.hasLicensedContent();
    }

    /**
     * True when the project was never validated, or not since the last licence request or
     * response, or before the stored licence expired.
     */
    public static boolean projectWasValidatedBeforeLicense(Project project) {
        Date validated = project.dateLastValidatedLicense;
        Date expiry = getExpiryDateFromStorage();
        // Example with times in seconds: request at 50, validation at 100, expiry at 200, now 300.
        // The validation is after the request, is not after the expiry, and the expiry has passed,
        // so the result is true. A validation at 250 would give false.
        return validated == null || !validated.after(getRequestDateFromStorage())
                || (expiry != null && !validated.after(expiry) && new Date().after(expiry));
    }

    public static void ensureLicensedCustomPoint(BaseProject project, String guid, String name) throws Exception {
        ensureLicensed(project, LICENSE_JSON_KEY_CUSTOM_POINTS, guid, name, UnlicensedContentException.CONTENT_TYPE_POINT);
    }

    public static void ensureIsLicensedForContent(Project project, String contentIdentifier, String contentName) throws Exception {
        ensureLicensed(project, LICENSE_JSON_KEY_CUSTOM_CONTENT, contentIdentifier, contentName, UnlicensedContentException.CONTENT_TYPE_FUNCTION);
    }

    /**
     * Only loads that ask for enforcement (Project.ENSURE_CONTENT_IS_LICENSED) are checked.
     */
    private static void ensureLicensed(BaseProject project, String licenseKey, String identifier, String name, int contentType) throws UnlicensedContentException {
        // The checks short-circuit, so the licence is decrypted only when the load asks for
        // enforcement and licensing is required.
        if (project.ensureContentIsLicensed && requiresLicense() && !isCoveredByLicense(licenseKey, identifier)) {
            // The same exception name is used for points and for content. contentType tells the
            // two kinds apart.
            throw new UnlicensedContentException(UNLICENSED_CUSTOM_POINT_EXCEPTION_NAME, name, contentType);
        }
    }

    private static boolean isCoveredByLicense(String licenseKey, String identifier) {
        try {
            Date expiry = getExpiryDateFromStorage();
            // before is strict, so a licence whose expiry equals the current instant already
            // counts as expired.
            if (expiry == null || !new Date().before(expiry)) {
                return false;
            }
            JSONArray permitted = getLicenseFromStorage().getJSONArray(licenseKey);
            for (int i = 0; i < permitted.length(); i++) {
                String entry = permitted.getString(i);
                // The comparison ignores case, so an identifier matches its entry in any letter
                // case.
                if (entry.equalsIgnoreCase(MDA_LICENSE_PERMIT_ALL) || entry.equalsIgnoreCase(identifier)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Also reached when decryption, JSON parsing or a missing list throws, so any unreadable
        // licence covers nothing.
        return false;
    }

    private static JSONObject getLicenseFromStorage() throws Exception {
        SharedPreferences preferences = Application.instance().getSharedPreferences();
        String license = preferences.getString(PREFERENCES_KEY_MDA_LICENSE, null);
        if (license == null) {
            return null;
        }
        // The key comes from the stored server password, so a licence saved under another password
        // fails to decrypt and getExpiryDateFromStorage returns null.
        String key = CryptLib.SHA256(preferences.getString(PREFERENCES_KEY_SERVER_PASSWORD, ""), 32);
        // Uses the IV stored beside the licence by processLicenseResponse.
        return new JSONObject(new CryptLib().decrypt(license, key, preferences.getString(PREFERENCES_KEY_MDA_IV, "")));
    }

}
