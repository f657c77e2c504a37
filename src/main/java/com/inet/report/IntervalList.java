package com.inet.report;

import java.io.Serializable;

/**
 *
 * This purpose is to add a number of values as intervals, the properties of intervals are
 * 1.list is ascending
 * 2.interval is defined by a start
 * 
 *
 */
public class IntervalList implements Serializable
{
    
    /**
     * Values sorted ascending.
     */
    private int[] values;
    /**
     * Only the first count entries of values are valid; the array itself may be larger.
     */
    private int count=0;

    /**
     * Gets the number of values in the list.
     * 
     * @return the number of values
     */
    public int size()
    {
        return count;
    }
    
    /**
     * Adds a value if it isn't already contained in the list and return the added or the existing value, depending on the tolerance.
     * <p>
     * Values which are next to each other by reason of the tolerance value can be used for mapping, thus values
     * that seem to be the same can be mapped to are only contained once in the list.
     * <p>
     * Examples: <br>
     * If tolerance is 5 and we add 100 the list has the content: <br>
     * {100} <br>
     * If we add 94 the resulting list is: <br>
     * {94 100}
     *
     * @param value the value to add
     * @param tolerance the tolerance
     * @return the added or the existing value
     */
    public int addWithTolerance( int value, int tolerance )
    {
        if( values == null )
        {
            // The array is created lazily; until the first add, values stays null and count is 0.
            values = new int[2];
            values[0]=value;
            count=1;
            return value;
        }
        int i=0;

        while(i<count)
        {
            int val = values[i];
            // The loop walks the ascending values and skips those more than tolerance below the
            // new value. The first value within ±tolerance is returned and nothing is inserted.
            if(value > val + tolerance)
            {
                i++;
                continue;
            }
            if(value<val-tolerance)
            {
                // A value more than tolerance below the current entry is inserted at index i,
                // which keeps the list ascending.
                break;
            }
            return val;
        }
        int newCount = count+1;
        if(newCount>values.length) {
            // create larger array and copy values
            int[] values2 = new int[Math.max(values.length<<1, newCount)];
            System.arraycopy( values, 0, values2, 0, i );
            if(i<count)
            {
                System.arraycopy( values, i, values2, i+1, count-i );
            }
            values=values2;
        } else {
            // insert value into existing array
            if( i < count)
            {
                System.arraycopy( values, i, values, i+1, count-i );
            }
        }
        values[i]= value;
        count++;
        return value;
    }
    
    /**
     * Inserts a value to the specified index and able to grow the array.
     * 
     * @param index the index to insert the new value
     * @param value the new value.
     */
    private void insertAt(int index, int value)
    {
        int newCount = count+1;
        if(newCount>values.length) {
            // create larger array and copy values
            int[] values2 = new int[Math.max(values.length<<1, newCount)];
            System.arraycopy( values, 0, values2, 0, index );
            if(index<count)
            {
                System.arraycopy( values, index, values2, index+1, count-index );
            }
            values=values2;
        } else {
            // insert value into existing array
            if( index < count)
            {
                System.arraycopy( values, index, values, index+1, count-index );
            }
        }
        values[index]= value;
        count++;
    }

    /**
     * Add a new Value based of a base value, the difference is set to length and tolerance.
     * 
     * @param value the value to add
     * @param base the base value
     * @param length the wanted difference of the new value
     * @param tolerance the tolerance
     * @return the new value or if the tolerance range pass the old value
     */
    int addAfterBase( int value, int base, int length, int tolerance )
    {
        // If base is not in the list, indexOfValue returns -1 and the search starts at 0.
        int i = indexOfValue( base )+1;
        // The value is raised to at least base + length; for example, base 100 with length 20
        // turns 110 into 120.
        if(value<base+length)
        {
            value=base+length;
        }
        while(i<count)
        {
            int val = values[i];
            if(value > val + tolerance)
            {
                i++;
                continue;
            }
            if(value<val-tolerance)
            {
                break;
            }
            return val;
        }
        insertAt(i, value);
        return value;
    }
    
    /**
     * Gets the index of a value.
     * 
     * @param value the value to find
     * @return the wanted index or -1 if the value isn't in the list of values.
     */
    int indexOfValue(int value)
    {
        if( values != null)
        {
            for( int i=0;i < count; i++ )
            {
                if(value==values[i])
                {
                    return i;
                }
                // Because the list is ascending, the search stops early once a larger value is
                // passed.
                if(value<values[i])
                {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Appends the value to the end of the list. It is necessary that value > last();
     * No assertion will be done.
     * Example:<br>
     * {1 2 3} append(4) --> {1 2 3 4}
     *
     * @param value the value to append
     *
     */
    public void append( int value )
    {
        // This does not check the order; appending a value not above last() breaks the ascending
        // order that the searches rely on.
        if(values==null) {
            values=new int[2];
            values[0]=value;
            count=1;
            return;
        }

        int newCount = count+1;
        if(newCount>values.length) {
            // create larger array and copy values
            int[] values2 = new int[Math.max(values.length<<1, newCount)];
            System.arraycopy( values, 0, values2, 0, count );
            values=values2;
        }
        values[count]= value;
        count++;
    }

    /**
     * Get the value at specified index.
     *
     * @param index index to look at
     * @return the value at index
     * @throws RuntimeException if index out the bounds
     */
    public int get( int index )
    {
        if(index>=0 && index<count) {
            return values[index];
        } else {
            throw new RuntimeException( "index out the bounds: "+index );
        }
    }

    /**
     * Get the last index such that values[index] <= value.
     *
     * @param value to test
     * @return the last index such that values[index] <= value, or -1 if there is none.
     */
    int floorIndex( int value )
    {
        int i=-1;
        if( values != null )
        {
            for( i=0; i < count; i++ )
            {
                if(value<values[i])
                {
                    break;
                }
            }
            // The loop stops at the first larger value, and stepping back one gives the floor. A
            // value below every entry gives -1, and one above all gives count - 1.
            i--;
        }
        return i;
    }

    /**
     * Get the last value.
     *
     * @return the last value
     */
    int last()
    {
        // An empty list returns 0, which cannot be told apart from a stored 0.
        return count>0 ? values[count-1] : 0;
    }

}
