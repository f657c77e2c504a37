// Stand-in for the platform's HardDiskStoreMap: a store map that writes its values to files.
package com.inet.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;

/**
 * A store map that writes each value to a file in a directory of its own; the files are deleted
 * with their entries and when the JVM ends.
 * @param <K> the key type
 * @param <V> the value type
 */
public class HardDiskStoreMap<K, V> extends AbstractStoreMap<K, V> {

    private static final AtomicLong COUNTER = new AtomicLong();

    private final File              dir;

    private final Map<K, File>      files   = new HashMap<>();

    private long                    nextId;

    /**
     * Creates a map in the default directory.
     * @param strategy how values are kept in memory
     */
    public HardDiskStoreMap( @Nonnull CacheStrategy strategy ) {
        this( null, strategy );
    }

    /**
     * Creates a map.
     * @param root the directory for the files, null for the default directory
     * @param strategy how values are kept in memory
     */
    public HardDiskStoreMap( @Nullable File root, @Nonnull CacheStrategy strategy ) {
        super( strategy );
        File base = root != null ? root : HardDiskExternalDataWriterFactory.getDefaultDir();
        dir = new File( base, "store" + ProcessHandle.current().pid() + "_" + COUNTER.incrementAndGet() );
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new UncheckedIOException( new IOException( "Directory " + dir + " can't be created" ) );
        }
        dir.deleteOnExit();
    }

    @Override
    protected boolean isSwapping() {
        return true;
    }

    @Override
    protected synchronized void swapOut( K key, V value ) {
        File file = files.computeIfAbsent( key, k -> new File( dir, ( nextId++ ) + ".bin" ) );
        try {
            Files.write( file.toPath(), Serialization.toBytes( value ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        file.deleteOnExit();
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected synchronized V swapIn( K key ) {
        File file = files.get( key );
        if( file == null || !file.isFile() ) {
            return null;
        }
        try {
            return (V)Serialization.fromBytes( Files.readAllBytes( file.toPath() ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    protected synchronized void swapRemove( K key ) {
        File file = files.remove( key );
        if( file != null ) {
            try {
                Files.deleteIfExists( file.toPath() );
            } catch( IOException e ) {
                file.deleteOnExit();
            }
        }
    }

    @Override
    public synchronized long getSwapSize( K key ) {
        File file = files.get( key );
        return file == null ? 0 : file.length();
    }

    @Override
    public synchronized long getSwapSize() {
        long size = 0;
        for( File file : files.values() ) {
            size += file.length();
        }
        return size;
    }
}
