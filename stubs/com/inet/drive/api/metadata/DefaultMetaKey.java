// Stand-in for the server platform's DefaultMetaKey: a meta data key whose label is its name.
package com.inet.drive.api.metadata;

import javax.annotation.Nonnull;

import com.inet.drive.api.feature.MetaKey;

/**
 * A meta data key whose label is its name.
 * @param <T> the type of the value
 */
public class DefaultMetaKey<T> extends MetaKey<T> {

    private final boolean internal;

    /**
     * Creates the key.
     * @param key the name
     * @param searchable true if the value is searched
     * @param visible true if the value is shown
     * @param internal true if the value is only for internal use
     */
    public DefaultMetaKey( @Nonnull String key, boolean searchable, boolean visible, boolean internal ) {
        super( key, searchable, visible );
        this.internal = internal;
    }

    /**
     * Returns whether the value is only for internal use.
     * @return true if internal
     */
    public boolean isInternal() {
        return internal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return getKey();
    }
}
