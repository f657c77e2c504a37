// Stand-in for the server platform's RootServletProvider: offers a servlet for requests to the root of the server.
package com.inet.http;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Offers a servlet for requests that no plug-in servlet path matches.
 */
public interface RootServletProvider {

    /** The answer for no match. */
    RootServletPriorityMatch NO_MATCH = new RootServletPriorityMatch( Integer.MIN_VALUE, null );

    /**
     * Returns the servlet for a request.
     * @param path the path of the request
     * @param request the request
     * @return the match, {@link #NO_MATCH} if this provider has no servlet for it
     */
    @Nonnull
    RootServletPriorityMatch getRootServletMatch( @Nonnull String path, @Nonnull HttpServletRequest request );
}
