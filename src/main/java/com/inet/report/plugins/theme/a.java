package com.inet.report.plugins.theme;

import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

import javax.annotation.Nonnull;

/**
 * Registers the style sheet of the reporting pages of the remote interface with the theme plug-in. The
 * theme classes are only loaded in this class, so the plug-in runs without the theme plug-in.
 */
public class a
{
    /**
     * Registers the theme resources if the theme plug-in is loaded.
     *
     * @param manager the plug-in manager
     */
    public static void f( @Nonnull ServerPluginManager manager )
    {
        if( manager.isPluginLoaded( "theme" ) )
        {
            manager.register( ThemeResource.class, new ThemeResource( "remotegui", a.class.getResource( "reporting.css" ) ) );
        }
    }
}
