/*
 * Precomputes the column offsets of a multi-column region and hands them, with the balanced flag,
 * to a styled layout on write; the getters read the first offset, the column step and the last
 * column's offset from that array.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

class MulticolumnStart extends StyledLayoutCommand
{

    /**
     * The list with all column offsets. These are stored one more time at the end to make width
     * calculations easier.
     */
    private final int[] offsets;

    private final boolean balanced;

    MulticolumnStart( int contentOffset, int contentWidth, int colWidth, int colGap, boolean balanced )
    {
        this.balanced = balanced;
        final int[] offsetValues;

        // Columns are colGap / contentWidth plus one when the remainder reaches colWidth, at least
        // 1; e.g. offset 10, contentWidth 100, colWidth 80, colGap 250 give 2 columns and offsets
        // 10, 110, 210.
        final int remainder = colGap % contentWidth;
        final int totalCols = colGap / contentWidth + ( remainder >= colWidth ? 1 : 0 );

        offsetValues = new int[Math.max( 1, totalCols ) + 1];

        for( int i = 0; i < offsetValues.length; i++ )
        {
            offsetValues[i] = i * contentWidth + contentOffset;
        }

        offsets = offsetValues;
    }

    @Override
    void write( StyledLayout layout ) throws ReportException
    {
        layout.startMulticolumnRegion( offsets, balanced );
    }

    int getOffset()
    {
        return offsets[0];
    }

    int getWidth()
    {
        return offsets[1] - offsets[0];
    }

    int getLastOffset()
    {
        // Skips the trailing extra entry, so for 10, 110, 210 this returns 110.
        return offsets[offsets.length - 2];
    }
}
