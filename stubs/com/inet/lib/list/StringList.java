// Small working replacement for the utility library's StringList: a list of strings with case-insensitive lookups.
package com.inet.lib.list;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ArrayList of strings with the access methods of a Vector and case-insensitive lookups.
 */
public class StringList extends ArrayList<String> {

    /**
     * Creates an empty list.
     */
    public StringList() {
        super();
    }

    /**
     * Creates an empty list.
     * @param capacity the initial capacity
     */
    public StringList( int capacity ) {
        super( capacity );
    }

    /**
     * Creates a list with the given strings.
     * @param values the strings
     */
    public StringList( String[] values ) {
        super( Arrays.asList( values ) );
    }

    /**
     * Appends all given strings.
     * @param values the strings
     * @return true if the list changed
     */
    public boolean addAll( String[] values ) {
        return addAll( Arrays.asList( values ) );
    }

    /**
     * Appends a string.
     * @param value the string
     */
    public void addElement( String value ) {
        add( value );
    }

    /**
     * Returns the string at the index.
     * @param index the index
     * @return the string
     */
    public String elementAt( int index ) {
        return get( index );
    }

    /**
     * Returns the first index of a string, ignoring case.
     * @param value the string
     * @return the index or -1
     */
    public int indexOfIgnoreCase( String value ) {
        for( int i = 0; i < size(); i++ ) {
            String s = get( i );
            if( s == null ? value == null : s.equalsIgnoreCase( value ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks whether the list holds the string, ignoring case.
     * @param value the string
     * @return true if found
     */
    public boolean containsIgnoreCase( String value ) {
        return indexOfIgnoreCase( value ) >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] toArray() {
        return toArray( new String[size()] );
    }
}
