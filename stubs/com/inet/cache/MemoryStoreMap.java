// Stand-in for the platform's MemoryStoreMap: a store map that keeps all values on the heap.
package com.inet.cache;

/**
 * A store map with all values on the heap.
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends AbstractStoreMap<K, V> {

    /**
     * Creates a map without timeout.
     */
    public MemoryStoreMap() {
        super( CacheStrategy.FrequentlyChanged );
    }

    /**
     * Creates a map with a timeout.
     * @param timeoutSeconds the time after which an unused entry is removed
     * @param resetOnAccess true if reading an entry starts its time again
     */
    public MemoryStoreMap( int timeoutSeconds, boolean resetOnAccess ) {
        this();
        setTimeout( timeoutSeconds, resetOnAccess );
    }

    @Override
    protected boolean isSwapping() {
        return false;
    }

    @Override
    protected void swapOut( K key, V value ) {
        throw new IllegalStateException( "A memory store does not swap" );
    }

    @Override
    protected V swapIn( K key ) {
        throw new IllegalStateException( "A memory store does not swap" );
    }

    @Override
    protected void swapRemove( K key ) {
        throw new IllegalStateException( "A memory store does not swap" );
    }

    @Override
    public long getSwapSize( K key ) {
        return 0;
    }

    @Override
    public long getSwapSize() {
        return 0;
    }
}
