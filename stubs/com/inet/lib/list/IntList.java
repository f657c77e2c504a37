// Small working replacement for the utility library's IntList: a growing list of primitive int values.
package com.inet.lib.list;

import java.util.Arrays;

/**
 * A growable list of int values without boxing, with the access methods of a Vector.
 */
public class IntList implements Cloneable {

    private int[] data;

    private int   size;

    /**
     * Creates an empty list with a default capacity.
     */
    public IntList() {
        this( 10 );
    }

    /**
     * Creates an empty list.
     * @param capacity the initial capacity
     */
    public IntList( int capacity ) {
        data = new int[Math.max( capacity, 1 )];
    }

    /**
     * Creates a list with the values of another list.
     * @param other the list to copy
     */
    public IntList( IntList other ) {
        data = Arrays.copyOf( other.data, Math.max( other.size, 1 ) );
        size = other.size;
    }

    private void ensureCapacity( int min ) {
        if( min > data.length ) {
            data = Arrays.copyOf( data, Math.max( min, data.length * 2 ) );
        }
    }

    /**
     * Appends a value.
     * @param value the value
     */
    public void addElement( int value ) {
        ensureCapacity( size + 1 );
        data[size++] = value;
    }

    /**
     * Appends all values of another list.
     * @param other the values to append
     */
    public void addAll( IntList other ) {
        ensureCapacity( size + other.size );
        System.arraycopy( other.data, 0, data, size, other.size );
        size += other.size;
    }

    /**
     * Checks whether the value is in the list.
     * @param value the value
     * @return true if found
     */
    public boolean contains( int value ) {
        return indexOf( value ) >= 0;
    }

    /**
     * Returns the first index of the value.
     * @param value the value
     * @return the index or -1
     */
    public int indexOf( int value ) {
        for( int i = 0; i < size; i++ ) {
            if( data[i] == value ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value at the index.
     * @param index the index
     * @return the value
     */
    public int elementAt( int index ) {
        if( index >= size ) {
            throw new ArrayIndexOutOfBoundsException( index + " >= " + size );
        }
        return data[index];
    }

    /**
     * Replaces the value at the index.
     * @param value the new value
     * @param index the index
     */
    public void setElementAt( int value, int index ) {
        if( index >= size ) {
            throw new ArrayIndexOutOfBoundsException( index + " >= " + size );
        }
        data[index] = value;
    }

    /**
     * Removes the first occurrence of the value.
     * @param value the value
     * @return true if it was found
     */
    public boolean removeElement( int value ) {
        int idx = indexOf( value );
        if( idx < 0 ) {
            return false;
        }
        System.arraycopy( data, idx + 1, data, idx, size - idx - 1 );
        size--;
        return true;
    }

    /**
     * Returns the count of values.
     * @return the size
     */
    public int size() {
        return size;
    }

    /**
     * Returns the values as an array.
     * @return a new array
     */
    public int[] toArray() {
        return Arrays.copyOf( data, size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IntList clone() {
        return new IntList( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return Arrays.toString( toArray() );
    }
}
