package com.inet.report.renderer.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row layout consisting of integer row heights.
 *
 */
public class RowLayout
{
    /**
     * List of heights of rows the layout consists of.
     */
    private int[] rowHeights;

    /**
     * Sum of all row heights.
     */
    private int totalHeight;

    /**
     * Construct a new RowLayout with the given per-row heights. The heights are given in
     * the format: (length row 1, length row 2, ., length row n).
     *
     * @param heights The heights of the rows, in order.
     */
    public RowLayout( int[] heights )
    {
        // The array is cloned so later changes to the caller's array cannot make totalHeight
        // stale.
        rowHeights = heights.clone();
        totalHeight = Arrays.stream( rowHeights ).sum();
    }

    public int getTotalHeight()
    {
        return totalHeight;
    }

    /**
     * Gets the number of rows this layout consists of.
     *
     * @return The number of rows.
     */
    public int getRowCount()
    {
        return rowHeights.length;
    }

    /**
     * Gets the height at the row specified by the given index.
     *
     * @param row The row's index (0-based).
     * @return The height associated with the row.
     */
    public int getRowHeight( int row )
    {
        return rowHeights[row];
    }

    /**
     * Get the row's starting Y position specified by the row index.
     *
     * @param row The row's index (0-based).
     * @return The height until the row from above.
     */
    public int getRowY( int row )
    {
        // This is the sum of the heights above the row. For heights {100, 200}, row 1 starts at
        // 100 and the end is 300. A row above the count throws ArrayIndexOutOfBoundsException.
        int height = 0;
        for ( int i = 0; i < row; i++ )
        {
            height += rowHeights[i];
        }
        return height;
    }

    /**
     * Gets the index of the row that starts at the given y position.
     *
     * @param startY The y position of the start of the row.
     * @return The index (0-based) of the row starting at the given y position or the row count if startY equals
     *         the total height.
     * @throws IllegalArgumentException If no row begins at the given startY.
     */
    public int getRowIndex( int startY )
    {
        if ( startY == 0 )
        {
            return 0;
        }
        int y = 0;
        for ( int i = 0; i < rowHeights.length; i++ )
        {
            y += rowHeights[i];
            // The end of row i is where row i + 1 starts, and with zero-height rows the first
            // match wins. For {100, 200}, 100 gives 1, 300 gives 2 and 150 throws.
            if ( y == startY )
            {
                return Math.min( i + 1, rowHeights.length );
            }
        }

        // The message lists the cumulative row ends, for example [100, 300].
        List<Integer> starts = new ArrayList<>();
        int s = 0;
        for ( int i = 0; i < rowHeights.length; i++ )
        {
            s += rowHeights[i];
            starts.add( s );
        }
        throw new IllegalArgumentException( "None of rows starts at specified Y position: " + startY + ". Start Y positions of all rows are: "
            + starts.toString() );
    }
}
