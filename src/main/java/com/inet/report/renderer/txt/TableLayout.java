package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.CellAdornment;

/**
 * Draws the borders of the cells of a table into the table grid of the page. The borders of neighbouring cells
 * share a row or column of the grid.
 */
public class TableLayout
{
    private final TextDocumentLayout layout;

    private final LayoutGrid grid;

    private final int[][] tableGrid;

    /**
     * Creates the layout of a table.
     *
     * @param context the writer
     * @param x the left of the table in twips
     * @param y the top of the table in twips
     * @param width the width of the table in twips
     * @param height the height of the table in twips
     * @param tableGrid the grid for the borders of the table
     */
    TableLayout( TxtDocumentWriter context, int x, int y, int width, int height, int[][] tableGrid )
    {
        this.layout = (TextDocumentLayout)context.getLayout();
        this.grid = context.getLayoutGrid();
        this.tableGrid = tableGrid;
    }

    /**
     * Adds the borders of a cell.
     *
     * @param x the left of the cell in twips
     * @param y the top of the cell in twips
     * @param width the width of the cell in twips
     * @param height the height of the cell in twips
     * @param adornment the borders of the cell, can be null
     * @param lastRow true if the cell ends at the bottom of the table
     * @param lastColumn true if the cell ends at the right of the table
     */
    void addCell( int x, int y, int width, int height, CellAdornment adornment, boolean lastRow, boolean lastColumn )
    {
        // A cell without adornment adds no borders.
        if( adornment == null )
        {
            return;
        }
        int left = layout.toColumn( x );
        // the right border of the table lies on its last column, inner borders on the first column of the next cell
        int right = layout.toColumn( x + width ) - ( lastColumn ? 1 : 0 );
        int top = layout.toRow( y );
        // The bottom follows the same rule: the table's bottom border lies on its last row, inner
        // borders on the first row of the next cell.
        int bottom = layout.toRow( y + height ) - ( lastRow ? 1 : 0 );
        if( adornment.getTopStyle() != 0 )
        {
            // Style 2 is a double line, any other non-zero style a single one. Top and bottom are
            // marked first so the left and right lines can join them.
            LayoutGrid.markHorizontal( tableGrid, top, left, right, adornment.getTopStyle() == 2 );
        }
        if( adornment.getBottomStyle() != 0 )
        {
            LayoutGrid.markHorizontal( tableGrid, bottom, left, right, adornment.getBottomStyle() == 2 );
        }
        if( adornment.getLeftStyle() != 0 )
        {
            LayoutGrid.markVertical( tableGrid, left, top, bottom, adornment.getLeftStyle() == 2 );
        }
        if( adornment.getRightStyle() != 0 )
        {
            LayoutGrid.markVertical( tableGrid, right, top, bottom, adornment.getRightStyle() == 2 );
        }
    }

    /**
     * Ends the table: its borders are merged into the lines of the page.
     */
    void finish()
    {
        // The layout grid's table grid is merged into its cell grid and cleared for the next
        // table.
        grid.mergeTable();
    }
}
