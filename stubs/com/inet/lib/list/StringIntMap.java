// Small working replacement for the utility library's StringIntMap: a map from strings to int values.
package com.inet.lib.list;

import java.util.HashMap;

/**
 * Maps strings to int values. A missing key gives {@link #NOT_FOUND}.
 */
public class StringIntMap {

    /** The value for a key that is not in the map. */
    public static final int NOT_FOUND = -1;

    private final HashMap<String, Integer> map = new HashMap<>();

    /**
     * Sets the value of a key.
     * @param key the key
     * @param value the value
     */
    public void put( String key, int value ) {
        map.put( key, Integer.valueOf( value ) );
    }

    /**
     * Returns the value of a key.
     * @param key the key
     * @return the value, or {@link #NOT_FOUND}
     */
    public int get( String key ) {
        Integer value = map.get( key );
        return value == null ? NOT_FOUND : value.intValue();
    }

    /**
     * Copies all entries of another map.
     * @param other the other map
     */
    public void putAll( StringIntMap other ) {
        map.putAll( other.map );
    }

    /**
     * Returns the count of keys.
     * @return the size
     */
    public int size() {
        return map.size();
    }
}
