package com.inet.report.renderer.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A column layout consisting of integer column widths.
 *
 */
public class ColumnLayout
{
    /**
     * List of widths of columns the layout consists of.
     */
    private final int[] columnWidths;

    /**
     * Sum of all column widths.
     */
    private final int totalWidth;

    /**
     * Construct a new ColumnLayout with the given per-column widths, in order from left to right.
     *
     * @param widths The widths of the columns, in order.
     */
    public ColumnLayout( int[] widths )
    {
        // Cloned so that later changes to the caller's array cannot alter widths or make them
        // disagree with totalWidth.
        columnWidths = widths.clone();
        totalWidth = Arrays.stream( columnWidths ).sum();
    }

    /**
     * The sum of all column widths, fixed at construction; 0 for a layout without columns.
     */
    public int getTotalWidth()
    {
        return totalWidth;
    }

    /**
     * Gets the number of columns this layout consists of.
     *
     * @return The number of columns.
     */
    public int getColumnCount()
    {
        return columnWidths.length;
    }

    /**
     * Gets the width of the column specified by the given index.
     *
     * @param column The column's index (0-based).
     * @return The width of the column.
     */
    public int getColumnWidth( int column )
    {
        return columnWidths[column];
    }

    /**
     * Gets the starting X position of a column.
     *
     * @param column The column's index (0-based).
     * @return The sum of the widths left of the column.
     */
    public int getColumnX( int column )
    {
        // Summing the widths before the column. The column count itself gives the total width; a
        // larger index throws ArrayIndexOutOfBoundsException.
        int x = 0;
        for ( int i = 0; i < column; i++ )
        {
            x += columnWidths[i];
        }
        return x;
    }

    /**
     * Gets the index of the column that starts at the given x position.
     *
     * @param startX The x position of the start of the column.
     * @return The index (0-based) of the column starting at the given x position or the column count if startX
     *         equals the total width.
     * @throws IllegalArgumentException If no column begins at the given startX.
     */
    public int getColumnIndex( int startX )
    {
        // 0 always maps to column 0, even for a layout without columns.
        if ( startX == 0 )
        {
            return 0;
        }
        int x = 0;
        for ( int i = 0; i < columnWidths.length; i++ )
        {
            x += columnWidths[i];
            if ( x == startX )
            {
                // The end of column i is the start of column i + 1, so the total width yields the
                // column count. With widths [10, 0, 5], x 10 gives 1, the first match.
                return Math.min( i + 1, columnWidths.length );
            }
        }
        // Only built for the message. It holds the end positions, for example [100, 300] for
        // widths [100, 200].
        List<Integer> starts = new ArrayList<>();
        int s = 0;
        for ( int i = 0; i < columnWidths.length; i++ )
        {
            s += columnWidths[i];
            starts.add( s );
        }
        throw new IllegalArgumentException( "None of columns starts at specified X position: " + startX + ". End X positions of all columns are: "
            + starts.toString() );
    }
}
