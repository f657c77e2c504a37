// Stand-in for the server platform's RootServletPriorityMatch: a servlet that offers to answer requests to the root, with its priority.
package com.inet.http;

import javax.annotation.Nullable;

/**
 * The answer of a {@link RootServletProvider}: the servlet for a root request and its priority;
 * the match with the highest priority wins.
 */
public class RootServletPriorityMatch {

    private final int     priority;

    @Nullable
    private final PluginServlet servlet;

    /**
     * Creates the match.
     * @param priority the priority, higher wins
     * @param servlet the servlet, null for no match
     */
    public RootServletPriorityMatch( int priority, @Nullable PluginServlet servlet ) {
        this.priority = priority;
        this.servlet = servlet;
    }

    /**
     * Returns the priority.
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the servlet.
     * @return the servlet, null for no match
     */
    @Nullable
    public PluginServlet getServlet() {
        return servlet;
    }
}
