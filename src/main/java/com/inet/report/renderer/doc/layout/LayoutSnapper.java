package com.inet.report.renderer.doc.layout;

import javax.annotation.Nonnull;

/**
 * Joins column boundaries that lie closer than a tolerance: the edges on the right boundary move to the left one, so
 * that no narrow columns come from elements that are placed nearly but not exactly below each other.
 */
public class LayoutSnapper {

    /**
     * Twips per centimeter.
     */
    private static final double TWIPS_PER_CM = 1440 / 2.54;

    @Nonnull
    private final LayoutTree tree;

    private final int tolerance;

    /**
     * @param tree the layout tree
     * @param toleranceCm the largest distance of boundaries that are joined, in centimeters
     */
    public LayoutSnapper( @Nonnull LayoutTree tree, double toleranceCm ) {
        this.tree = tree;
        // For example, 0.1 cm is 56.69 twips, rounded to 57. A tolerance of 0 joins nothing.
        this.tolerance = (int)Math.round( toleranceCm * TWIPS_PER_CM );
    }

    /**
     * Joins the close boundaries.
     */
    public void run() {
        int[] boundaries = tree.getColumnBoundaries();
        // The last boundary is included. Only node edges move, so the root keeps its right edge as
        // a boundary.
        for( int i = 1; i < boundaries.length; i++ ) {
            int gap = boundaries[i] - boundaries[i - 1];
            if( gap > 0 && gap < tolerance && tree.moveBoundary( boundaries[i], boundaries[i - 1], true, true ) ) {
                // the boundary is gone, the next gap is measured from the kept one
                boundaries[i] = boundaries[i - 1];
            }
        }
    }
}
