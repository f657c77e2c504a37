package com.inet.report.rowsource;

/**
 * Base of the objects that stand for a group value in the row source: they compare themselves with other such
 * objects in a sort order.
 */
public abstract class RowSourceObject extends SortKey
{
    /**
     * Returns the group value.
     *
     * @return the value
     */
    public abstract Object getGroupValue();

    /**
     * Compares this object with another.
     *
     * @param object the other object
     * @param factor the sort order, e.g. 0 ascending, 1 descending
     * @return a negative number, zero or a positive number
     */
    public abstract int compareRowSourceObject( Object object, int factor );

    /**
     * Returns the sign of a sort order.
     *
     * @param order the sort order
     * @return 1 for ascending, -1 for descending, 0 for orders that keep the input order
     */
    static int getFactorForOrder( int order )
    {
        return sortDirection( order );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey()
    {
        // The group value serves as the sort key, so sorting by key sorts by group value.
        return getGroupValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWith( Object other, int type )
    {
        // The type of compareWith is passed on unchanged as the sort order factor of
        // compareRowSourceObject.
        return compareRowSourceObject( other, type );
    }
}
