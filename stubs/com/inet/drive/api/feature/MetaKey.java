// Stand-in for the server platform's MetaKey: the key of a meta data value of a drive entry.
package com.inet.drive.api.feature;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key of a meta data value of a drive entry.
 * @param <T> the type of the value
 */
public abstract class MetaKey<T> {

    private final String  key;

    private final boolean searchable;

    private final boolean visible;

    /**
     * Creates the key.
     * @param key the name
     * @param searchable true if the value is searched
     * @param visible true if the value is shown
     */
    protected MetaKey( @Nonnull String key, boolean searchable, boolean visible ) {
        this.key = key;
        this.searchable = searchable;
        this.visible = visible;
    }

    /**
     * Returns the name.
     * @return the name
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Returns whether the value is searched.
     * @return true if searched
     */
    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Returns whether the value is shown.
     * @return true if shown
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns the label for display.
     * @return the label
     */
    @Nonnull
    public abstract String getLabel();

    /**
     * Returns a value as text for display.
     * @param value the value
     * @return the text
     */
    @Nonnull
    public String formatValue( @Nullable Object value ) {
        return value == null ? "" : String.valueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return key;
    }
}
