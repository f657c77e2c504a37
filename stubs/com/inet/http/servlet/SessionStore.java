// Stand-in for the server platform's SessionStore: the HTTP request that the current thread works on.
package com.inet.http.servlet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Holds the HTTP request of the current thread. The host sets it around each request; worker
 * threads of a request get it through their session.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Sets the request of the current thread.
     * @param request the request, null to remove it
     */
    public static void setHttpServletRequest( @Nullable HttpServletRequest request ) {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    /**
     * Returns the request of the current thread.
     * @return the request, null outside a request
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /**
     * Returns the session of the request, creating it if needed.
     * @return the session, null outside a request
     */
    @Nullable
    public static HttpSession getHttpSession() {
        return getHttpSession( true );
    }

    /**
     * Returns the session of the request.
     * @param create true to create a session if there is none
     * @return the session, null outside a request or if there is none and none is created
     */
    @Nullable
    public static HttpSession getHttpSession( boolean create ) {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }

    /**
     * Returns the address of the client; a proxy may give it in the header X-Forwarded-For.
     * @return the address, "127.0.0.1" outside a request (a call from this machine)
     */
    @Nonnull
    public static String getRemoteAddr() {
        HttpServletRequest request = REQUEST.get();
        if( request == null ) {
            return "127.0.0.1";
        }
        return request.getRemoteAddr();
    }
}
