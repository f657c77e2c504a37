package com.inet.report.rowsource;

import com.inet.annotations.InternalApi;

/**
 * This class is to be used for defining group sort "Original, Keep Values Together" and "Original, On Change of Value".
 *
 * @internal
 */
@InternalApi
public class OriginalObject extends RowSourceObject
{
    /**
     * The value is to be used when group sort is "Original, Keep Values Together".
     */
    public static final int ORIGINAL_KEEP_VALUE_TOGETHER = 0;

    /**
     * The value is to be used when group sort is "Original, On Change of Value".
     */
    public static final int ORIGINAL_ON_CHANGE_OF_VALUE = 1;

    private Object groupValue;

    private final int type;

    private RowRange rowRange;

    /**
     * While this initializer runs the field still holds 0, so the call returns 0 and null group
     * values always hash to 0.
     */
    private static int nullGroupHash = new OriginalObject( 0 ).hashCode();

    /**
     * Creates OriginalObject. This class is to be used for defining group sort.
     *
     * @param type grouping type, either {@link #ORIGINAL_KEEP_VALUE_TOGETHER} or
     *            {@link #ORIGINAL_ON_CHANGE_OF_VALUE}
     */
    public OriginalObject( int type )
    {
        switch( type )
        {
            case ORIGINAL_KEEP_VALUE_TOGETHER :
            case ORIGINAL_ON_CHANGE_OF_VALUE :
                this.type = type;
                break;

            default :
                throw new IllegalArgumentException( "Unknown original type." );
        }
    }

    /**
     * Applies the value on which the current record is to be grouped.
     *
     * @param value object that defines group grouping
     */
    public void setGroupValue( Object value )
    {
        groupValue = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroupValue()
    {
        return groupValue;
    }

    /**
     * Set minimum and maximum (initially both are equal to the given one) number of rows wherein the same group value
     * is observed.
     *
     * @param rowNumber the row number
     */
    public void setRowNumber( int rowNumber )
    {
        rowRange = new RowRange( rowNumber );
    }

    /**
     * Overlapping ranges compare as 0, and disjoint ranges are ordered by position. Both objects
     * need setRowNumber first, since rowRange is null until then.
     */
    private int compareRowRanges( OriginalObject other )
    {
        if( this.rowRange.min > other.rowRange.max )
        {
            return 1;
        }
        else if( this.rowRange.max < other.rowRange.min )
        {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object )
    {
        // For "On Change of Value" this has side effects. Equal values whose ranges touch are
        // merged, and the other object then shares this range instance. Equal values with a gap
        // stay unequal, so a recurring value after a change starts a new group. hashCode depends
        // only on the value.
        boolean packed = false;
        if( object instanceof OriginalObject )
        {
            OriginalObject other = (OriginalObject)object;
            switch( type )
            {
                // Other types cannot occur because the constructor rejects them.
                default :
                case ORIGINAL_KEEP_VALUE_TOGETHER :
                {
                    return CollationComparator.equalValues( getGroupValue(), other.getGroupValue() );
                }

                case ORIGINAL_ON_CHANGE_OF_VALUE :
                {
                    if( CollationComparator.equalValues( getGroupValue(), ((OriginalObject)object).getGroupValue() ) )
                    {
                        // Both ends are checked because the other object may already span several
                        // rows.
                        if( this.rowRange.isAdjacent( other.rowRange.min ) )
                        {
                            this.rowRange.include( other.rowRange.min );
                            this.rowRange.max = Math.max( this.rowRange.max, other.rowRange.max );
                            other.rowRange = this.rowRange;
                            packed = true;
                        }
                        if( this.rowRange.isAdjacent( other.rowRange.max ) )
                        {
                            this.rowRange.include( other.rowRange.max );
                            this.rowRange.min = Math.min( this.rowRange.min, other.rowRange.min );
                            other.rowRange = this.rowRange;
                            packed = true;
                        }
                    }
                }
            }
        }
        return packed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if( groupValue == null )
        {
            return nullGroupHash;
        }
        return groupValue.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        String gValue = "OriginalSort: " + groupValue;
        return gValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object object, int factor )
    {
        if( object instanceof OriginalObject )
        {
            return compareRowRanges( (OriginalObject)object );
        }

        // Any other type sorts before this object.
        return -1;
    }

    private static class RowRange
    {
        private int min;

        private int max;

        private RowRange( int rowNumber )
        {
            this.min = rowNumber;
            this.max = rowNumber;
        }

        /**
         * Grows the range by at most one row per end and throws on a larger step. Callers check
         * isAdjacent first.
         */
        private void include( int rowNumber )
        {
            if( this.min > rowNumber )
            {
                if( Math.abs( this.min - rowNumber ) > 1 )
                {
                    throw new IllegalArgumentException( "The step is more than one" );
                }
                this.min = rowNumber;
            }
            if( this.max < rowNumber )
            {
                if( Math.abs( rowNumber - this.max ) > 1 )
                {
                    throw new IllegalArgumentException( "The step is more than one" );
                }
                this.max = rowNumber;
            }
        }

        /**
         * Rows inside the range or one step outside count as adjacent. For example, range 3..5
         * accepts 2 through 6.
         */
        private boolean isAdjacent( int rowNumber )
        {
            if( this.min > rowNumber )
            {
                return Math.abs( this.min - rowNumber ) <= 1;
            }
            if( this.max < rowNumber )
            {
                return Math.abs( rowNumber - this.max ) <= 1;
            }
            return true;
        }
    }

    /**
     * The helper method which returns <code>OriginalObject</code>.
     *
     * @param sortType the group sort type; 5 selects "Original, On Change of Value", every other value "Original, Keep
     *            Values Together"
     * @param keyObj the group value
     * @param rowNumber the row number
     * @return the group object for original sort
     */
    public static OriginalObject getOriginalObject( int sortType, Object keyObj, int rowNumber )
    {
        int type = ORIGINAL_KEEP_VALUE_TOGETHER;
        if( sortType == 5 )
        {
            type = ORIGINAL_ON_CHANGE_OF_VALUE;
        }

        OriginalObject so = new OriginalObject( type );
        so.setGroupValue( keyObj );
        so.setRowNumber( rowNumber - 1 ); // rows are numbered from 1 but initial row number must be zero based
        return so;
    }

}
