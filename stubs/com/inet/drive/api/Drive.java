// Stand-in for the server platform's Drive: the drive, here the files of a local directory.
package com.inet.drive.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.BaseLocator;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;

/**
 * The drive. The stand-in serves the files of the directory that the system property
 * {@value #DIRECTORY_PROPERTY} names, by default "drive" in the installation directory; the id of
 * an entry is its path below that directory.
 */
public class Drive {

    /** The system property with the directory of the drive. */
    public static final String  DIRECTORY_PROPERTY = "report.drive";

    private static final Drive  INSTANCE           = new Drive();

    private final File          root;

    private final DrivePermissionChecker checker;

    private Drive() {
        String dir = System.getProperty( DIRECTORY_PROPERTY );
        root = dir != null && !dir.isEmpty() ? new File( dir ) : new File( BaseLocator.getBaseDirectory().toString(), "drive" );
        checker = new DrivePermissionChecker( root );
    }

    /**
     * Returns the drive.
     * @return the instance
     */
    @Nonnull
    public static Drive getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the checker of rights.
     * @return the checker
     */
    @Nonnull
    public DrivePermissionChecker getPermissionChecker() {
        return checker;
    }

    /**
     * Finds an entry by its path.
     * @param path the path, parts separated by '/'
     * @return the entry, null if there is none
     */
    @Nullable
    public DriveEntry resolve( @Nonnull String path ) {
        String p = path.startsWith( "/" ) ? path.substring( 1 ) : path;
        for( String part : p.split( "/" ) ) {
            if( part.equals( ".." ) ) {
                return null;
            }
        }
        File file = new File( root, p );
        return file.exists() ? new FileEntry( p, file ) : null;
    }

    /**
     * An entry for a local file.
     */
    private static class FileEntry implements DriveEntry {

        private final String id;

        private final File   file;

        FileEntry( String id, File file ) {
            this.id = id;
            this.file = file;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public boolean hasFeature( Class<?> feature ) {
            return feature == Content.class && file.isFile();
        }

        @Override
        public <T> T getFeature( Class<T> feature ) {
            if( !hasFeature( feature ) ) {
                return null;
            }
            Content content = new Content() {
                @Override
                public InputStream getInputStream() throws IOException {
                    return Files.newInputStream( file.toPath() );
                }
            };
            return feature.cast( content );
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public <T> T getMetaData( MetaKey<T> key ) {
            // a local file has only the meta data of the file system
            if( key == MetaData.MODIFIED ) {
                return (T)Long.valueOf( file.lastModified() );
            }
            if( key == MetaData.FILETYPE ) {
                return (T)DriveFileTypeHandler.getSuffix( file.getName() );
            }
            return null;
        }
    }
}
