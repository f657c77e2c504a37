// Stand-in for the server platform's PluginServlet: a servlet of a plug-in with the path it is mounted at.
package com.inet.http;

import java.io.IOException;

import javax.annotation.Nonnull;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A servlet that a plug-in registers; the host mounts it at {@link #getPathSpec()} and hands it the
 * HTTP requests of that path.
 */
public interface PluginServlet {

    /**
     * Called once before the first request.
     * @param config the configuration of the servlet
     * @throws ServletException if the servlet can't start
     */
    void init( @Nonnull ServletConfig config ) throws ServletException;

    /**
     * Answers a request.
     * @param req the request
     * @param res the response
     * @throws ServletException if the request fails
     * @throws IOException if writing fails
     */
    void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res ) throws ServletException, IOException;

    /**
     * Called once when the servlet is taken out of service.
     */
    void destroy();

    /**
     * Returns the path the servlet is mounted at, e.g. "/report" or "/report/*".
     * @return the path specification
     */
    @Nonnull
    String getPathSpec();
}
