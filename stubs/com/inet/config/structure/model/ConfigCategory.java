// Stand-in for the server platform's ConfigCategory: a category of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A category of the configuration with the key of its help page.
 */
public class ConfigCategory extends ConfigStructureItem {

    private final String helpKey;

    /**
     * Creates the category.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     * @param helpKey the key of the help page
     */
    public ConfigCategory( int position, @Nonnull String key, @Nullable String displayName, @Nullable String helpKey ) {
        super( position, key, displayName );
        this.helpKey = helpKey;
    }

    /**
     * Returns the key of the help page.
     * @return the key, may be null
     */
    @Nullable
    public String getHelpKey() {
        return helpKey;
    }
}
