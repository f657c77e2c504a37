// Small working replacement for the utility library's PairList: a list of value pairs.
package com.inet.lib.list;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A list of pairs in the order they were added.
 * @param <F> type of the first values
 * @param <S> type of the second values
 */
public class PairList<F, S> {

    private final ArrayList<F> firsts  = new ArrayList<>();

    private final ArrayList<S> seconds = new ArrayList<>();

    /**
     * Appends a pair.
     * @param first the first value
     * @param second the second value
     */
    public void add( F first, S second ) {
        firsts.add( first );
        seconds.add( second );
    }

    /**
     * Checks whether the pair is in the list.
     * @param first the first value
     * @param second the second value
     * @return true if found
     */
    public boolean contains( F first, S second ) {
        for( int i = 0; i < firsts.size(); i++ ) {
            if( Objects.equals( firsts.get( i ), first ) && Objects.equals( seconds.get( i ), second ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the count of pairs.
     * @return the size
     */
    public int size() {
        return firsts.size();
    }
}
