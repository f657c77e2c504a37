// Small working replacement for the utility library's ProxyHttpServletRequest: request values as a client behind a reverse proxy sees them.
package com.inet.shared.servlet;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Gives request values as the client sees them when a reverse proxy forwards the requests.
 */
public class ProxyHttpServletRequest {

    /**
     * Returns the context path; a proxy may give its own prefix in the header X-Forwarded-Prefix.
     * @param request the request
     * @return the context path, "" for the root
     */
    @Nonnull
    public static String getContextPath( @Nonnull HttpServletRequest request ) {
        String prefix = request.getHeader( "X-Forwarded-Prefix" );
        String context = request.getContextPath();
        if( context == null ) {
            context = "";
        }
        if( prefix == null || prefix.trim().isEmpty() ) {
            return context;
        }
        prefix = prefix.trim();
        if( !prefix.startsWith( "/" ) ) {
            prefix = "/" + prefix;
        }
        if( prefix.endsWith( "/" ) ) {
            prefix = prefix.substring( 0, prefix.length() - 1 );
        }
        return prefix + context;
    }
}
