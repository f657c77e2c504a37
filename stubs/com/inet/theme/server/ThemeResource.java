// Stand-in for the server platform's ThemeResource: a style sheet part that a plug-in adds to a theme.
package com.inet.theme.server;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A style sheet resource for the theme of a web application.
 */
public class ThemeResource {

    private final String target;

    private final URL    resource;

    /**
     * Creates the resource.
     * @param target the web application
     * @param resource the style sheet
     */
    public ThemeResource( @Nonnull String target, @Nonnull URL resource ) {
        this.target = target;
        this.resource = resource;
    }

    /**
     * Returns the web application.
     * @return the target
     */
    @Nonnull
    public String getTarget() {
        return target;
    }

    /**
     * Returns the style sheet.
     * @return the URL
     */
    @Nonnull
    public URL getResource() {
        return resource;
    }
}
