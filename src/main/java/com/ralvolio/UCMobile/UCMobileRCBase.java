package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashSet;
import java.util.Locale;

import com.jaltatia.ilinkpro.R;

/**
 * Strings of the app's resources in one of the 11 languages (indices 0 to 10).
 * Index 0 is the default folder (values, English); every other index is the locale whose folder
 * holds that lang_index. A string a language folder lacks falls back to English.
 */
public class UCMobileRCBase
{
	static final int LANG_COUNT = 11;

	/**
	 * Language index the device locale maps to; set by UCMobileRC.setLanguage.
	 */
	static public int langDetected = 0;

	/**
	 * Application context; App sets it when it is attached.
	 */
	static Context appContext = null;

	static private Resources[] langResources = null;

	protected UCMobileRCBase() {}

	/**
	 * String in the language currently chosen (UCMobileRC.langCurrent).
	 */
	public String str(int stringResId)
	{
		return str(stringResId, ((UCMobileRC) this).langCurrent);
	}

	/**
	 * String in the language of the given index; indices outside 0 to 10 give English.
	 */
	static public String str(int stringResId, int langIndex)
	{
		return resourcesFor(langIndex).getString(stringResId);
	}

	static synchronized private Resources resourcesFor(int langIndex)
	{
		if (langResources == null)
		{
			langResources = new Resources[LANG_COUNT];
			langResources[0] = resourcesForLocale(Locale.ENGLISH);
			// The locales that have a values-<lang> folder are found by the lang_index it holds.
			AssetManager assets = appContext.getResources().getAssets();
			HashSet<String> langsFound = new HashSet<String>();
			for (String tag : assets.getLocales())
			{
				if (tag == null || tag.length() == 0) continue;
				Locale locale = Locale.forLanguageTag(tag);
				// One folder per language; other regions of a language already found resolve to it.
				if (langsFound.contains(locale.getLanguage())) continue;
				Resources r = resourcesForLocale(locale);
				int i = 0;
				try
				{
					i = Integer.parseInt(r.getString(R.string.lang_index).trim());
				}
				catch (NumberFormatException e)
				{
					continue;
				}
				if (i > 0 && i < LANG_COUNT && langResources[i] == null)
				{
					langResources[i] = r;
					langsFound.add(locale.getLanguage());
				}
			}
			for (int i = 1; i < LANG_COUNT; ++i)
			{
				if (langResources[i] == null)
					langResources[i] = langResources[0];
			}
		}
		if (langIndex < 0 || langIndex >= LANG_COUNT) langIndex = 0;
		return langResources[langIndex];
	}

	static private Resources resourcesForLocale(Locale locale)
	{
		Configuration config = new Configuration(appContext.getResources().getConfiguration());
		config.setLocale(locale);
		return appContext.createConfigurationContext(config).getResources();
	}
}
