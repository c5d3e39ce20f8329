/*
 * Shows the branded about page: once tracking is set up under the class's simple name, the
 * layout's web view loads the about address.
 */
package com.quanolix.android;

import android.os.Bundle;
import android.webkit.WebView;

import net.garronor.iomobile.mda.R;

public class BrandedAboutActivity extends TrackedActivity {

	WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setupTracking(getClass().getSimpleName());

        setContentView(R.layout.branded_about);
        webview = (WebView)findViewById(R.id.brandedAboutWebView);
    	getResources();        
    	// Branding joins the production web domain and the configured about path, with no
    	// separator added between them.
    	webview.loadUrl(Branding.getFullAboutURL());
    }
}
