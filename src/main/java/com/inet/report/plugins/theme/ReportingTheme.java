package com.inet.report.plugins.theme;

import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

import javax.annotation.Nonnull;

/**
 * Registers the style sheet of the reporting pages of the remote interface with the theme plug-in. The
 * theme classes are only loaded in this class, so the plug-in runs without the theme plug-in.
 */
public class ReportingTheme
{
    /**
     * Registers the theme resources if the theme plug-in is loaded.
     *
     * @param manager the plug-in manager
     */
    public static void register( @Nonnull ServerPluginManager manager )
    {
        // ThemeResource is used only after this check, so its class is not needed while the theme
        // plug-in is absent.
        if( manager.isPluginLoaded( "theme" ) )
        {
            // The style sheet is looked up next to this class, in the same package.
            manager.register( ThemeResource.class, new ThemeResource( "remotegui", ReportingTheme.class.getResource( "reporting.css" ) ) );
        }
    }
}
