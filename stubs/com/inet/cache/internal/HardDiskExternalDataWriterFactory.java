// Stand-in for the platform's HardDiskExternalDataWriterFactory: the default directory of the disk caches.
package com.inet.cache.internal;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Gives the default directory of the disk caches: "reportcache" in the temporary directory.
 */
public class HardDiskExternalDataWriterFactory {

    /**
     * Returns the default directory.
     * @return the directory
     */
    @Nonnull
    public static File getDefaultDir() {
        return new File( System.getProperty( "java.io.tmpdir" ), "reportcache" );
    }
}
