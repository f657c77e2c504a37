// Stand-in for the platform's MemoryListener: told when the heap runs low and when it recovers.
package com.inet.cache;

/**
 * Receives the state of the heap from the {@link CacheManager}.
 */
public interface MemoryListener {

    /**
     * Called while the heap is low.
     * @param necessaryFreeSize the bytes that should be freed
     */
    void onLowMemory( long necessaryFreeSize );

    /**
     * Called when the heap is no longer low.
     */
    void onGoodMemory();
}
