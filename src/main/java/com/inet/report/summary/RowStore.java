package com.inet.report.summary;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A store that keeps one value for each row, e.g. for a running total.
 */
class RowStore extends Store
{
    private Object[]     values;

    private final Object seed;

    /**
     * The highest row stored so far, -1 while the store is empty.
     */
    private int          last = -1;

    /**
     * Creates the store.
     *
     * @param capacity the expected number of rows
     * @param seed the value of rows without a value, may be null
     */
    RowStore( int capacity, Object seed )
    {
        this.values = new Object[Math.max( 1, capacity )];
        this.seed = seed;
    }

    @Override
    public Object getValue( int rowNumber )
    {
        if( rowNumber < 0 || last < 0 ) {
            return seed;
        }
        // Rows after the last stored row read its value; e.g. with last 4, row 9 reads row 4. A
        // row in a gap reads as the seed.
        int row = Math.min( rowNumber, last );
        Object value = values[row];
        return value == null ? seed : value;
    }

    @Override
    public void addValue( Object value, int pos )
    {
        if( pos < 0 ) {
            return;
        }
        if( pos >= values.length ) {
            // The array grows to at least pos + 1 and at least doubles; e.g. length 4 and pos 10
            // give length 11.
            values = Arrays.copyOf( values, Math.max( pos + 1, values.length * 2 ) );
        }
        values[pos] = value;
        last = Math.max( last, pos );
    }

    @Override
    @Nonnull
    public Store createNewStoreOfSameType()
    {
        // The new store takes the current length as its capacity, so it starts with any growth
        // already done.
        return new RowStore( values.length, seed );
    }

    @Override
    public void reset()
    {
        // The array keeps its grown size; only the contents are cleared.
        Arrays.fill( values, null );
        last = -1;
    }
}
