// Stand-in for the platform's CacheTimeoutListener: told when an entry of a store map times out.
package com.inet.cache;

/**
 * Receives the entries that a store map removes because their time ran out.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CacheTimeoutListener<K, V> {

    /**
     * Called after an entry was removed because its time ran out.
     * @param key the key
     * @param value the value
     */
    void timeout( K key, V value );
}
