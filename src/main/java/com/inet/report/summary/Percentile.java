package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Provides c-th percentile for a field. This class is not optimized in any way. It caches the whole population of
 * values to do calculation.
 * 
 *
 */
public class Percentile extends SummaryFunction
{
    private int percentile;

    private Comparator comparator;

    private ArrayList<Number> values;

    /**
     * Default constructor
     * 
     * @param percentile the pth percentile (i.e. 95th)
     * @param comparator the comparator to be used for sorting the values
     */
    public Percentile( int percentile, Comparator comparator )
    {
        if( percentile < 0 || percentile > 100 )
        {
            throw new IllegalArgumentException( "Argument pth must be between 0 and 100" );
        }
        this.percentile = percentile;
        this.comparator = comparator;
        this.values = new ArrayList<Number>();
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#accept(java.lang.Object, java.lang.Object)
     */
    @Override
    void accept( Object value, Object addColumnValue )
    {
        if( value instanceof Number )
        {
            values.add( (Number)value );
        }
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        if( values.isEmpty() )
        {
            return null;
        }
        final int n = values.size();
        // Sorted on every call because accept only appends; the comparator must handle the
        // accepted Number types.
        Collections.sort( values, comparator );
        // Value k (1-based) sits at percentile k * factor. Example: n = 3 gives factor 25, so the
        // positions are 25, 50 and 75.
        double factor = 100.0 / (n + 1);
        // Percentiles at or beyond the first and last position clamp to the ends.
        if( percentile <= factor )
        {
            return values.get( 0 );
        }
        if( percentile >= 100.0 - factor )
        {
            return values.get( n - 1 );
        }
        // Zero-based index of the position. Example: n = 3 and percentile 50 give d = 1, the
        // middle value; percentile 40 gives d = 0.6, the mean of the first two.
        double d = percentile / factor - 1;
        int i = (int)d;
        if( i == d )
        {
            return values.get( i );
        }
        if( i + 1 < n )
        {
            // Between two neighbours the mean is returned as a Double, while the other branches
            // return a stored value.
            return (values.get( i ).doubleValue() + values.get( i + 1 ).doubleValue()) / 2;
        }
        return values.get( n - 1 );
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        values.clear();
    }

}
