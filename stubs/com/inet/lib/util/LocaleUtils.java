// Small working replacement for the utility library's LocaleUtils: parsing and checking locales.
package com.inet.lib.util;

import java.util.Locale;

/**
 * Parses locale names and checks whether the Java runtime knows a locale.
 */
public class LocaleUtils {

    /**
     * Parses a locale name such as "de", "de_DE", "de-DE" or "sr_Latn_RS".
     * @param name the name, may be null
     * @return the locale, null for null
     */
    public static Locale valueOf( String name ) {
        if( name == null ) {
            return null;
        }
        String s = name.trim();
        if( s.indexOf( '-' ) > 0 && s.indexOf( '_' ) < 0 ) {
            return Locale.forLanguageTag( s );
        }
        String[] parts = s.split( "_", 3 );
        switch( parts.length ) {
            case 1:
                return Locale.of( parts[0] );
            case 2:
                return Locale.of( parts[0], parts[1] );
            default:
                return Locale.of( parts[0], parts[1], parts[2] );
        }
    }

    /**
     * Checks whether the Java runtime has data for a locale.
     * @param locale the locale
     * @return null if the locale is known, otherwise a warning text
     */
    public static String checkLocale( Locale locale ) {
        for( Locale available : Locale.getAvailableLocales() ) {
            if( available.equals( locale ) ) {
                return null;
            }
        }
        for( Locale available : Locale.getAvailableLocales() ) {
            if( available.getLanguage().equals( locale.getLanguage() ) ) {
                return "The locale " + locale + " is not available, the language " + locale.getLanguage() + " is used.";
            }
        }
        return "The locale " + locale + " is not available in this Java runtime.";
    }
}
