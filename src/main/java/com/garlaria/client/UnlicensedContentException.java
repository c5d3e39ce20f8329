/*
 * Checked exception that names unlicensed content, marks it as a point or a function, and builds a
 * localized alert title and message for it.
 */
package com.garlaria.client;

import com.quanolix.android.Language;

public class UnlicensedContentException extends Exception {

    public static final int CONTENT_TYPE_POINT = 0;
    public static final int CONTENT_TYPE_FUNCTION = 1;

    public String contentName;
    public int contentType;

    public UnlicensedContentException(String message, String theContentName, int theContentType)
    {
        super(message);

        contentName = theContentName;
        contentType = theContentType;
    }

    public String getAlertTitle()
    {
        return Language.get("ContentLicensing.AlertUnlicensedTitle");
    }

    public String getAlertMessage(String executedBy)
    {
        // The caller's name fills the format, followed by a blank line; any contentType other than
        // CONTENT_TYPE_POINT, not just functions, gets the general content line.
        String message = Language.getWithFormat("ContentLicensing.AlertUnlicensedMessage", executedBy) + "\n\n";

        if (contentType == CONTENT_TYPE_POINT) {
            message += Language.getWithFormat("ContentLicensing.AlertUnlicensedPoint", contentName);
        }
        else {
            message += Language.getWithFormat("ContentLicensing.AlertUnlicensedContent", contentName);
        }

        return message;
    }

}
