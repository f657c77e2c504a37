// Stand-in for the server platform's LocalizedKey: a key with its text for display.
package com.inet.config.structure.model;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key with its display text.
 */
public class LocalizedKey {

    private final String key;

    private final String displayName;

    /**
     * Creates the key.
     * @param key the key
     * @param displayName the display text, null to show the key
     */
    public LocalizedKey( @Nonnull String key, @Nullable String displayName ) {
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
     * Returns the display text.
     * @return the text
     */
    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj != null && obj.getClass() == getClass() && Objects.equals( key, ( (LocalizedKey)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return displayName;
    }
}
