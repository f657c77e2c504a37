// Stand-in for the server platform's PermissionUrlObject: the access rights to a file.
package com.inet.permissions.url;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * The access rights of the current process to a file.
 */
public class PermissionUrlObject {

    /** The right to read. */
    public static final int READ    = 1;

    /** The right to write. */
    public static final int WRITE   = 2;

    /** The right to execute. */
    public static final int EXECUTE = 4;

    private final Path      path;

    PermissionUrlObject( @Nonnull Path path ) {
        this.path = path;
    }

    /**
     * Checks rights.
     * @param rights a combination of {@link #READ}, {@link #WRITE} and {@link #EXECUTE}
     * @return true if all are given
     */
    public boolean checkAccess( int rights ) {
        if( ( rights & READ ) != 0 && !Files.isReadable( path ) ) {
            return false;
        }
        if( ( rights & WRITE ) != 0 && !Files.isWritable( path ) ) {
            return false;
        }
        return ( rights & EXECUTE ) == 0 || Files.isExecutable( path );
    }
}
