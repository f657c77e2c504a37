// Stand-in for the server platform's PersistenceEntry: a stored value in the tree of the persistence, a file below its directory.
package com.inet.persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry of the persistence. It may hold a value and have children; the value is stored in the
 * file "value" of the directory of the entry.
 */
public class PersistenceEntry {

    private static final String VALUE = "value";

    private final File          dir;

    PersistenceEntry( @Nonnull File dir ) {
        this.dir = dir;
    }

    /**
     * Returns the name.
     * @return the last part of the path
     */
    @Nonnull
    public String getName() {
        return dir.getName();
    }

    /**
     * Returns a child entry; it exists once a value is stored in it or below it.
     * @param path the relative path, parts separated by '/'
     * @return the entry
     */
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String path ) {
        File f = dir;
        for( String part : path.split( "/" ) ) {
            if( part.isEmpty() || part.equals( "." ) ) {
                continue;
            }
            if( part.equals( ".." ) || part.indexOf( '\\' ) >= 0 ) {
                throw new IllegalArgumentException( "Invalid persistence path: " + path );
            }
            f = new File( f, part );
        }
        return new PersistenceEntry( f );
    }

    /**
     * Returns the children.
     * @return the child entries, empty if none
     */
    @Nonnull
    public List<PersistenceEntry> getChildren() {
        List<PersistenceEntry> list = new ArrayList<>();
        File[] files = dir.listFiles( File::isDirectory );
        if( files != null ) {
            for( File f : files ) {
                list.add( new PersistenceEntry( f ) );
            }
        }
        return list;
    }

    /**
     * Opens the value.
     * @return the stream, null if no value is stored
     * @throws UncheckedIOException if it can't be opened
     */
    @Nullable
    public InputStream getInputStream() {
        File file = new File( dir, VALUE );
        try {
            return file.isFile() ? Files.newInputStream( file.toPath() ) : null;
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Stores a value.
     * @param in the data, null to delete the value
     * @throws IOException if it can't be stored
     */
    public void setInputStream( @Nullable InputStream in ) throws IOException {
        if( in == null ) {
            deleteValue();
            return;
        }
        Files.createDirectories( dir.toPath() );
        Files.copy( in, new File( dir, VALUE ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Stores a text as UTF-8.
     * @param value the text
     */
    public void setString( @Nonnull String value ) {
        try {
            Files.createDirectories( dir.toPath() );
            Files.write( new File( dir, VALUE ).toPath(), value.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Deletes the value; the children stay.
     */
    public void deleteValue() {
        try {
            Files.deleteIfExists( new File( dir, VALUE ).toPath() );
            String[] rest = dir.list();
            if( rest != null && rest.length == 0 ) {
                Files.deleteIfExists( dir.toPath() );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
