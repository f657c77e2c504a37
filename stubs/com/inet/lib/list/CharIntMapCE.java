// Small working replacement for the utility library's CharIntMapCE: a cache from char codes to int values.
package com.inet.lib.list;

import java.util.Arrays;

/**
 * Maps chars to int values with a fixed default for missing chars. Backed by an array that grows
 * up to the largest char put into it.
 */
public class CharIntMapCE {

    private int[]     values;

    private final int defaultValue;

    /**
     * Creates the map.
     * @param capacity the initial count of chars
     * @param defaultValue the value of a char that was never put
     */
    public CharIntMapCE( int capacity, int defaultValue ) {
        this.defaultValue = defaultValue;
        values = new int[Math.max( capacity, 1 )];
        Arrays.fill( values, defaultValue );
    }

    /**
     * Sets the value of a char.
     * @param ch the char
     * @param value the value
     */
    public void put( char ch, int value ) {
        if( ch >= values.length ) {
            int old = values.length;
            values = Arrays.copyOf( values, Math.max( ch + 1, old * 2 ) );
            Arrays.fill( values, old, values.length, defaultValue );
        }
        values[ch] = value;
    }

    /**
     * Returns the value of a char.
     * @param ch the char code
     * @return the value, or the default value
     */
    public int get( int ch ) {
        return ch >= 0 && ch < values.length ? values[ch] : defaultValue;
    }
}
