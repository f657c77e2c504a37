package com.inet.report;

import com.inet.report.renderer.base.LineElementPlacement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The open placements of the lines and boxes that span several sections, with a list view for the document
 * renderers.
 */
public class TransactionList extends LinePlacementTracker {

    /**
     * Returns the open placements as a list.
     * @return a new list of the placements
     */
    public ElementList getElementList() {
        // Built anew on each call and filled in iterator order, so it shows only the placements
        // open at that moment.
        ArrayList<LineElementPlacement> list = new ArrayList<>();
        for( Iterator<LineElementPlacement> it = allPlacements(); it.hasNext(); ) {
            list.add( it.next() );
        }
        return new ElementList( list );
    }
}
