/*
 * Keeps up to nth accepted values in a list sorted ascending by the comparator and reports the
 * last of them, which is the nth value in comparator order. Each accept inserts by binary search
 * and drops the tail once the list grows past nth, so the list holds the nth smallest values seen.
 * Equal values take separate slots, and null values are ignored.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An ordered NTH largest field.
 * 
 *
 */
public class NthLargest extends SummaryFunction
{
    private int nth;

    private Comparator comparator;

    private ArrayList values;

    /**
     * Default constructor
     * 
     * @param nth the "n"
     * @param comparator comparator
     */
    public NthLargest( int nth, Comparator comparator )
    {
        if( nth < 1 )
        {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.nth = nth;
        this.comparator = comparator;
        this.values = new ArrayList( nth + 1 );
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#accept(java.lang.Object, java.lang.Object)
     */
    @Override
    void accept( Object value, Object addColumnValue )
    {
        if( value == null )
        {
            return;
        }
        int index = Collections.binarySearch( values, value, comparator );
        if( index < 0 )
        {
            index = -index - 1; // Insertion point
        }
        int size = values.size();
        // A value that sorts past the end of a full list can never enter it. With nth=2 and the
        // list [3,5], accepting 7 returns here.
        if( index == size && size >= nth )
        {
            // The value is greater than the largest. Nothing to do
            return;
        }
        values.add( index, value );
        size++;
        if( size > nth )
        {
            // Dropping the largest entry brings the list back to nth entries. For example, [3,5]
            // plus 4 becomes [3,4,5] and then [3,4].
            values.remove( size - 1 );
        }
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        final int size = values.size();
        if( size < nth )
        {
            // Fewer than nth non-null values have been seen, so there is no result yet.
            return null;
        }
        return values.get( size - 1 );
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
