// Stand-in for the server platform's ConfigAction: a button of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A button of the configuration that starts an action.
 */
public class ConfigAction {

    private final String key;

    private final String displayName;

    /**
     * Creates a button whose key is its text.
     * @param displayName the text
     */
    public ConfigAction( @Nonnull String displayName ) {
        this( displayName, displayName );
    }

    /**
     * Creates a button.
     * @param key the key of the action
     * @param displayName the text
     */
    public ConfigAction( @Nonnull String key, @Nullable String displayName ) {
        this.key = key;
        this.displayName = displayName != null ? displayName : key;
    }

    /**
     * Returns the key.
     * @return the key
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Returns the text.
     * @return the text
     */
    @Nonnull
    public String getDisplayName() {
        return displayName;
    }
}
