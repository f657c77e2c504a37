package com.inet.report.renderer.doc.layout;

import java.util.Arrays;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Helpers of the layout of columns.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * @param values a set of positions
     * @return the positions, sorted
     */
    @Nonnull
    public static int[] toIntArray( @Nonnull Set<Integer> values ) {
        int[] result = new int[values.size()];
        int i = 0;
        for( Integer value : values ) {
            result[i++] = value.intValue();
        }
        Arrays.sort( result );
        return result;
    }
}
