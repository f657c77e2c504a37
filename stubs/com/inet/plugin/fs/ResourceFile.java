// Stand-in for the platform's ResourceFile: a file or directory of the installation.
package com.inet.plugin.fs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A file or directory of the installation.
 */
public class ResourceFile {

    private final File file;

    /**
     * Creates the resource.
     * @param file the file
     */
    public ResourceFile( @Nonnull File file ) {
        this.file = file;
    }

    /**
     * Returns a file below this directory.
     * @param name the relative name
     * @return the child
     */
    @Nonnull
    public ResourceFile createChild( @Nonnull String name ) {
        return new ResourceFile( new File( file, name ) );
    }

    /**
     * Checks whether the file exists.
     * @return true if it exists
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * Returns the URL of the file.
     * @return the file URL
     * @throws MalformedURLException if no URL can be made
     */
    @Nonnull
    public URL getURL() throws MalformedURLException {
        return file.toURI().toURL();
    }

    /**
     * Returns the path.
     * @return the path
     */
    @Override
    public String toString() {
        return file.getPath();
    }
}
