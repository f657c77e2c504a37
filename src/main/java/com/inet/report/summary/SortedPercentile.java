package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Provides c-th percentile for a field. Values are kept sorted by the applicable comparator.
 *
 */
public class SortedPercentile extends SummaryFunction
{
    private int percentile;

    private Comparator comparator;

    /**
     * Always sorted by the comparator, so result needs no sort.
     */
    private ArrayList<Number> values;

    /**
     * Default constructor
     * 
     * @param percentile the pth percentile (i.e. 95th)
     * @param comparator the comparator to be used for sorting the values
     */
    public SortedPercentile( int percentile, Comparator comparator )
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
            // Binary search gives the insertion point; an equal value is inserted at the matched
            // index, next to its equals.
            int index = Collections.binarySearch( values, value, comparator );
            if( index < 0 )
            {
                index = -index - 1; // Insertion point
            }
            values.add( index, (Number)value );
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
        // Same positions as Percentile: value k (1-based) sits at k * factor. Example: n = 4 gives
        // 20, 40, 60 and 80.
        double factor = 100.0 / (n + 1);
        if( percentile <= factor )
        {
            return values.get( 0 );
        }
        if( percentile >= 100.0 - factor )
        {
            return values.get( n - 1 );
        }
        // Example: n = 4 and percentile 50 give d = 1.5, so the mean of the second and third
        // values is returned.
        double d = percentile / factor - 1;
        int i = (int)d;
        if( i == d )
        {
            return values.get( i );
        }
        if( i + 1 < n )
        {
            // The mean is a Double, while the other branches return a stored value.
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
