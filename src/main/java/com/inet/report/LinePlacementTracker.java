package com.inet.report;

import com.inet.report.renderer.base.LineElementPlacement;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Tracks the lines and boxes that span several sections while a page is rendered. A placement is created when the
 * line starts and is drawn when the section where the line ends is rendered. Placements created while a section is
 * rendered can be committed or rolled back with the section.
 */
class LinePlacementTracker {

    /** the open placements, by line */
    private final LinkedHashMap<AbstractLineElement, LineElementPlacement> placements = new LinkedHashMap<>();

    /** the lines whose placements were created since the last commit */
    private final ArrayList<AbstractLineElement> pending = new ArrayList<>();

    /**
     * Returns the placement of a line, creates it if the line has none.
     * @param line the line or box
     * @return the placement
     */
    LineElementPlacement getPlacement( AbstractLineElement line ) {
        LineElementPlacement placement = placements.get( line );
        if( placement == null ) {
            placement = new LineElementPlacement( line );
            // -1 marks a placement whose end is not set yet.
            placement.setEndY( -1 );
            placements.put( line, placement );
            // Only newly created placements are pending, so a rollback drops just these and keeps
            // those of earlier committed sections.
            pending.add( line );
        }
        return placement;
    }

    /**
     * Returns the open placements of the lines that end in a section. The iterator can remove placements.
     * @param section the section
     * @return the placements
     */
    Iterator<LineElementPlacement> placements( Section section ) {
        // The matches are collected into a separate list first, so remove() can drop entries from
        // the map without breaking the running iteration over the map.
        ArrayList<LineElementPlacement> matching = new ArrayList<>();
        for( LineElementPlacement placement : placements.values() ) {
            if( placement.getElement().getEndSection() == section ) {
                matching.add( placement );
            }
        }
        Iterator<LineElementPlacement> iterator = matching.iterator();
        return new Iterator<LineElementPlacement>() {
            private LineElementPlacement current;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LineElementPlacement next() {
                current = iterator.next();
                return current;
            }

            @Override
            public void remove() {
                iterator.remove();
                placements.remove( current.getElement() );
                // The line also leaves pending, so both collections stay consistent.
                pending.remove( current.getElement() );
            }
        };
    }

    /**
     * Returns all open placements. The iterator can remove placements.
     * @return the placements
     */
    Iterator<LineElementPlacement> allPlacements() {
        // This is an iterator over the map view: remove() drops the placement from the map but
        // leaves its line in pending.
        return placements.values().iterator();
    }

    /**
     * Confirms the placements that were created while a section was rendered.
     * @param renderer the rendered section
     */
    void commit( SectionRenderer renderer ) {
        // The renderer is not used. Clearing pending makes the placements created so far survive a
        // later rollback.
        pending.clear();
    }

    /**
     * Drops the placements that were created while a section was rendered, because the section is rendered again.
     * @param renderer the section
     */
    void rollback( SectionRenderer renderer ) {
        // Only placements created since the last commit are removed. Older ones stay open.
        for( AbstractLineElement line : pending ) {
            placements.remove( line );
        }
        pending.clear();
    }

    /**
     * Stores the open placements in a state.
     * @param state the state
     */
    void save( RenderState state ) {
        int count = placements.size();
        // The arrays only grow. Entries at elementCount and above may still hold older values, so
        // readers must stop at elementCount.
        if( state.lineElements.length < count ) {
            state.lineElements = Arrays.copyOf( state.lineElements, count );
            state.lineTops = Arrays.copyOf( state.lineTops, count );
            state.lineHeights = Arrays.copyOf( state.lineHeights, count );
            state.lineBlocks = Arrays.copyOf( state.lineBlocks, count );
        }
        int i = 0;
        // The LinkedHashMap keeps insertion order, and restore rebuilds the placements in that
        // same order.
        for( LineElementPlacement placement : placements.values() ) {
            state.lineElements[i] = placement.getElement();
            state.lineTops[i] = placement.getStartY();
            // lineHeights holds the end Y, not a height. restore reads it back with setEndY.
            state.lineHeights[i] = placement.getEndY();
            state.lineBlocks[i] = placement.getController();
            i++;
        }
        state.elementCount = count;
    }

    /**
     * Restores the open placements from a state.
     * @param state the state
     */
    void restore( RenderState state ) {
        placements.clear();
        // Restored placements count as committed, so a following rollback does not remove them.
        pending.clear();
        for( int i = 0; i < state.elementCount; i++ ) {
            LineElementPlacement placement = new LineElementPlacement( state.lineElements[i] );
            placement.setStartY( state.lineTops[i] );
            placement.setEndY( state.lineHeights[i] );
            placement.setController( state.lineBlocks[i] );
            placements.put( state.lineElements[i], placement );
        }
    }

    /**
     * Removes all placements.
     */
    void reset() {
        placements.clear();
        pending.clear();
    }
}
