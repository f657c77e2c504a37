// Stand-in for the server platform's ServletErrorHandlerProvider: a plug-in's sender of error pages.
package com.inet.http.error;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Sends error pages; of the registered providers the one with the highest priority for a request
 * sends the page.
 */
public interface ServletErrorHandlerProvider {

    /**
     * Returns how well this provider fits the request.
     * @param request the request
     * @param response the response
     * @param exception the error
     * @return the priority, higher wins
     */
    int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable exception );

    /**
     * Sends the error page.
     * @param request the request
     * @param response the response
     * @param exception the error
     */
    void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable exception );
}
