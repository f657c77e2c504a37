// Small working replacement for the utility library's MutableInteger: an int value that can be changed in place.
package com.inet.lib.objects;

/**
 * An int holder that can be changed in place, e.g. as a counter in a map.
 */
public class MutableInteger {

    /** The value. */
    public int value;

    /**
     * Creates the holder.
     * @param value the start value
     */
    public MutableInteger( int value ) {
        this.value = value;
    }

    /**
     * Adds one.
     * @return the new value
     */
    public int increase() {
        return ++value;
    }

    /**
     * Subtracts one.
     * @return the new value
     */
    public int decrease() {
        return --value;
    }

    /**
     * Returns the value.
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return Integer.toString( value );
    }
}
