package com.inet.report.i18n;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A class for simple access to localized messages. It provides several message
 * get methods that can be used for access.
 */
@Deprecated( since = "2020-06-16" )
public class Msg {



    private static final I18nMessages bundles = new I18nMessages( "com.inet.report.i18n.LanguageResources", Msg.class );

    /**
     * Gets the localized String describing the key. The locale will be retrieved from
     * the {@link ClientLocale#getThreadLocale()}.
     *
     * @param msgID the String key to get the String from
     * @param msgParameter Parameter to fill into the message String
     * @return localized String describing the text
     */
    public static String getMsg( String msgID, Object... msgParameter ) {
        // Uses the locale bound to the current thread.
        return getMsg( ClientLocale.getThreadLocale(), msgID, msgParameter );
    }

    /**
     * Gets the localized String describing the key in the given locale.
     * 
     * @param locale {@link Locale} to use in message
     * @param msgID the String key to get the String from
     * @param msgParameter Parameter to fill into the message String
     * @return localized String describing the text
     */
    public static String getMsg( Locale locale, String msgID,
                                 Object... msgParameter ) {

        ResourceBundle bundle = bundles.getBundle( locale  );

        // If the lookup fails, msgID itself is used, so an unknown key comes back as text rather
        // than an exception.
        String s = msgID;
        try {
            s = bundle.getString( s );
        } catch( Exception ex ) {
            //ignore
        }
        try {
            // Also applied to a fallback key. MessageFormat treats single quotes as quoting, so
            // literal apostrophes must be doubled. If formatting fails, the unformatted string is
            // returned.
            s = MessageFormat.format( s, msgParameter );
        } catch( Exception ex ) {
            //ignore
        }
        return s;
    }

}
