package com.inet.report.rowsource;

/**
 * Marker value, that always will be smaller than any other object in compare method.
 *
 */
public class ComparableValue implements Comparable<Object>
{

    /**
     * The single shared instance. The private constructor prevents any other instance.
     */
    public static final ComparableValue MARKER = new ComparableValue();

    private ComparableValue()
    {
    }

    @Override
    public int compareTo( Object o )
    {
        // Sorts before every other object and equals only itself.
        if( o == this ) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean equals( Object o )
    {
        return o == this;
    }

    @Override
    public int hashCode()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "";
    }

}
