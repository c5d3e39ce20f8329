/*
 * Loads localised strings and looks them up by key. Each INI section/key pair is flattened into
 * one "section.key" map, built once from a bundled resource as the defaults and optionally from a
 * language.ini file in the documents directory as overrides. Lookups try the overrides first, then
 * the defaults, and finally return the key itself, so a missing string shows its key. A lazily
 * created shared instance backs the static get helpers. localiseSubviews and localiseMenu treat
 * each widget's current text as a key and replace it with the result.
 */
package com.quanolix.android;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import net.garronor.iomobile.mda.R;

/**
 * Class encapsulating all language processing.
 *
 */

public class Language
{
	private static final boolean DEBUG_BARS = false;

	/**
	 * Created on the first call to sharedInstance and reused afterwards.
	 */
	protected static Language instance = null;
    /**
     * Consulted before defaultStrings, and replaced wholesale rather than merged by
     * reloadOverrides.
     */
    protected HashMap<String, String> overrideStrings; /* Specified by a client-provided language.ini file. */
	protected HashMap<String, String> defaultStrings;  /* The fallback. Main reason for instantiating the Language object. */

	/**
	 * Default (compiled) language file.
	 */

	public static synchronized Language sharedInstance()
	{
		// The method is synchronized, so concurrent first calls still build one instance; the
		// override file is read only here and on later reloadOverrides calls.
		if(instance==null)
		{
			instance = new Language();
			instance.reloadOverrides();
		}

		return instance;
	}

	protected Language()
	{
		// If the resource cannot be read, defaultStrings stays null, and every lookup logs an
		// error and can only return an override or the key.
		try
        {
	        defaultStrings = loadINIFileFromBytes(Application.instance().getBytesForRawResource(R.raw.language));
        }
		catch (IOException e)
        {
	        e.printStackTrace();
        }
	}

	/**
	 * Alternative language file.
	 *
	 * @param fileData	Language file data.
	 */

	public Language(byte[] fileData)
	{
		// Overrides are not loaded here; lookups use only fileData unless reloadOverrides is
		// called.
		defaultStrings = loadINIFileFromBytes(fileData);
	}


	/**
	 * Utility to allow INIFile to be used instead of a Properties file in cases where you want
	 * to enumerate over all strings.
	 *
	 * @param fileData	String properties file data.
	 * @return			HashMap containing key-value pairs.
	 */

	public static HashMap<String, String> loadINIFileFromBytes(byte[] fileData)
	{
		INIFile iniFile = new INIFile(fileData);
		HashMap<String, String> flattenedMap = new HashMap<String, String>();

		for(String section : iniFile.sections())
		{
			HashMap<String, String> propertyMap = iniFile.mapForSection(section);

			for(String key : propertyMap.keySet())
			{
				// Both spellings collapse to one key, e.g. key "SynchronizeNow" in section "Menu"
				// is stored as "Menu.SynchroniseNow"; a later entry with the same flattened key
				// overwrites an earlier one.
				String preprocessedKey = key.replace("Synchronize", "Synchronise");
				String augmentedKey = String.format("%s.%s", section, preprocessedKey);

				flattenedMap.put(augmentedKey, propertyMap.get(key));
			}
		}

		return flattenedMap;
	}

	/*
	 * Client language override files.
	 */

	public void reloadOverrides()
	{
		File file = new File(Environment.getDocumentsDirectory(), "language.ini");
		if(file.exists())
		{
			try
			{
				FileInputStream fin = new FileInputStream(file);
				byte[] bytes = new byte[fin.available()];
				fin.read(bytes);
				fin.close();

				HashMap<String,String> strings = loadINIFileFromBytes(bytes);
				reloadOverrides(strings);
			}
			catch(Exception ex)
			{
				// On any failure the previous overrides stay in effect.
				Log.e("mds", "Failed to load client language file.", ex);
			}
		}
	}

	private void reloadOverrides(HashMap<String,String> newOverrides)
	{
		// Null keeps the current overrides; an empty map from an empty file still replaces them.
		if(newOverrides != null)
			overrideStrings = newOverrides;
	}

	/*
	 * Static convenience functions.
	 */

	public static String get(String key)
	{
		return sharedInstance().localisedString(key);
	}

