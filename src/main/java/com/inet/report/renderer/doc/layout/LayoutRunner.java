package com.inet.report.renderer.doc.layout;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Moves the bottoms of the elements of a band onto common rows: a bottom that lies just above a row boundary is moved
 * down to it, so that no thin rows come from elements that end nearly at the same position.
 */
public class LayoutRunner {

    /**
     * The largest distance in twips that a bottom is moved.
     */
    private static final int TOLERANCE = 30;

    @Nonnull
    private final LayoutResult result;

    /**
     * @param result the layout of the band
     */
    public LayoutRunner( @Nonnull LayoutResult result ) {
        this.result = result;
    }

    /**
     * Moves the bottoms.
     */
    public void run() {
        // Computed once before any move, so a moved bottom adds no new boundary.
        int[] boundaries = result.getRowBoundaries();
        align( result.getRoot(), boundaries );
    }

    private static void align( LayoutElement element, int[] boundaries ) {
        List<LayoutElement> children = element.getChildren();
        for( LayoutElement child : children ) {
            if( child.isApplyY2() ) {
                int offset = child.getAbsoluteTop() - child.getTop();
                int bottom = offset + child.getY2();
                for( int boundary : boundaries ) {
                    // The boundaries are sorted, so the first match is the nearest one below the
                    // bottom. A bottom at 1000 moves to 1020 but stays if the next boundary is
                    // 1040. A bottom on a boundary stays.
                    if( boundary > bottom && boundary - bottom <= TOLERANCE ) {
                        int newY2 = boundary - offset;
                        if( newY2 - child.getTop() >= child.getMinHeight() ) {
                            child.setY2( newY2 );
                        }
                        // Only the nearest boundary is tried, even if the height check rejected
                        // it.
                        break;
                    }
                }
            }
            // Children of elements that do not apply a bottom are still aligned.
            align( child, boundaries );
        }
    }
}
