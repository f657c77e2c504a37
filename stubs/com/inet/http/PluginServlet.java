// Stand-in for the server platform's PluginServlet: a servlet of a plug-in with the path it is mounted at.
package com.inet.http;

import javax.annotation.Nonnull;

import jakarta.servlet.Servlet;

/**
 * A servlet that a plug-in registers; the host mounts it at {@link #getPathSpec()}.
 */
public interface PluginServlet extends Servlet {

    /**
     * Returns the path the servlet is mounted at, e.g. "/report" or "/report/*".
     * @return the path specification
     */
    @Nonnull
    String getPathSpec();
}
