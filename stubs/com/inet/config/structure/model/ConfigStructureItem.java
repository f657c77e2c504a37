// Stand-in for the server platform's configuration structure: the common part of its items, a position, a key and a display text.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item of the configuration structure; items are ordered by position, then key.
 */
public abstract class ConfigStructureItem implements Comparable<ConfigStructureItem> {

    private final int    position;

    private final String key;

    private final String displayName;

    /**
     * Creates the item.
     * @param position the position
     * @param key the key
     * @param displayName the display text, may be null
     */
    protected ConfigStructureItem( int position, @Nonnull String key, @Nullable String displayName ) {
        this.position = position;
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * Returns the position.
     * @return the position
     */
    public int getPosition() {
        return position;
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
     * @return the text, may be null
     */
    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( ConfigStructureItem o ) {
        int c = Integer.compare( position, o.position );
        return c != 0 ? c : key.compareTo( o.key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigStructureItem && obj.getClass() == getClass() && compareTo( (ConfigStructureItem)obj ) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return position * 31 + key.hashCode();
    }
}
