package com.inet.report.rowsource;

/**
 * The comparator for the values of summaries and group keys, with the static comparisons that the row source objects
 * use.
 */
public class m extends CollationComparator
{
    /**
     * Returns whether two values are equal.
     *
     * @param a the first value
     * @param b the second value
     * @return true if equal
     */
    static boolean F( Object a, Object b )
    {
        return equalValues( a, b );
    }

    /**
     * Returns a hash code of a value that is consistent with {@link #F(Object, Object)} for strings.
     *
     * @param value the value
     * @return the hash code
     */
    static int dw( String value )
    {
        return collationHash( value );
    }

    /**
     * Compares two strings with the collation.
     *
     * @param a the first string
     * @param b the second string
     * @return a negative number, zero or a positive number
     */
    static int T( String a, String b )
    {
        return compareText( a, b );
    }

    /**
     * Compares two values with a sort order.
     *
     * @param a the first value
     * @param b the second value
     * @param order the sort order, e.g. 0 ascending, 1 descending
     * @return a negative number, zero or a positive number
     */
    static int c( Object a, Object b, int order )
    {
        return compareValues( a, b, order );
    }
}
