/*
 * Shows the branded EULA and records whether the user accepted it. The EULA text is read from a
 * raw resource named by Branding and given to the web view as base64 HTML. Whether the
 * "has_accepted_eula" preference is already set decides what the single button does. Before
 * acceptance, the button asks for confirmation and then saves the flag, and the back key does
 * nothing. After acceptance, the same button simply closes the screen.
 */
package com.quanolix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.garronor.iomobile.mda.R;

public class BrandedEulaActivity extends TrackedActivity {

	/**
	 * The log tag is the application name, read once when the class loads.
	 */
	private static String TAG = Application.getApplicationName();
	
	private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        super.setupTracking(getClass().getSimpleName());
        
        setContentView(R.layout.branded_eula_view);
        setTitle(Language.get("Branding.EulaViewConfirmAlertTitle"));
        Language.sharedInstance().localiseSubviews(this.findViewById(android.R.id.content));
        
        webview = (WebView)findViewById(R.id.brandedEulaWebView);
	    // The private client below only forwards onLoadResource, so page loading behaves as the
	    // default client does.
	    webview.setWebViewClient(new WebViewClient());
	    
	    boolean eulaLoaded = false;
	    try {
	    	String eulaFileName = Branding.getEulaFileName();
			File eulaFile = new File(Environment.getDocumentsDirectory(), eulaFileName);
			// The EULA file name is looked up as a resource in the "raw" type of this package. If
			// nothing matches, getIdentifier gives 0, and opening that id throws, which the catch
			// below turns into eulaLoaded staying false.
			int identifier = getResourceId(eulaFileName, "raw", getPackageName());
			String content = this.readTextFromResource(identifier);
	    	// The text is turned back into bytes with the default charset and base64-encoded,
	    	// because loadData is told the data is "base64".
	    	String encodedEula = Base64.encodeToString(content.getBytes(),Base64.DEFAULT);
	    	webview.loadData(encodedEula, "text/html", "base64");
	    	// This is only reached when reading and loading raised nothing, so it gates the accept
	    	// button.
	    	eulaLoaded = true;
	    } catch (Exception e) {
	    	Log.e(TAG, "Could not load EULA", e);
	    }

	    if (!Application.instance().getSharedPreferences().getBoolean("has_accepted_eula", false))
	    {
		    Button acceptButton = (Button)findViewById(R.id.brandedEulaAcceptButton);
		    // If the EULA could not be shown, it cannot be accepted.
		    acceptButton.setEnabled(eulaLoaded);
		    acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tappedAcceptButton();
				}
			});

	    }
	    else
	    {
		    // The same accept button is reused and relabelled as a back button, because the user
		    // has already accepted.
		    Button cancelButton = (Button)findViewById(R.id.brandedEulaAcceptButton);
		    cancelButton.setText(Language.get("System.Back"));
		    cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tappedCancelButton();
				}
			});
	    }
    }

    protected void tappedAcceptButton()
    {
    	// The outer reference lets the dialog's listener close this activity.
    	final BrandedEulaActivity outer = this;
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Language.get("Branding.EulaViewConfirmAlertTitle"));
		alert.setMessage(Language.get("Branding.EulaViewConfirmAlertMessage"));
		alert.setPositiveButton(Language.get("Branding.EulaViewConfirmAlertButton"), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences settings = Application.instance().getSharedPreferences();
				SharedPreferences.Editor editor = settings.edit();
				// The flag is written with apply, which saves asynchronously. The check in
				// onBackPressed reads the same in-memory preferences, so it sees the new value at
				// once.
				editor.putBoolean("has_accepted_eula", true);
				editor.apply();
				outer.finish();
			}
		});
		// Cancel only dismisses the dialog, and the user stays on the EULA screen.
		alert.setNegativeButton(Language.get("System.Cancel"), new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
    }

    protected void tappedCancelButton()
    {
    	this.finish();
    }

    @Override
    public void onBackPressed()
    {
    	// Leaving is only allowed once the EULA has been accepted
    	if (Application.instance().getSharedPreferences().getBoolean("has_accepted_eula", false))
    	{
    		super.onBackPressed();
    	}
    }

    /**
     * Overrides only onLoadResource and defers straight to the base class, so it adds no
     * behaviour.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

    	@Override
    	public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Copies the raw resource one byte at a time into memory and decodes it with the platform
     * default charset. If an IOException occurs, whatever was read before it is still returned,
     * and the stream is not closed on that path.
     */
    private String readTextFromResource(int resourceID)
    {
	    InputStream raw = this.getResources().openRawResource(resourceID);
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	 
	    int i;
	    try {
	        i = raw.read();
	        while (i != -1)
	        {
	            stream.write(i);
	            i = raw.read();
	        }
	        raw.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return stream.toString();
    }
    
	/**
	 * Resolves a resource id by name, type and package. An unknown name gives 0 from
	 * getIdentifier, while -1 comes back only if the lookup itself throws.
	 */
	public int getResourceId(String pVariableName, String pResourcename, String pPackageName)
	{
	    try {
	        return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return -1;
	    }
	}    
}
