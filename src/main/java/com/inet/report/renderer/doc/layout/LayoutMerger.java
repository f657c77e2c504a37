package com.inet.report.renderer.doc.layout;

import javax.annotation.Nonnull;

/**
 * Merges columns that are narrower than a minimum width into their left neighbour.
 */
public class LayoutMerger {

    /**
     * Bit of the merge mask: right edges of elements move.
     */
    public static final int MERGE_RIGHT_EDGES = 1;

    /**
     * Bit of the merge mask: left edges of elements move.
     */
    public static final int MERGE_LEFT_EDGES = 4;

    /**
     * Columns narrower than this, in twips, are merged.
     */
    private static final int MIN_WIDTH = 90;

    @Nonnull
    private final LayoutTree tree;

    private final int mergeMask;

    /**
     * @param tree the layout tree
     * @param mergeMask the edges that may move, a combination of {@link #MERGE_RIGHT_EDGES} and {@link #MERGE_LEFT_EDGES}
     */
    public LayoutMerger( @Nonnull LayoutTree tree, int mergeMask ) {
        this.tree = tree;
        this.mergeMask = mergeMask;
    }

    /**
     * Merges the narrow columns.
     */
    public void run() {
        // With neither bit set no edge moves and no column is merged.
        boolean left = ( mergeMask & MERGE_LEFT_EDGES ) != 0;
        boolean right = ( mergeMask & MERGE_RIGHT_EDGES ) != 0;
        int[] boundaries = tree.getColumnBoundaries();
        // the first and the last boundary are the edges of the page and stay
        for( int i = 1; i < boundaries.length - 1; i++ ) {
            // Measured from the previous boundary as already merged, so a run of narrow columns
            // joins into one. Boundaries 0, 1000, 1050, 1100 merge 1050 into 1000 and keep 1100,
            // which lies 100 twips away.
            int width = boundaries[i] - boundaries[i - 1];
            // The boundary is moved in the array only when some edge moved.
            if( width < MIN_WIDTH && tree.moveBoundary( boundaries[i], boundaries[i - 1], left, right ) ) {
                boundaries[i] = boundaries[i - 1];
            }
        }
    }
}
