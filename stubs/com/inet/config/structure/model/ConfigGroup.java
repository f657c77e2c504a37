// Stand-in for the server platform's ConfigGroup: a group of categories of the configuration.
package com.inet.config.structure.model;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of configuration categories with an icon.
 */
public class ConfigGroup extends ConfigStructureItem {

    private final URL icon;

    /**
     * Creates the group.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     * @param icon the icon, may be null
     */
    public ConfigGroup( int position, @Nonnull String key, @Nullable String displayName, @Nullable URL icon ) {
        super( position, key, displayName );
        this.icon = icon;
    }

    /**
     * Returns the icon.
     * @return the icon, may be null
     */
    @Nullable
    public URL getIcon() {
        return icon;
    }
}
