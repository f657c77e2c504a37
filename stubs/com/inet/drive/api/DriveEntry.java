// Stand-in for the server platform's DriveEntry: a file or folder of the drive.
package com.inet.drive.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.drive.api.feature.MetaKey;

/**
 * A file or folder of the drive with its features, such as its content.
 */
public interface DriveEntry {

    /**
     * Returns the id.
     * @return the id
     */
    @Nonnull
    String getID();

    /**
     * Returns the name.
     * @return the name
     */
    @Nonnull
    String getName();

    /**
     * Checks for a feature.
     * @param feature the feature type
     * @return true if the entry has it
     */
    boolean hasFeature( @Nonnull Class<?> feature );

    /**
     * Returns a feature.
     * @param feature the feature type
     * @param <T> the feature type
     * @return the feature, null if the entry has it not
     */
    @Nullable
    <T> T getFeature( @Nonnull Class<T> feature );

    /**
     * Returns a meta data value.
     * @param key the key
     * @param <T> the type of the value
     * @return the value, null if not set
     */
    @Nullable
    <T> T getMetaData( @Nonnull MetaKey<T> key );
}
