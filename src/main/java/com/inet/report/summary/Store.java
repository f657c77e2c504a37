package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.SummaryField;

import javax.annotation.Nonnull;

/**
 * A {@link Store} collects the results of the
 * {@link SummaryField#getSummaryOperation()}. Thus it
 * represents the main data component of a summary. The data always is of type {@link Object} and is accessed by the
 * row number of the underlying table.
 */
@InternalApi
public abstract class Store
{

    static Store create( SummaryField field, int rows, Object storeSeed )
    {
        // No field gives no store.
        if( field == null )
        {
            return null;
        }

        if( field.getRunningTotal() )
        {
            if( field.getChangeField() == null )
            {
                // Running totals without a change field keep a value per row. The size comes from
                // the row count, or 512 when the count is negative.
                return new RowStore( rows >= 0 ? rows : 512, storeSeed );
            }
            return new GroupStore( storeSeed );
        }
        // Group summaries and change-field summaries use the same kind of store as running totals
        // that have a change field.
        if( field.getChangeField() != null || field.getGroup() != null )
        {
            return new GroupStore( storeSeed );
        }

        // All other summaries, those with no group and no change field, use this remaining kind of
        // store.
        return new SingleValueStore( storeSeed );
    }

    /**
     * Returns the store value for the given table row.
     * 
     * @param rowNumber the row number to access a value for.
     * @return This is a raw {@link Object} that is returned by the summary function. Normally this will be a Number but
     *         it can be anything that the summary function can handle.
     */
    abstract public Object getValue( int rowNumber );

    /**
     * Adds a single value to the store at the given table row.
     * 
     * @param value a value computed previously by the summary function.
     * @param pos the row number the value belongs to.
     */
    public abstract void addValue( Object value, int pos );

    /**
     * Creates a new store instance of the same type.
     * 
     * @return a new store instance of the same type as this.
     */
    @Nonnull
    public abstract Store createNewStoreOfSameType();

    /**
     * Resets the store before a new sequence of {@link #addValue(Object, int)} calls.
     */
    public abstract void reset();

}
