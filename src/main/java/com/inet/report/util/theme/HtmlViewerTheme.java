package com.inet.report.util.theme;

import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

import javax.annotation.Nonnull;

/**
 * Registers the style sheet of the HTML viewer with the theme plug-in. The caller checks that the theme
 * plug-in is loaded.
 */
public class HtmlViewerTheme
{
    /**
     * Registers the theme resources of the HTML viewer.
     *
     * @param manager the plug-in manager
     */
    public static void register( @Nonnull ServerPluginManager manager )
    {
        // The style sheet is looked up next to this class in its package, under the theme name
        // "htmlviewer".
        manager.register( ThemeResource.class, new ThemeResource( "htmlviewer", HtmlViewerTheme.class.getResource( "htmlviewer.css" ) ) );
    }
}
