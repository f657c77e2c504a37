// Stand-in for the server platform's ClientTimezone: the time zone of the client of the current thread.
package com.inet.http.servlet;

import java.util.TimeZone;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The time zone of the client: the request parameter or cookie "timezone" of the current request,
 * else the default time zone.
 */
public class ClientTimezone {

    /**
     * Returns the time zone of the client.
     * @return the time zone
     */
    @Nonnull
    public static TimeZone getTimeZone() {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request != null ) {
            String id = request.getParameter( "timezone" );
            if( id == null && request.getCookies() != null ) {
                for( jakarta.servlet.http.Cookie cookie : request.getCookies() ) {
                    if( "timezone".equals( cookie.getName() ) ) {
                        id = cookie.getValue();
                    }
                }
            }
            if( id != null && !id.isEmpty() ) {
                return TimeZone.getTimeZone( id );
            }
        }
        return TimeZone.getDefault();
    }
}
