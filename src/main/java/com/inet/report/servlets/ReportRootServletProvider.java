/*
 * Decides whether the reporting servlet answers requests at the server root. The match is fixed
 * once in the constructor. It is priority 0 with the given servlet when the core plugin id is
 * "reporting", and no match otherwise.
 */
package com.inet.report.servlets;

import com.inet.http.RootServletPriorityMatch;
import com.inet.http.RootServletProvider;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;

public class ReportRootServletProvider implements RootServletProvider {
	@Nonnull
    private final RootServletPriorityMatch rootServletMatch;

    public ReportRootServletProvider(ReportPluginServlet servlet) {
    	if( "reporting".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
    	{
    		rootServletMatch = new RootServletPriorityMatch( 0, servlet );
    	}
    	else
    	{
    		rootServletMatch = RootServletProvider.NO_MATCH;
    	}
    }

    @Override
    public @Nonnull
    RootServletPriorityMatch getRootServletMatch( @Nonnull String path, @Nonnull HttpServletRequest request ) {
        // Paths under "/.well-known/" return no match whatever the core plugin is.
        if( path.startsWith( "/.well-known/" ) )
        {
            return RootServletProvider.NO_MATCH;
        }

        return rootServletMatch;
    }

}
