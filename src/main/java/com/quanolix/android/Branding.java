/*
 * Reads the branding options from the app's resources and builds the web addresses used by the
 * branded screens. The two constants are read when the class is first used, so the Application
 * instance must already exist by then. Each URL is the production web domain followed by a path.
 * The EULA, licensing and demo-project values are returned straight from the resources.
 */
package com.quanolix.android;

import java.net.URLEncoder;

import net.garronor.iomobile.mda.R;

public class Branding {

	/**
	 * This flag is read once at class initialisation, so changes to the resource take effect only
	 * after the process restarts.
	 */
	public static final boolean IS_BRANDED =
			Application.instance().getResources().getBoolean(R.bool.hasBrandedRegistration);	

	public static final String SHARED_PREFERENCES_NAME =
			Application.instance().getResources().getString(R.string.sharedPreferencesName);

	public static boolean shouldShowRegistrationPage()
	{
		// The registration page needs both the branding flag and a non-empty registration path.
		if (IS_BRANDED)
		{
			String url = Application.instance().getResources().getString(R.string.brandedRegistrationURL);
			return (url != null && url.length() > 0);
		}
		else
		{
			return false;
		}
	}
	
	public static boolean shouldShowAboutButton()
	{
		if (IS_BRANDED)
		{
			String url = Application.instance().getResources().getString(R.string.brandedAboutURL);
			return (url != null && url.length() > 0);
		}
		else
		{
			return false;
		}
	}

	public static String[] getDemoProjectNames()
	{
		return Application.instance().getResources().getStringArray(R.array.brandedProjects);
	}
	
	
	public static String getFullRegistrationURL()
	{
		return getFullUrlForPath(Application.instance().getResources().getString(R.string.brandedRegistrationURL));
	}

	public static String getFullAboutURL()
	{
		return getFullUrlForPath(Application.instance().getResources().getString(R.string.brandedAboutURL));
	}	
	
	/**
	 * The path is appended as-is, so it must carry its own leading slash if the domain has none.
	 */
	private static String getFullUrlForPath(String path)
	{
		String baseUrl = Application.instance().getResources().getString(R.string.productionWebDomain);
		// An empty alternate base keeps the production domain
		String alternateBaseUrl = "";
		if (alternateBaseUrl != null && alternateBaseUrl.length() > 0)
		{
			baseUrl = alternateBaseUrl;
		}
		return baseUrl + path;
	}
	
	/**
	 * Builds the latest-version query for the android platform and this app's name, on the same
	 * base domain as the other URLs.
	 */
	public static String getVersioningURL()
	{
		String baseUrl = Application.instance().getResources().getString(R.string.productionWebDomain);
		String alternateBaseUrl = "";
		if (alternateBaseUrl != null && alternateBaseUrl.length() > 0)
		{
			baseUrl = alternateBaseUrl;	
		}

		String appName = "";
		try {
			// URL-encoding turns an app name with spaces, such as "My App", into "My+App". If
			// encoding fails, the name is left empty.
			appName = URLEncoder.encode(Application.getApplicationName(), "utf-8");
		} catch (Exception e) { }

		String platformName = "android";

		String path = "/api/v1/versions/latest?platform=" + platformName + "&app_name=" + appName;

		return baseUrl + path;
	}

	public static boolean enableContentLicensing()
	{
		return Application.instance().getResources().getBoolean(R.bool.enableContentLicensing);
	}

	public static String[] getLicensedDomains()
	{
		return Application.instance().getResources().getStringArray(R.array.licensedDomains);
	}

	/**
	 * Callers can use this to decide whether a EULA screen applies at all. An empty resource
	 * string means it does not.
	 */
	public static boolean hasEulaFileName()
	{
		String eulaFileName = Application.instance().getResources().getString(R.string.eulaFileName);
		return (eulaFileName != null && eulaFileName.length() > 0);
	}

	public static String getEulaFileName()
	{
		return Application.instance().getResources().getString(R.string.eulaFileName);
	}
}
