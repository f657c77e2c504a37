// Stand-in for the platform's BaseLocator: the installation directory of the server.
package com.inet.classloader;

import java.io.File;

import javax.annotation.Nonnull;

import com.inet.plugin.fs.ResourceFile;

/**
 * Locates the installation directory: the directory that the system property
 * {@value #BASE_DIRECTORY_PROPERTY} names, else the working directory.
 */
public class BaseLocator {

    /** The system property with the installation directory. */
    public static final String BASE_DIRECTORY_PROPERTY = "report.home";

    /**
     * Returns the installation directory.
     * @return the directory
     */
    @Nonnull
    public static ResourceFile getBaseDirectory() {
        String dir = System.getProperty( BASE_DIRECTORY_PROPERTY );
        if( dir == null || dir.isEmpty() ) {
            dir = System.getProperty( "user.dir" );
        }
        return new ResourceFile( new File( dir ).getAbsoluteFile() );
    }
}
