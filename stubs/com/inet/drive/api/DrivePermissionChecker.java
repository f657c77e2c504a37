// Stand-in for the server platform's drive permission checker: whether the current user has a right on a drive entry.
package com.inet.drive.api;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Checks rights on drive entries. The stand-in drive holds local files, so a right is given if the
 * file of the entry can be read.
 */
public class DrivePermissionChecker {

    private final File root;

    DrivePermissionChecker( @Nonnull File root ) {
        this.root = root;
    }

    /**
     * Checks a right.
     * @param id the id of the entry
     * @param inherited true to check only the inherited rights
     * @param permissionTypeName the kind of right
     * @return true if given
     */
    public boolean hasPermission( @Nonnull String id, boolean inherited, @Nonnull String permissionTypeName ) {
        File file = new File( root, id );
        return file.canRead();
    }
}
