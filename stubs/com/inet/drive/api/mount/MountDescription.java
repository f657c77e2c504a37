// Stand-in for the server platform's MountDescription: a folder mounted into the drive for a user.
package com.inet.drive.api.mount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * A mount of the drive.
 */
public class MountDescription {

    private final GUID id;

    private final GUID userId;

    /**
     * Creates the description.
     * @param id the id of the mount
     * @param userId the owner, null for a shared mount
     */
    public MountDescription( @Nonnull GUID id, @Nullable GUID userId ) {
        this.id = id;
        this.userId = userId;
    }

    /**
     * Returns the id.
     * @return the id
     */
    @Nonnull
    public GUID getID() {
        return id;
    }

    /**
     * Returns the owner.
     * @return the user id, null for a shared mount
     */
    @Nullable
    public GUID getUserID() {
        return userId;
    }
}
