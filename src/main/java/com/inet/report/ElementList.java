package com.inet.report;

import com.inet.report.renderer.base.LineElementPlacement;

import java.util.List;

/**
 * The placements of the lines and boxes that span several sections, in the order they were started.
 */
public class ElementList {

    private final List<LineElementPlacement> placements;

    /**
     * Creates the list.
     * @param placements the placements
     */
    ElementList( List<LineElementPlacement> placements ) {
        // The list is kept, not copied, so later changes to it show through this view.
        this.placements = placements;
    }

    /**
     * Returns the count of placements.
     * @return the count
     */
    public int size() {
        return placements.size();
    }

    /**
     * Returns a placement.
     * @param index the index
     * @return the placement
     */
    public LineElementPlacement getPlacement( int index ) {
        // An index outside 0 to size() - 1 fails in the list.
        return placements.get( index );
    }
}
