/*
 * Drives a barcode point end to end. The scan button on the point's view must start
 * BarcodeScannerActivity for a result. That activity is then built from the same intent and given
 * a decoded result. Its result code and intent are delivered back to the session, and the decoded
 * text must then appear in the field beside the button.
 */
package com.garlaria.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.quanolix.android.Language;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.project.DemoSession;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A barcode decoded by the scanner comes back to the demo project's BarcodePoint "AssetTag".
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {

	@Test
	public void decodedBarcodeFillsTheBarcodePoint() {
		SessionActivity session = DemoSession.open(null).get();

		BarcodePoint point = (BarcodePoint) ProjectCache.get().findPoint("AssetTag");
		ArrayList<View> found = new ArrayList<View>();
		// found.get(0) throws if no view carries exactly the localized scan label, so the label
		// and the view's text must match.
		point.createView(session).findViewsWithText(found, Language.getWithFormat("Point.Barcode.Scan"), View.FIND_VIEWS_WITH_TEXT);
		View scanButton = found.get(0);
		scanButton.performClick();

		ShadowActivity.IntentForResult scan = shadowOf(session).getNextStartedActivityForResult();
		assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
		BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
		scanner.handleResult(new Result("9780201379624", null, null, BarcodeFormat.EAN_13));

		assertEquals("EAN_13", shadowOf(scanner).getResultIntent().getStringExtra("ScanResult"));
		// Robolectric does not route results between activities, so the scanner's result code and
		// intent are handed to the session by hand.
		shadowOf(session).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The field is taken as the first child of the button's parent, so the layout must keep
		// the text field ahead of the button.
		EditText field = (EditText) ((ViewGroup) scanButton.getParent()).getChildAt(0);
		assertEquals("9780201379624", field.getText().toString());
	}
}
