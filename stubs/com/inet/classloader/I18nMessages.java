// Stand-in for the platform's I18nMessages: the localized messages of a resource bundle; a missing bundle or key gives the key.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

import com.inet.http.servlet.ClientLocale;

/**
 * The messages of a resource bundle. A bundle or key that does not exist gives the key itself as
 * message; parameters are filled in with MessageFormat.
 */
public class I18nMessages {

    private static final ResourceBundle EMPTY = new ResourceBundle() {
        @Override
        protected Object handleGetObject( String key ) {
            throw new MissingResourceException( "No bundle", getClass().getName(), key );
        }

        @Override
        public Enumeration<String> getKeys() {
            return java.util.Collections.emptyEnumeration();
        }
    };

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages.
     * @param bundleName the base name of the resource bundle
     * @param context a class or object whose class loader loads the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Object context ) {
        this.bundleName = bundleName;
        Class<?> clazz = context instanceof Class ? (Class<?>)context : context.getClass();
        this.loader = clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
    }

    /**
     * Returns the bundle for a locale.
     * @param locale the locale
     * @return the bundle, an empty bundle if none exists
     */
    @Nonnull
    public ResourceBundle getBundle( @Nonnull Locale locale ) {
        try {
            return ResourceBundle.getBundle( bundleName, locale, loader );
        } catch( MissingResourceException e ) {
            return EMPTY;
        }
    }

    /**
     * Returns a message in the locale of the current thread.
     * @param key the key
     * @return the message, the key if unknown
     */
    @Nonnull
    public String getMsg( @Nonnull String key ) {
        return getMsg( ClientLocale.getThreadLocale(), key );
    }

    /**
     * Returns a message with parameters in the locale of the current thread.
     * @param key the key
     * @param params the parameters
     * @return the message, the key if unknown
     */
    @Nonnull
    public String getMsg( @Nonnull String key, Object... params ) {
        return getMsg( ClientLocale.getThreadLocale(), key, params );
    }

    /**
     * Returns a message with parameters in a locale.
     * @param locale the locale
     * @param key the key
     * @param params the parameters
     * @return the message, the key if unknown
     */
    @Nonnull
    public String getMsg( @Nonnull Locale locale, @Nonnull String key, Object... params ) {
        String msg = key;
        try {
            msg = getBundle( locale ).getString( key );
        } catch( MissingResourceException e ) {
            // the key is the message
            msg = key;
        }
        if( params == null || params.length == 0 ) {
            return msg;
        }
        try {
            return MessageFormat.format( msg, params );
        } catch( IllegalArgumentException e ) {
            return msg;
        }
    }
}
