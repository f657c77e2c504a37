// Stand-in for the server platform's BooleanConfigProperty: a property of the configuration with a check box.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property edited with a check box.
 */
public class BooleanConfigProperty extends ConfigProperty {

    /**
     * Creates the property.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     * @param description the description
     * @param tooltip the tooltip
     * @param value the current value, "true" or "false"
     */
    public BooleanConfigProperty( int position, @Nonnull String key, @Nullable String displayName, @Nullable String description, @Nullable String tooltip,
                                  @Nullable String value ) {
        super( position, key, "Boolean", displayName, value, description != null ? description : tooltip, null );
    }
}
