// Stand-in for the server platform's ClientLocale: the locale of the client of the current thread.
package com.inet.http.servlet;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The locale of the client: a locale set for the thread, else the locale of the current request
 * (Accept-Language), else the default locale.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * Sets the locale of the current thread.
     * @param locale the locale, null to remove it
     */
    public static void setThreadLocale( @Nullable Locale locale ) {
        if( locale == null ) {
            LOCALE.remove();
        } else {
            LOCALE.set( locale );
        }
    }

    /**
     * Returns the locale of the client of the current thread.
     * @return the locale
     */
    @Nonnull
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        if( locale != null ) {
            return locale;
        }
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request != null && request.getHeader( "Accept-Language" ) != null ) {
            return request.getLocale();
        }
        return Locale.getDefault();
    }
}
