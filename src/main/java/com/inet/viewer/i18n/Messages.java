package com.inet.viewer.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the viewer in the default locale. A key that is not found is the message.
 */
public class Messages {

    private static final String BUNDLE = "com.inet.viewer.i18n.LanguageResources";

    /**
     * Gets the localized message of a key.
     *
     * @param key the key
     * @param args the parameters of the message
     * @return the message, the key if there is none
     */
    public static String getMsg( String key, Object... args ) {
        // Starts as the key, so a missing bundle or a missing key both yield the key.
        String msg = key;
        try {
            msg = ResourceBundle.getBundle( BUNDLE, Locale.getDefault() ).getString( key );
        } catch( MissingResourceException e ) {
            // the key is the message
        }
        // Without arguments the text does not go through MessageFormat, so its quotes and braces
        // stay as written.
        return args.length == 0 ? msg : MessageFormat.format( msg, args );
    }
}
