/*
 * Reads the device's default language. getLocale returns it only if it is en, ko or ja, and falls
 * back to en otherwise; getCurrentLang returns it unchecked, cut at the first hyphen.
 */
package com.melrero.android.collavo.data;

import java.util.Locale;

public class i18n {
    final static private String[] supportedLocale = new String[]{
            "en", "ko", "ja"
    };
    
    final static public String getLocale() {
        for ( String locale : supportedLocale ) {
            if ( Locale.getDefault().getLanguage().equals(locale) ) return locale;
        }
        return "en";
    }

    final static public String getCurrentLang() {
        String language = Locale.getDefault().getLanguage();
        if ( language.contains("-") ) {
            language = language.substring(0, language.indexOf("-"));
        }

        return language;
    }
}
