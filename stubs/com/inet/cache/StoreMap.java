// Stand-in for the platform's StoreMap: a map whose entries may time out and whose values may be swapped out of memory.
package com.inet.cache;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map whose entries may time out and whose values may be kept outside of the heap. Its entry set
 * holds {@link DataMapEntry} objects.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface StoreMap<K, V> extends Map<K, V> {

    /**
     * Sets the time after which an unused entry is removed.
     * @param seconds the time, 0 or less for no timeout
     * @param resetOnAccess true if reading an entry starts its time again
     */
    void setTimeout( int seconds, boolean resetOnAccess );

    /**
     * Starts the time of an entry again.
     * @param key the key
     */
    void resetTimeout( @Nonnull K key );

    /**
     * Adds a listener for timed out entries.
     * @param listener the listener
     */
    void addTimeoutListener( @Nonnull CacheTimeoutListener<K, V> listener );

    /**
     * Returns a value only if it is in memory, without reading it from the swap.
     * @param key the key
     * @return the value or null
     */
    @Nullable
    V getIfInMemory( @Nonnull K key );

    /**
     * Returns the bytes that a value takes outside of the heap.
     * @param key the key
     * @return bytes
     */
    long getSwapSize( @Nonnull K key );

    /**
     * Returns the bytes that all values take outside of the heap.
     * @return bytes
     */
    long getSwapSize();
}
