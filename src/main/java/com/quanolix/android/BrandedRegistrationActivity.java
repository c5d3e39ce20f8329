/*
 * Runs the branded registration web page and turns its special links into saved connection
 * settings. Cookies are cleared and the registration URL from Branding is loaded. A custom
 * WebViewClient watches navigations for any scheme in the app's urlSchemeList. When the page
 * currently shown has the registration URL's host and scheme, the link's query parameters are
 * copied into the shared preferences. The user is then shown a dialog that finishes the activity.
 * Two buttons offer leaving, or switching to the manual settings screen.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URI;

import net.garronor.iomobile.mda.R;

public class BrandedRegistrationActivity extends TrackedActivity {

	private static String TAG = Application.getApplicationName();
	
	private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setupTracking(getClass().getSimpleName());

        setContentView(R.layout.branded_registration);
        webview = (WebView)findViewById(R.id.brandedRegistrationWebView);
        // Clearing cookies first means the registration site starts with no earlier session.
        this.ClearCookies();
	    // The client must be set before loadUrl so that links clicked on the first page are
	    // already intercepted.
	    webview.setWebViewClient(new WebViewClient());
	    
    	getResources();
    	String registrationURL = Branding.getFullRegistrationURL();
    	
    	webview.loadUrl(registrationURL);

	    Button cancelButton = (Button)findViewById(R.id.brandedRegistrationCancelButton);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    Button manualSettingsButton = (Button)findViewById(R.id.brandedRegistrationManualSettingsButton);
	    manualSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doManualSettings();
			}
		});
    }

    /**
     * Closes this screen and then opens the settings screen, so going back from settings does not
     * return here.
     */
    protected void doManualSettings() {
    	this.finish();
    	Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Maps query keys to preference keys: server_address to hostname, server_password to password,
     * unit_id to unit_id, server_port to port (an int), and encryption, auto_send_new and
     * auto_send_old to booleans. Keys that are missing leave the stored values untouched.
     */
    public void processRegistrationUrl(String url)
    {
    	URI uri = URI.create(url);
    	UriQueryParameters queryParameters =
    			UriQueryParameters.ParseRawQueryString(uri.getRawQuery());
    	// The query carries the server password, so only the scheme is logged
    	Debug.log("Processing URL with scheme: " + uri.getScheme());
    	boolean result = true;
    	try
    	{
    		SharedPreferences preferences = Application.instance().getSharedPreferences();
    		SharedPreferences.Editor editor = preferences.edit();
    		
    		if (queryParameters.containsKey("server_address"))
    			editor.putString("hostname", queryParameters.get("server_address"));
    		if (queryParameters.containsKey("server_password"))
    			editor.putString("password", queryParameters.get("server_password"));
    		if (queryParameters.containsKey("unit_id"))
    			editor.putString("unit_id", queryParameters.get("unit_id"));
    		// A non-numeric port or flag throws NumberFormatException. Control then jumps past
    		// commit, so none of the values from this URL are saved, not even the ones put
    		// earlier.
    		if (queryParameters.containsKey("server_port"))
    			editor.putInt("port", Integer.parseInt(queryParameters.get("server_port")));
    		// Any non-zero integer counts as true, so "1" and "2" enable the option and "0"
    		// disables it.
    		if (queryParameters.containsKey("encryption"))
    			editor.putBoolean("encryption", (Integer.parseInt(queryParameters.get("encryption")) != 0));
    		if (queryParameters.containsKey("auto_send_new"))
    			editor.putBoolean("send_new", (Integer.parseInt(queryParameters.get("auto_send_new")) != 0));
    		if (queryParameters.containsKey("auto_send_old"))
    			editor.putBoolean("send_old", (Integer.parseInt(queryParameters.get("auto_send_old")) != 0));
    		
    		// commit writes synchronously, so the settings are stored before the dialog appears.
    		editor.commit();

    	} catch (Exception e) {
    		Log.e(TAG, "Failed to process URL settings:", e);
    		result = false;
    	}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (result)
			alert.setTitle(Language.get("Settings.AlertSettingsUpdatedTitle"));
		else
			alert.setTitle(Language.get("Settings.AlertSettingsUpdatedTitle"));

		// Pressing OK closes the registration screen, whatever the outcome.
		alert.setPositiveButton(Language.get("System.OK"),new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.show();
    }

    private class WebViewClient extends android.webkit.WebViewClient {
    	@Override
    	public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    		System.out.println(url);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String urlString)
    	{
    		// URLs in one of the app's own schemes carry the registration settings
    		String[] urlSchemes = Application.instance().getResources().getString(R.string.urlSchemeList).split(",");
    		for (String scheme : urlSchemes)
    		{
	    		if (urlString.startsWith(scheme + "://"))
	    		{
	    			// Settings are only taken from the registration site itself
	    			if (isRegistrationPage(view.getUrl()))
	    				processRegistrationUrl(urlString);
	    			// Returning true stops the web view from trying to open the custom scheme,
	    			// including when the current page is not the registration site.
	    			return true;
	    		}
    		}

    		// Links in other schemes load as the default client would.
    		return super.shouldOverrideUrlLoading(view, urlString);
    	}
    }
    
    private void ClearCookies()
    {
    	CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Compares only the host and the scheme, ignoring case, port and path. So a page at any path
     * on the registration host counts. A missing URL, a registration URL with no host or scheme,
     * or an unparsable URL all give false.
     */
    private boolean isRegistrationPage(String pageUrl)
    {
    	if (pageUrl == null)
    		return false;
    	try {
    		URI page = URI.create(pageUrl);
    		URI registration = URI.create(Branding.getFullRegistrationURL());
    		return registration.getHost() != null
    				&& registration.getHost().equalsIgnoreCase(page.getHost())
    				&& registration.getScheme() != null
    				&& registration.getScheme().equalsIgnoreCase(page.getScheme());
    	} catch (IllegalArgumentException e) {
    		return false;
    	}
    }
}
