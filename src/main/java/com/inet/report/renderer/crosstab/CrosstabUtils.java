package com.inet.report.renderer.crosstab;

/**
 * Helpers for the sizes of cross tab grids.
 */
public final class CrosstabUtils {

    /**
     * Only static helpers, so no instances.
     */
    private CrosstabUtils() {
    }

    /**
     * Sums a range of sizes.
     *
     * @param sizes the sizes
     * @param from the first index
     * @param to the index after the last
     * @return the sum
     */
    public static int sum( int[] sizes, int from, int to ) {
        // The range is half open: from is included and to is not.
        return CrossTabArrays.sum( sizes, from, to );
    }
}
