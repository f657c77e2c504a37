// Stand-in for the server platform's MountManager: the mounts of the drive.
package com.inet.drive.api.mount;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * Holds the mounts of the drive.
 */
public class MountManager {

    private static final MountManager           INSTANCE = new MountManager();

    private final Map<GUID, MountDescription>   mounts   = new ConcurrentHashMap<>();

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static MountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a mount.
     * @param description the mount
     */
    public void addMount( @Nonnull MountDescription description ) {
        mounts.put( description.getID(), description );
    }

    /**
     * Returns a mount.
     * @param id the id
     * @return the mount, null if there is none with the id
     */
    @Nullable
    public MountDescription getMountDescription( @Nonnull GUID id ) {
        return mounts.get( id );
    }
}
