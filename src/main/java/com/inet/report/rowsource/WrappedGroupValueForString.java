package com.inet.report.rowsource;

import com.inet.annotations.InternalApi;

/**
 * Wrap string group names so they cannot have reference numbers which could mix with the object storage
 *
 * @internal
 */
@InternalApi
public class WrappedGroupValueForString extends RowSourceObject
{
    private String value;

    private int hash = 0;

    /** {@inheritDoc} */
    @Override
    public Object getGroupValue()
    {
        return value;
    }

    /**
     * Sets the group value.
     *
     * @param obj the new group value.
     */
    public void setGroupValue( String obj )
    {
        value = obj;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Computed lazily and cached; a hash of 0 is recomputed on every call. setGroupValue does
        // not clear the cache, so the value must be set before hashing.
        if( hash == 0 )
        {
            hash = CollationComparator.collationHash( value );
        }
        return hash;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object object )
    {
        // Equality is a comparison with factor 0.
        return this.compareRowSourceObject( object, 0 ) == 0;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Long values are cut to their first 100 characters.
        if( value.length() > 100 )
        {
            return value.substring( 0, 100 );
        }
        else
        {
            return value;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int compareRowSourceObject( Object obj, int factor )
    {
        if( obj instanceof WrappedGroupValueForString )
        {
            // Two wrapped strings compare with compareText, with the sign set by the order factor. Other
            // objects go through compareValues.
            return RowSourceObject.getFactorForOrder( factor )
                * CollationComparator.compareText( value, ( (WrappedGroupValueForString)obj ).value );
        }
        return CollationComparator.compareValues( value, obj, factor );
    }
}
