package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Gives the z-index of the drawn shapes of a page: section backgrounds lie below the boxes and the boxes below the
 * other elements. Every shape gets its own index in the order of drawing, and the shapes of a subreport lie above
 * the shapes of its parent.
 */
@InternalApi
public class ZOrderManager {

    /**
     * The kinds of shapes in their order from bottom to top.
     */
    public enum ZOrderType {
        /** the background of a section */
        SECTION_BACKGROUND,
        /** a box drawn as shape */
        MSO_BOX,
        /** any other element */
        OTHER_ELEMENT
    }

    /**
     * The count of indexes that each kind may take on a page.
     */
    private static final int RANGE = 100000;

    /**
     * One counter per kind, counting the shapes of that kind drawn on the page so far; subreports
     * share these counters with their parent.
     */
    private final int[] counters = new int[ZOrderType.values().length];

    /**
     * The nesting depth of subreports.
     */
    private int depth;

    /**
     * Resets the counting for a new page.
     */
    public void startPage() {
        Arrays.fill( counters, 0 );
        depth = 0;
    }

    /**
     * Starts a subreport: its shapes lie above the shapes of the parent.
     */
    public void startSubreport() {
        depth++;
    }

    /**
     * Ends a subreport; the following shapes belong to the parent again.
     */
    public void endSubreport() {
        // The guard keeps depth at zero on an unmatched end, so indexes never drop below the
        // bottom band.
        if( depth > 0 ) {
            depth--;
        }
    }

    /**
     * Returns the z-index of the next shape of the given kind.
     * @param type the kind of the shape
     * @return the z-index
     */
    public int getZIndex( @Nonnull ZOrderType type ) {
        int ordinal = type.ordinal();
        // Each depth takes three bands of RANGE, one per kind. For example, the third box at depth
        // 1 gets (1*3 + 1) * 100000 + 2 = 400002. Bands stay apart only while a counter is below
        // RANGE.
        return (depth * counters.length + ordinal) * RANGE + counters[ordinal]++;
    }
}
