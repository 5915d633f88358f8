package com.melrero.android.collavo;

import java.util.Locale;

public class LocalLanguage {

	
	/**
	 * Values are compared with Locale.getLanguage() codes. A device language not in this list
	 * falls back to "en".
	 */
	private static final String[] supportedLocale = { "en", "ko", "ja", "fr" };

	/**
	 * Returns device locale if the application supports it or English as
	 * default.
	 * 
	 * @return String Locale
	 */
	public static String getLocale() {

		// This is the fallback when nothing matches, so a "de" device yields "en".
		String tempLan = "en";

		for (String locale : supportedLocale) {

			if (Locale.getDefault().getLanguage().equals(locale)) {
				tempLan = locale;
				break;
			}
		}

		return tempLan;
	}
	

	/**
	 * This function returns the current language of this device.
	 * 
	 * @return String Country Language
	 */
	public static String getCurrentLang() {
		// For instance : current device language is French (fr)
		String deviceLocale = Locale.getDefault().getLanguage();
																	
		if (deviceLocale.contains("-")) {
			deviceLocale = deviceLocale.substring(0,
					deviceLocale.indexOf('-'));
		}
		return deviceLocale;
	}
	
	
}
