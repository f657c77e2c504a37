package com.inet.report.rowsource;

import com.inet.annotations.InternalApi;

/**
 * SummaryObject holds summary data for summaries which are displayed in groups header or footer that are sorted "by
 * summary order".
 *
 * @internal
 */
@InternalApi
public class SummaryObject extends RowSourceObject
{
    private Object groupValue;

    private boolean isOther;

    private String otherFormula;

    private int number;

    private String otherName;

    /**
     * isOther is false and groupValue is null while this runs, so the field stays 0 and null
     * summaries hash to 0.
     */
    private static int nullGroupHash = new SummaryObject().hashCode();

    /**
     * Set the value of summary for the group, like the totalsum of a group or the minimum or maximum of a group.<br>
     *
     * @param sum the value of summary
     */
    public void setGroupValue( Object sum )
    {
        groupValue = sum;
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
     * Set whether the result contains the other entries. Other entries are the entries which don't meet the
     * condition (&quot;Show the Other Entries in a Group&quot;).
     *
     * @param b if the entry is other list true, else false
     */
    public void setIsOther( boolean b )
    {
        this.isOther = b;
    }

    /**
     * Returns the indicator of containing the other entries.
     *
     * @return return true if the result containes other entries
     */
    public boolean getIsOther()
    {
        return isOther;
    }

    /**
     * Defines the string to convert to other entries.
     *
     * @param ft the string for other to be
     */
    public void setOtherFormula( String ft )
    {
        this.otherFormula = ft;
    }

    /**
     * Returns the string to convert to other entries.
     *
     * @return the string for the "other" item
     */
    public String getOtherFormula()
    {
        return otherFormula;
    }

    /**
     * Set the position of the group.
     *
     * @param number the position of the group
     */
    public void setNumber( int number )
    {
        this.number = number;
    }

    /**
     * Returns the position of the group.
     *
     * @return the position as number
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * After the "other" rule, position number decides in ascending order whatever the factor is.
     * The factor applies only to the summary value when the numbers tie.
     */
    private int compareSummaries( SummaryObject so, int ascending )
    {
        // Other Entry shows always at last. Even when the sorting order is descending report.
        if( isOther )
        {
            if( so.getIsOther() )
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
        if( so.getIsOther() )
        {
            return -1;
        }
        if( number < so.getNumber() )
        {
            return -1;
        }
        if( number > so.getNumber() )
        {
            return 1;
        }
        return CollationComparator.compareValues( getGroupValue(), so.getGroupValue(), ascending );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object )
    {
        if( object instanceof SummaryObject )
        {
            SummaryObject so = (SummaryObject)object;
            // All "other" entries equal one another whatever their value, and never equal a
            // regular entry.
            if( isOther && so.getIsOther() )
            {
                return true;
            }
            else if( isOther || so.getIsOther() )
            {
                return false;
            }
            return CollationComparator.equalValues( getGroupValue(), ((SummaryObject)object).getGroupValue() );
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if( isOther )
        {
            // All "other" entries equal one another, so they share one hash.
            return 0;
        }
        else
        {
            if( groupValue == null )
            {
                return nullGroupHash;
            }
            return groupValue.hashCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        if( isOther )
        {
            return "Other";
        }
        else
        {
            String gValue = "BySummary: " + groupValue;
            return gValue;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object object, int factor )
    {
        if( object instanceof SummaryObject )
        {
            return compareSummaries( (SummaryObject)object, factor );
        }

        // Any other type sorts before this object.
        return -1;
    }

    /**
     * Returns the title of the other entries.
     *
     * @return other entries appended title
     */
    public String getOtherName()
    {
        return otherName;
    }

    /**
     * Sets the title of the other entries.
     *
     * @param otherName other entries appended title
     */
    public void setOtherName( String otherName )
    {
        this.otherName = otherName;
    }
}
