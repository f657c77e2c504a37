// Small working replacement for the utility library's IntStack: a stack of primitive int values.
package com.inet.lib.list;

import java.util.Arrays;
import java.util.EmptyStackException;

/**
 * A stack of int values without boxing.
 */
public class IntStack {

    private int[] data = new int[8];

    private int   size;

    /**
     * Pushes a value.
     * @param value the value
     */
    public void push( int value ) {
        if( size == data.length ) {
            data = Arrays.copyOf( data, size * 2 );
        }
        data[size++] = value;
    }

    /**
     * Removes the top value.
     * @return the removed value
     */
    public int pop() {
        if( size == 0 ) {
            throw new EmptyStackException();
        }
        return data[--size];
    }

    /**
     * Returns the top value without removing it.
     * @return the top value
     */
    public int peek() {
        if( size == 0 ) {
            throw new EmptyStackException();
        }
        return data[size - 1];
    }

    /**
     * Replaces the top value.
     * @param value the new top value
     * @return the replaced value
     */
    public int popPush( int value ) {
        int old = peek();
        data[size - 1] = value;
        return old;
    }

    /**
     * Returns the count of values.
     * @return the size
     */
    public int size() {
        return size;
    }

    /**
     * Removes all values.
     */
    public void clear() {
        size = 0;
    }
}
