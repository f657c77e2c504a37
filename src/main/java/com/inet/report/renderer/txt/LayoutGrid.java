package com.inet.report.renderer.txt;

import com.inet.font.layout.FontLayout;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The character grid of one text page. Text is written into the character grid, lines and borders are collected as
 * segments and as direction bits of the cells, and {@link #render(BoxDrawingChars, String, boolean)} turns both into
 * the lines of the page.
 */
public class LayoutGrid
{
    /** Direction bit of a line that leaves a cell to the left. */
    static final int LEFT   = 1;

    /** Direction bit of a line that leaves a cell upwards. */
    static final int UP     = 2;

    /** Direction bit of a line that leaves a cell to the right. */
    static final int RIGHT  = 4;

    /** Direction bit of a line that leaves a cell downwards. */
    static final int DOWN   = 8;

    /** Bit of a double line. */
    static final int DOUBLE = 16;

    /**
     * Marks the second cell of a character that is two cells wide.
     */
    private static final int CONTINUATION = 0;

    /**
     * A space is the empty cell. Only an empty cell can show a line.
     */
    private static final int EMPTY = ' ';

    private final int charWidth;

    private final int charHeight;

    private final int baselineOffset;

    private final int[][] charGrid;

    private final int[][] cellGrid;

    private final int[][] tableGrid;

    private final int[] columnPositions;

    private final ArrayList<BorderLines.Segment> verticalLines = new ArrayList<>();

    private final ArrayList<BorderLines.Segment> horizontalLines = new ArrayList<>();

    /**
     * Creates the grid of a page.
     *
     * @param width the width of the printable area in twips
     * @param height the height of the printable area in twips
     * @param fontLayout the monospaced font of the text
     */
    LayoutGrid( int width, int height, FontLayout fontLayout )
    {
        // This is at least 1, so the column and row counts below never divide by zero.
        charWidth = Math.max( 1, fontLayout.charWidth( ' ' ) );
        charHeight = Math.max( 1, fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading() );
        baselineOffset = fontLayout.getAscent();
        // The count is rounded up so a partly covered column still gets a cell: a width of 1000
        // with charWidth 120 gives 9 columns.
        int columns = Math.max( 1, ( width + charWidth - 1 ) / charWidth );
        int rows = Math.max( 1, ( height + charHeight - 1 ) / charHeight );
        charGrid = new int[rows][columns];
        for( int[] row : charGrid )
        {
            // The rows must start as spaces. 0 is CONTINUATION and would be skipped when
            // rendering.
            Arrays.fill( row, EMPTY );
        }
        // one more row and column for the borders at the right and bottom edge
        cellGrid = new int[rows + 1][columns + 1];
        tableGrid = new int[rows + 1][columns + 1];
        columnPositions = new int[columns];
        for( int i = 0; i < columns; i++ )
        {
            columnPositions[i] = i * charWidth;
        }
    }

    /**
     * @return the characters, access via [row][column]; a space is an empty cell
     */
    int[][] getCharGrid()
    {
        return charGrid;
    }

    /**
     * @return the direction bits of the lines in the cells, one row and column larger than the character grid
     */
    int[][] getCellGrid()
    {
        return cellGrid;
    }

    /**
     * @return the direction bits of the borders of the current table, merged into the cell grid when the table ends
     */
    int[][] getTableGrid()
    {
        return tableGrid;
    }

    /**
     * @return the x position of every column in twips
     */
    int[] getGridColumns()
    {
        return columnPositions;
    }

    /**
     * @return the x position of every column in twips
     */
    int[] getColumnPositions()
    {
        return columnPositions;
    }

    /**
     * @return the width of a column in twips
     */
    int getCharWidth()
    {
        return charWidth;
    }

    /**
     * @return the height of a row in twips
     */
    int getCharHeight()
    {
        return charHeight;
    }

    /**
     * @return the distance from the top of a row to the baseline in twips
     */
    int getBaselineOffset()
    {
        return baselineOffset;
    }

    /**
     * @return the vertical line segments in grid units
     */
    ArrayList<BorderLines.Segment> getVerticalLines()
    {
        return verticalLines;
    }

    /**
     * @return the horizontal line segments in grid units, sorted by row
     */
    ArrayList<BorderLines.Segment> getHorizontalLines()
    {
        return horizontalLines;
    }

    /**
     * Marks the cells of a horizontal line in a bit grid.
     *
     * @param grid the bit grid
     * @param row the row
     * @param col1 the first column
     * @param col2 the last column
     * @param doubleLine true for a double line
     */
    static void markHorizontal( int[][] grid, int row, int col1, int col2, boolean doubleLine )
    {
        if( row < 0 || row >= grid.length )
        {
            return;
        }
        int from = Math.max( 0, Math.min( col1, col2 ) );
        int to = Math.min( grid[row].length - 1, Math.max( col1, col2 ) );
        for( int c = from; c <= to; c++ )
        {
            // Both ends of a line point only inward: columns 2 to 4 get RIGHT, LEFT | RIGHT and
            // LEFT.
            int bits = ( c > from ? LEFT : 0 ) | ( c < to ? RIGHT : 0 ) | ( doubleLine ? DOUBLE : 0 );
            // The bits are 0 only for a single line of one cell. It is marked RIGHT so it still
            // shows.
            grid[row][c] |= bits == 0 ? RIGHT : bits;
        }
    }

    /**
     * Marks the cells of a vertical line in a bit grid. The line is drawn from the row of its start to the row before
     * its end; at an end where a horizontal line already runs through the cell, or a line above ends, the lines join.
     *
     * @param grid the bit grid
     * @param col the column
     * @param row1 the row of the start
     * @param row2 the row of the end
     * @param doubleLine true for a double line
     */
    static void markVertical( int[][] grid, int col, int row1, int row2, boolean doubleLine )
    {
        int from = Math.max( 0, Math.min( row1, row2 ) );
        int to = Math.min( grid.length - 1, Math.max( row1, row2 ) );
        for( int r = from; r <= to; r++ )
        {
            // A column outside the grid ends the whole line.
            if( col < 0 || col >= grid[r].length )
            {
                return;
            }
            boolean across = ( grid[r][col] & ( LEFT | RIGHT ) ) != 0;
            // Take rows 2 to 5 in one column. Row 2 gets DOWN, and also UP unless a horizontal
            // line crosses it while the cell above has no DOWN bit. Rows 3 and 4 get UP and DOWN.
            // Row 5 gets only UP, and only when a horizontal line crosses it.
            boolean up = r == from ? !across || r > 0 && ( grid[r - 1][col] & DOWN ) != 0 : r < to || across;
            int bits = ( up ? UP : 0 ) | ( r < to ? DOWN : 0 );
            // A cell left with no direction bits is not touched, so the double bit is never set
            // alone.
            grid[r][col] |= bits == 0 ? 0 : bits | ( doubleLine ? DOUBLE : 0 );
        }
    }

    /**
     * Merges the borders of the current table into the cell grid and clears the table grid.
     */
    void mergeTable()
    {
        for( int r = 0; r < tableGrid.length; r++ )
        {
            for( int c = 0; c < tableGrid[r].length; c++ )
            {
                // OR keeps the lines already on the page. The table grid is cleared for the next
                // table.
                cellGrid[r][c] |= tableGrid[r][c];
                tableGrid[r][c] = 0;
            }
        }
    }

    /**
     * Renders the page: text wins over lines, lines are drawn with box drawing characters.
     *
     * @param boxChars the characters for the lines in the encoding of the output
     * @param newline the line separator
     * @param keepEmptyRows true to keep the empty rows at the end of the page, so every page has the same height
     * @return the text of the page, each row ended with the line separator
     */
    String render( BoxDrawingChars boxChars, String newline, boolean keepEmptyRows )
    {
        // Horizontal lines are marked before vertical ones because markVertical reads their LEFT
        // and RIGHT bits to join the ends. Segments are always drawn as single lines.
        for( BorderLines.Segment line : horizontalLines )
        {
            markHorizontal( cellGrid, line.getY1(), line.getX1(), line.getX2(), false );
        }
        for( BorderLines.Segment line : verticalLines )
        {
            markVertical( cellGrid, line.getX1(), line.getY1(), line.getY2(), false );
        }
        // Borders of a table that was not finished are merged as well.
        mergeTable();

        int rows = cellGrid.length;
        StringBuilder page = new StringBuilder();
        StringBuilder line = new StringBuilder();
        int lastContent = 0; // length of the page up to the last row with content
        for( int r = 0; r < rows; r++ )
        {
            line.setLength( 0 );
            int columns = cellGrid[r].length;
            for( int c = 0; c < columns; c++ )
            {
                // The cell grid has one more row and column than the characters. Positions outside
                // the characters count as empty.
                int ch = r < charGrid.length && c < charGrid[r].length ? charGrid[r][c] : EMPTY;
                // The second cell of a wide character is skipped, because the character already
                // covers it.
                if( ch == CONTINUATION )
                {
                    continue;
                }
                int bits = cellGrid[r][c];
                // Text wins: a line shows only in an empty cell.
                if( ch == EMPTY && bits != 0 )
                {
                    // The low four bits are the directions, and DOUBLE selects the double form.
                    line.append( boxChars.charFor( bits & 15, ( bits & DOUBLE ) != 0 ) );
                }
                else
                {
                    line.appendCodePoint( ch );
                }
            }
            // spaces at the end of a row are not written
            int end = line.length();
            while( end > 0 && line.charAt( end - 1 ) == ' ' )
            {
                end--;
            }
            line.setLength( end );
            // The last row is the extra border row and is dropped when empty.
            if( r == rows - 1 && end == 0 )
            {
                break; // the border row below the page has no content
            }
            page.append( line ).append( newline );
            if( end > 0 )
            {
                // The length includes the separator of that row, so a page of rows "A", "" and ""
                // is cut to "A" and one separator.
                lastContent = page.length();
            }
        }
        if( !keepEmptyRows )
        {
            page.setLength( lastContent );
        }
        return page.toString();
    }
}
