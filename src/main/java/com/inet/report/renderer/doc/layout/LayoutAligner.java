package com.inet.report.renderer.doc.layout;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Aligns the right edges of elements to the boundary that follows them, where only a right edge makes a column
 * boundary: the element then ends where the next column starts and no extra column remains.
 */
public class LayoutAligner {

    @Nonnull
    private final LayoutTree tree;

    /**
     * @param tree the layout tree
     */
    public LayoutAligner( @Nonnull LayoutTree tree ) {
        this.tree = tree;
    }

    /**
     * Aligns the edges.
     */
    public void run() {
        Set<Integer> leftEdges = new HashSet<>();
        for( LayoutNode node : tree.getNodes() ) {
            leftEdges.add( node.getAbsoluteX() );
        }
        int[] boundaries = tree.getColumnBoundaries();
        // the last boundary is the right edge of the page and stays
        for( int i = 1; i < boundaries.length - 1; i++ ) {
            // The first boundary is the root's left edge. A boundary that is no node's left edge
            // is only a right edge or a column position. Its right edges move to the next
            // boundary, and because the array is not updated they may move on again until they
            // reach a left edge or the last boundary.
            if( !leftEdges.contains( boundaries[i] ) ) {
                tree.moveBoundary( boundaries[i], boundaries[i + 1], false, true );
            }
        }
    }
}
