package com.inet.report.summary;

import com.inet.report.SummaryField;

import javax.annotation.Nonnull;

/**
 * Returns summary results stored for different purposes depending on the field kind.
 * 
 */
public abstract class SummaryResults {
    
    /**
     * Creates an appropriate result holding implementation for the given summary field.
     * The returned instance holds all results depending to the given {@link SummaryField}.
     *  
     * @param s the summary field which results should be stored.
     * @param initialCapacity the initial capacity for implementations that extend a list.
     * @param emptyResult the object to return if the query no result.
     * @return A new {@link SummaryResults} instance to store results of the given field.
     */
    static SummaryResults create(SummaryField s, int initialCapacity, Object emptyResult) {

        // A null field yields null, not a results holder.
        if (s == null) {
            return null;
        }
        
        // Running totals without a change field keep one value for every row. With a change field
        // they keep values only at the rows where one was stored.
        if (s.getRunningTotal()) {
            if (s.getChangeField() == null) {
                // A negative capacity falls back to 512.
                return new SummaryRowValues(initialCapacity >= 0 ? initialCapacity : 512, emptyResult);                
            } else {
                return new SummaryValueArray(emptyResult);
            }
        }

        // Without a change field and without a group there is a single value that is valid for all
        // rows.
        if (s.getChangeField() == null && s.getGroup() == null) {
            return new SummaryConstantResults(emptyResult);
        }

        return new SummaryValueArray(emptyResult);
    }
    
    /**
     * Puts a result object for a given row position.
     * 
     * @param result The result.
     * @param rowPosition the row position
     */
    public abstract void put(Object result, int rowPosition);
    
    /**
     * Gets a result for a given row position.
     * 
     * @param rowPosition the row position.
     * @return the result or default value if absent or <code>null</code>.
     */
    public abstract Object get(int rowPosition);
    
    /**
     * Reset all values stored before.
     */
    public abstract void reset();
    
    /**
     * Creates a new empty instance of the same kind with the same default value.
     * @return the new instance
     */
    public abstract @Nonnull SummaryResults createEmpty();

    /**
     * Sets the result for a row.
     *
     * @param result the result
     * @param rowPosition the row, 0 based
     */
    public void setResult( Object result, int rowPosition )
    {
        put( result, rowPosition );
    }

    /**
     * Returns the result that applies to a row.
     *
     * @param rowPosition the row, 0 based
     * @return the result
     */
    public Object getResult( int rowPosition )
    {
        return get( rowPosition );
    }

    /**
     * Returns the result that applies to a row.
     *
     * @param rowPosition the row, 0 based
     * @return the result
     */
    public Object getValue( int rowPosition )
    {
        return get( rowPosition );
    }
}
