package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An ordered list of "moving to the front" counted values.
 */
public class FrequencyRankList extends SummaryFunction
{
    private int nth;

    private Comparator comparator;

    /**
     * Orders by count ascending, with ties broken by reversed comparator order. This is the same
     * ranking as NthMostFrequent.
     */
    private class CountedValue implements Comparable
    {
        private Object value;

        private int count;

        CountedValue( Object value )
        {
            this.value = value;
            this.count = 1;
        }

        public int compareByCount( CountedValue cv )
        {
            int diff = this.count - cv.count;
            if( diff != 0 )
            {
                return diff;
            }

            // In the case of a tie in the number of occurrences, the comparator is used
            return comparator.compare( cv.value, this.value );
        }

        void increment()
        {
            count++;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo( Object o )
        {
            return this.compareByCount( (CountedValue)o );
        }
    };

    /**
     * Kept in ascending compareByCount order, so the most frequent value is last and the result is
     * read from the end.
     */
    private ArrayList<CountedValue> entries;

    /**
     * Default constructor
     * 
     * @param nth the "n"
     * @param comparator comparator
     */
    public FrequencyRankList( int nth, Comparator comparator )
    {
        if( nth < 1 )
        {
            throw new IllegalArgumentException( "param 'nth' must be >= 1" );
        }
        this.nth = nth;
        this.comparator = comparator;
        this.entries = new ArrayList<CountedValue>();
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
        final int size = entries.size();
        // Linear scan; values the comparator calls equal are counted as one entry.
        for( int i = 0; i < size; i++ )
        {
            CountedValue cv = entries.get( i );
            int diff = comparator.compare( cv.value, value );
            if( diff == 0 )
            {
                cv.increment();
                // Only this entry grew, so carrying it toward the end restores the order.
                moveUp( i + 1 );
                return;
            }
        }
        // A new entry has the lowest possible count, so it starts at the front and passes every
        // entry that ranks below it.
        entries.add( 0, new CountedValue( value ) );
        moveUp( 1 );
    }

    /**
     * Moves entries higher in frequency.
     * 
     * @param index the index of the entry that has been incremented
     */
    private void moveUp( int index )
    {
        // Carries the entry at index - 1 toward the end while it ranks above its right neighbour.
        // It stops at the first neighbour that ranks higher, because the rest is already ordered.
        for( int i = index; i < entries.size(); i++ )
        {
            CountedValue current = entries.get( i );
            CountedValue previous = entries.get( i - 1 );
            int diff = previous.compareByCount( current );
            if( diff > 0 )
            {
                // The current value needs to "move up"
                entries.set( i, previous );
                entries.set( i - 1, current );
            }
            else
            {
                // No need to continue
                break;
            }
        }
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        final int size = entries.size();
        if( size < nth )
        {
            return null;
        }
        // Nth from the end; fewer entries than nth gives null.
        return entries.get( size - nth ).value;
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        entries.clear();
    }
}
