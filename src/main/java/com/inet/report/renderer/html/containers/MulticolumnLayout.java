package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.HtmlLayout;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Places the regions of a multi column container into columns: a region goes into the column its x
 * position falls in. The columns are written side by side as cells of a table when the layout ends.
 */
public class MulticolumnLayout extends ContainerLayout {

    private final int[] columnPositions;

    private final MemoryStream[] columns;

    private final MemoryStream stream;

    private final int firstSection;

    private boolean written;

    /**
     * Creates the layout.
     *
     * @param columnPositions the x positions where the columns start, in twips, ascending
     * @param sectionIndex the index of the section the columns start in
     * @param owner the HTML layout that writes the content
     * @param stream the stream of the container
     */
    public MulticolumnLayout( @Nonnull int[] columnPositions, int sectionIndex, @Nonnull HtmlLayout owner, @Nonnull MemoryStream stream ) {
        super( owner );
        // Cloned so that a later change to the caller's array can not move the columns.
        this.columnPositions = columnPositions.clone();
        this.firstSection = sectionIndex;
        this.stream = stream;
        // There is at least one column, so getColumn, which returns 0 for an empty position array,
        // always finds a stream.
        this.columns = new MemoryStream[Math.max( 1, columnPositions.length )];
        for( int i = 0; i < columns.length; i++ ) {
            columns[i] = new MemoryStream();
        }
    }

    /**
     * The index of the section the columns start in.
     *
     * @return the index
     */
    int getFirstSection() {
        return firstSection;
    }

    @Override
    @Nonnull
    MemoryStream getStream() {
        return stream;
    }

    @Override
    @Nonnull
    MemoryStream getRegionStream( int x ) {
        return columns[getColumn( x )];
    }

    @Override
    int getIndent( int x ) {
        // in a column the region is placed by the column's cell, relative to the column start
        return 0;
    }

    /**
     * The column of a region.
     *
     * @param x the x position of the region in twips
     * @return the column index
     */
    private int getColumn( int x ) {
        // The last column whose start is at or left of x wins, which needs ascending positions.
        // With {0, 4320, 8640}, x = 5000 gives 1 and x = 9000 gives 2. An x left of the first
        // start gives 0.
        int column = 0;
        for( int i = 0; i < columnPositions.length; i++ ) {
            if( x >= columnPositions[i] ) {
                column = i;
            }
        }
        return column;
    }

    @Override
    public void flush() {
        closeSection();
        // flush can run more than once. closeSection runs every time, but the table is written
        // only on the first call.
        if( written ) {
            return;
        }
        written = true;
        stream.writeASCII( "<table cellspacing=\"0\" cellpadding=\"0\"><tr>" );
        for( int i = 0; i < columns.length; i++ ) {
            stream.writeASCII( "<td style=\"vertical-align:top" );
            // The last column gets no width. The others take the distance to the next start in
            // pixels at 15 twips each, so 4320 - 0 gives 288px.
            if( i + 1 < columnPositions.length ) {
                stream.writeASCII( ";width:" );
                stream.writeIntAsString( Math.round( ( columnPositions[i + 1] - columnPositions[i] ) / 15f ) );
                stream.writeASCII( "px" );
            }
            stream.writeASCII( "\">" );
            columns[i].writeTo( stream );
            stream.writeASCII( "</td>" );
        }
        stream.writeASCII( "</tr></table>" );
    }
}
