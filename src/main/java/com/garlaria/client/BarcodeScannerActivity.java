/*
 * Shows a camera preview that decodes barcodes and hands the first one back to the activity that
 * started it, then closes. The scanner view is created once in onCreate. The camera runs only
 * between onResume and onPause, and the result handler is attached again on every resume.
 */
package com.garlaria.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.quanolix.android.TrackedActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera scanner started for result by BarcodePoint. The first decoded barcode is
 * returned as "ScanResult" (its format) and "ScanData" (its text). BarcodePoint checks the camera
 * permission before starting it.
 */
public class BarcodeScannerActivity extends TrackedActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setupTracking(this.getClass().getSimpleName());

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is attached before the camera starts, so a code decoded in the first frames
        // already has a receiver.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released whenever the activity leaves the foreground, and onResume starts
        // it again.
        scannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        // The format goes back as its enum name, and the decoded text goes back unchanged.
        data.putExtra("ScanResult", result.getBarcodeFormat().toString());
        data.putExtra("ScanData", result.getText());
        setResult(Activity.RESULT_OK, data);
        // Only a decoded code sets a result. Leaving the screen any other way gives the caller
        // Android's default cancelled result with no extras.
        finish();
    }
}