	public String localisedString(String key)
	{
		String out = null;

		if(defaultStrings==null)
			Log.e("MDS", "Language instance created without reading a language file!");
		
		// If no map holds the key, the key is logged and returned, so a missing "Menu.Save"
		// displays as "Menu.Save".
		if(overrideStrings!=null && overrideStrings.containsKey(key))
			out = overrideStrings.get(key);
		else if(defaultStrings!=null && defaultStrings.containsKey(key))
			out = defaultStrings.get(key);

		if(out==null)
			Log.w("MDS", String.format("Missing translation for key '%s'", key));
		else
			return out;

		return key;
	}

	/*
	 * Format string variants.
	 */

	public static String getWithFormat(String key, Object... items)
	{
		return sharedInstance().localisedStringWithFormat(key, items);
	}

	public String localisedStringWithFormat(String key, Object... items)
	{
		key = localisedString(key);
		// Escaping keeps literal percent signs from breaking String.format: "50% of %s" becomes
		// "50%% of %s", and with "files" it yields "50% of files".
		key = safeFormatStringFromString(key);
		key = String.format(key, items);

		return key;
	}

	/*
	 * Turns full-width percent signs into format specifiers and escapes any '%'
	 * not followed by 's' or 'd'.
	 */

	public static String safeFormatStringFromString(String in)
	{
		in = in.replace("\uff05", "%");
		in = in.replaceAll("%([^sd]|$)", "%%$1");

		return in;
	}

    public static File getUserLanguageFile()
    {
        // reloadOverrides reads this same path, so a file written by updateClientLanguageFile is
        // also used when the overrides are next loaded.
        File file = new File(Environment.getDocumentsDirectory(), "language.ini");
        return file;
    }

    public static boolean userLanguageFileExists()
    {
        return getUserLanguageFile().exists();
    }

	public static void updateClientLanguageFile(byte[] fileData)
	{
		HashMap<String,String> map = loadINIFileFromBytes(fileData); 
		// An empty parse result changes nothing. Otherwise the overrides are applied in memory
		// first, so a failed write still leaves them active for this run.
		if (map.size() > 0)
		{
			sharedInstance().reloadOverrides(map);

            File file = getUserLanguageFile();
            if (file.exists())
            {
                file.delete();
            }

            try
            {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(fileData);
                fos.close();
            }
            catch (Exception ex)
            {
                Log.e("mds", "Failed to save language.ini file to storage", ex);
            }
		}
	}

	public void localiseSubviews(View view)
	{
		if(view instanceof ViewGroup)
		{
			ViewGroup v = (ViewGroup)view;

			// Only the children are localised, each before its own subtree; the view passed in
			// keeps its text.
			for(int i = 0, l = v.getChildCount() ; i<l ; i++)
			{
				View w = v.getChildAt(i);
				try
				{
					if(w instanceof TextView)
					{
						TextView t = (TextView)w;
						t.setText(localisedString(t.getText().toString()));
					}

					if(w instanceof ToggleButton)
					{
						ToggleButton t = (ToggleButton)w;
						t.setText(localisedString(t.getText().toString()));
						t.setTextOn(localisedString(t.getTextOn().toString()));
						t.setTextOff(localisedString(t.getTextOff().toString()));
					}

					if(w instanceof EditText)
					{
						EditText e = (EditText)w;
						final CharSequence hint = e.getHint();

						if(hint != null)
						{
							String s = hint.toString();
							if (s != null && s.length() > 0)
							{
								e.setHint(localisedString(s));
							}
						}
					}
				}
				catch (Exception exception)
				{
					// A failure on one child is logged and its subtree is still visited.
					Log.d("Language", "localiseSubviews failed due to exception: " + exception.getLocalizedMessage());
				}

				localiseSubviews(w);
			}
		}
	}

	public void localiseMenu(Menu menu)
	{
		// Only the items directly in this menu are handled; submenus are not visited.
		for(int i = 0, l = menu.size() ; i<l ; i++)
		{
			MenuItem item = menu.getItem(i);
			// getTitleCondensed() may fall back to the title; items without one are skipped.
			if(item.getTitle() != null)
				item.setTitle(localisedString(item.getTitle().toString()));
			if(item.getTitleCondensed() != null)
				item.setTitleCondensed(localisedString(item.getTitleCondensed().toString()));
		}
	}
}
