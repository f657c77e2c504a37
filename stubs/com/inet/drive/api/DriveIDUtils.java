// Stand-in for the server platform's DriveIDUtils: the parts of drive ids.
package com.inet.drive.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Drive ids have the form "mountRootID/path"; this reads their parts.
 */
public class DriveIDUtils {

    /**
     * Returns the id of the mount root an id belongs to.
     * @param id the id
     * @return the mount root id, null if the id has none
     */
    @Nullable
    public static String getMountRootID( @Nonnull String id ) {
        int slash = id.indexOf( '/' );
        return slash > 0 ? id.substring( 0, slash ) : null;
    }
}
