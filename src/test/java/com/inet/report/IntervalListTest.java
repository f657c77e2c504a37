package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The ascending value list with tolerance that the grid layouts build their columns from.
 */
public class IntervalListTest {

    @Test
    public void addWithToleranceMapsNearValuesAndKeepsOrder() {
        IntervalList list = new IntervalList();
        assertEquals( 100, list.addWithTolerance( 100, 5 ) );
        assertEquals( 100, list.addWithTolerance( 97, 5 ) );
        assertEquals( 50, list.addWithTolerance( 50, 5 ) );
        assertEquals( 200, list.addWithTolerance( 200, 5 ) );
        assertEquals( 94, list.addWithTolerance( 94, 5 ) );
        assertEquals( 4, list.size() );
        int[] expected = { 50, 94, 100, 200 };
        for( int i = 0; i < expected.length; i++ ) {
            assertEquals( expected[i], list.get( i ) );
        }
    }
}
