// Stand-in for the platform's DataMapEntry: an entry of a store map with its remaining time.
package com.inet.cache;

import java.util.Map;

/**
 * An entry of a store map that also tells how long it stays.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface DataMapEntry<K, V> extends Map.Entry<K, V> {

    /**
     * Returns the time until the entry times out.
     * @return milliseconds, Long.MAX_VALUE if it never times out
     */
    long timeout();
}
