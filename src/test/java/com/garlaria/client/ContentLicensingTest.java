/*
 * Checks that a project needing licensed content loads once with licence checking on. After a
 * licence request to an unlisted host is refused and the bypass preference is cleared, a second
 * load of the same project must throw UnlicensedContentException. That exception must carry the
 * point content type and, by identity, the shared exception-name string.
 */
package com.garlaria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quanolix.android.Application;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.project.Project;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentLicensingTest {

    @Test
    public void customPointsOpenOnFirstRunAndAreRefusedOnceTheBypassIsCleared() throws Exception {
        Application app = Application.instance();
        ProjectCache.load(app, "demo.ppc", Project.ENSURE_CONTENT_IS_LICENSED);

        // ServerConnection.sendLicenseRequest for a host outside R.array.licensedDomains,
        // then the server's refusal: S2C_LICENSE_RESPONSE with error LICENSE (8).
        ContentLicensing.startLicenseRequest();
        assertFalse(ContentLicensing.isConnectedToLicensedDomain());
        // The preference is cleared before the refusal is processed, so the response is handled
        // with bypassing already off.
        app.getSharedPreferences().edit().putBoolean(BaseContentLicensing.PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING, false).commit();
        ContentLicensing.processLicenseResponse(new MFCInputStream(new ByteArrayInputStream(new byte[] { 8, 0 })));

        try {
            ProjectCache.load(app, "demo.ppc", Project.ENSURE_CONTENT_IS_LICENSED);
            fail("unlicensed custom points opened");
        } catch (UnlicensedContentException e) {
            // assertSame compares references, so the message must be that very constant, not an
            // equal string.
            assertSame(ContentLicensing.UNLICENSED_CUSTOM_POINT_EXCEPTION_NAME, e.getLocalizedMessage());
            assertEquals(UnlicensedContentException.CONTENT_TYPE_POINT, e.contentType);
        }
    }
}
