package com.inet.report.summary;

import javax.annotation.Nonnull;

/**
 * A store that keeps one value for all rows, e.g. for a grand total.
 */
class SingleValueStore extends Store
{
    private Object       value;

    private final Object seed;

    /**
     * Creates the store.
     *
     * @param seed the value before a value is stored, may be null
     */
    SingleValueStore( Object seed )
    {
        this.seed = seed;
    }

    @Override
    public Object getValue( int rowNumber )
    {
        // The row number is ignored. Storing null brings back the seed.
        return value == null ? seed : value;
    }

    @Override
    public void addValue( Object value, int pos )
    {
        // The position is ignored; the last value stored wins for all rows.
        this.value = value;
    }

    @Override
    @Nonnull
    public Store createNewStoreOfSameType()
    {
        return new SingleValueStore( seed );
    }

    @Override
    public void reset()
    {
        value = null;
    }
}
