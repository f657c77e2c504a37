package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides Nth Most Frequent values for a collection reference field
 */
public class NthMostFrequent extends SummaryFunction
{
    /**
     * Compared against the count of distinct values in result(); fewer distinct values than nth
     * gives null.
     */
    private int nth;

    private Comparator comparator;

    /**
     * Keyed by the comparator, so values it treats as equal share one count.
     */
    private TreeMap<Object, Integer> counts;

    /**
     * Default constructor
     * 
     * @param nth the "n"
     * @param comparator comparator
     */
    public NthMostFrequent( int nth, Comparator comparator )
    {
        if( nth < 1 )
        {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.nth = nth;
        this.comparator = comparator;
        this.counts = new TreeMap<Object, Integer>( comparator );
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

        // The first occurrence starts at 1 and each later one adds 1.
        Object current = counts.get( value );
        int count = (current == null ? 0 : (Integer)current);
        counts.put( value, ++count );
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        final int size = counts.size();
        if( size < nth )
        {
            return null;
        }

        // Sorted ascending by count. Among equal counts, the value that comes first in comparator
        // order sorts later, so it ranks higher. Example: a:2, b:3, c:2 sorts to c, a, b, and nth
        // 2 returns a.
        Map.Entry[] entries = counts.entrySet().toArray( new Map.Entry[size] );
        Arrays.sort( entries, new Comparator()
        {
            private int compareEntries( Map.Entry<Object, Integer> e1, Map.Entry<Object, Integer> e2 )
            {
                // The number of occurrences is the primary sort criteria
                int diff = e1.getValue() - e2.getValue();
                if( diff != 0 )
                {
                    return diff;
                }

                // In the case of a tie in the number of occurrences value, the comparator is used
                return comparator.compare( e2.getKey(), e1.getKey() );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareEntries( (Map.Entry<Object, Integer>)o1, (Map.Entry<Object, Integer>)o2 );
            }
        } );

        // The list is sorted. Take the Nth (from the end)
        return entries[size - nth].getKey();
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        counts.clear();
    }
}
