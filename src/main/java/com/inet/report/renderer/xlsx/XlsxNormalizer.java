package com.inet.report.renderer.xlsx;

import com.inet.report.Element;
import com.inet.report.Section;

import java.util.List;
import java.util.TreeSet;

/**
 * Prepares the sections of a report for the cell grid of an Excel sheet. Every horizontal edge of
 * an element becomes a column edge of the sheet, so edges that lie only a few pixels apart would
 * give very narrow columns. The normalizer moves such edges onto one position.
 */
public class XlsxNormalizer {

    /** Edges closer than this, in twips (4 pixels), are joined. */
    private static final int TOLERANCE = 60;

    /**
     * Joins the horizontal edges of the elements of all sections that lie closer than the tolerance.
     *
     * @param sections the sections of the report
     */
    public void normalize( List<Section> sections ) {
        // A sorted set, so equal edges count once and lower() finds the next smaller edge.
        TreeSet<Integer> edges = new TreeSet<>();
        for( Section section : sections ) {
            for( int i = 0; i < section.getReportElementsCount(); i++ ) {
                Element element = section.getReportElement( i );
                edges.add( Integer.valueOf( element.getX() ) );
                edges.add( Integer.valueOf( element.getX() + element.getWidth() ) );
            }
        }
        // With fewer than two distinct edges there is nothing to join.
        if( edges.size() < 2 ) {
            return;
        }
        // The edges are collected before any element moves, so every snap uses the original
        // positions and the order of the elements doesn't matter.
        for( Section section : sections ) {
            for( int i = 0; i < section.getReportElementsCount(); i++ ) {
                Element element = section.getReportElement( i );
                int left = snap( edges, element.getX() );
                int right = snap( edges, element.getX() + element.getWidth() );
                // If both edges snap to the same group the element would get no width, so it keeps
                // its place and size.
                if( right > left ) {
                    element.setX( left );
                    element.setWidth( right - left );
                }
            }
        }
    }

    /**
     * The position an edge is moved to: the first edge of its group, where a group is a run of edges each
     * closer than the tolerance to the one before.
     *
     * @param edges all edges, sorted
     * @param edge the edge
     * @return the position of the edge's group
     */
    private static int snap( TreeSet<Integer> edges, int edge ) {
        int position = edge;
        // lower() returns only strictly smaller edges, so the edge itself is never found.
        Integer lower = edges.lower( Integer.valueOf( position ) );
        // Groups chain: with edges 100, 140 and 190, 190 is 50 from 140 and 140 is 40 from 100, so
        // 190 moves to 100 although it is 90 away.
        while( lower != null && position - lower.intValue() < TOLERANCE ) {
            position = lower.intValue();
            lower = edges.lower( lower );
        }
        return position;
    }
}
