package com.inet.report.renderer.html;

/**
 * Identity is the id alone. The label is not part of equals or hashCode, so it may be set while
 * the RowId is a map key.
 */
public class RowId
{

    private int id;

    private String label;

    /**
     * @param id
     *            internal uniq id to identify a row
     */
    public RowId( int id )
    {
        this.id = id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( !(obj instanceof RowId) )
        {
            return false;
        }
        RowId other = (RowId)obj;
        return other.id == id;
    }

    /**
     * Set id for anchor html tag
     *
     * @param label
     *            the id for the anchor html tag
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the id for anchor html tag, or null if it is not set
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return uniq row id
     */
    public int getId()
    {
        return id;
    }
}
