package com.inet.report.summary;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * A store that keeps one value for each group: a value applies from its row to the row before the next value.
 */
class GroupStore extends Store
{
    /**
     * The keys are the start rows, kept sorted so floorEntry finds the group of any row.
     */
    private final TreeMap<Integer, Object> values = new TreeMap<>();

    private final Object                   seed;

    /**
     * Creates the store.
     *
     * @param seed the value before the first stored value, may be null
     */
    GroupStore( Object seed )
    {
        this.seed = seed;
    }

    @Override
    public Object getValue( int rowNumber )
    {
        // This is the value with the highest start row not above the row; e.g. with values at rows
        // 0 and 5, row 3 reads the value of row 0. A row before the first key, or a stored null,
        // gives the seed.
        Map.Entry<Integer, Object> entry = values.floorEntry( Integer.valueOf( rowNumber ) );
        return entry == null || entry.getValue() == null ? seed : entry.getValue();
    }

    @Override
    public void addValue( Object value, int pos )
    {
        // A second value for the same row replaces the first one.
        values.put( Integer.valueOf( pos ), value );
    }

    @Override
    @Nonnull
    public Store createNewStoreOfSameType()
    {
        return new GroupStore( seed );
    }

    @Override
    public void reset()
    {
        values.clear();
    }
}
