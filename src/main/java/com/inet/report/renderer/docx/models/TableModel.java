package com.inet.report.renderer.docx.models;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the grid of one table and a cursor over its rows. Cells that span several rows are
 * remembered, so that later rows can repeat their border for the columns they cover.
 */
public class TableModel
{
    private int x, y;

    private int[] columnWidths;

    private int[] rowHeights;

    private Adornment adornment;

    private Hyperlink owner;

    private Insets margin;

    private int nextRow = 0;

    private CellPosition lastCell = null;

    /**
     * 1. dimension is the row index all cells of a single row are plotted in the same element
     * 2. dimension is the column of the corresponding cell in the current row (see above)
     */
    private CellBorder[][] cells;

    /**
     * new instance
     * 
     * @param x x position
     * @param y y position
     * @param columnWidths column widths
     * @param rowHeights row heights
     * @param adornment adornment
     * @param owner hyperlink
     * @param margin margin
     */
    public TableModel( int x, int y, @Nonnull int[] columnWidths, @Nonnull int[] rowHeights, @Nonnull Adornment adornment, @Nullable Hyperlink owner,
                       @Nonnull Insets margin )
    {
        this.x = x;
        this.y = y;
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        this.adornment = adornment;
        this.owner = owner;
        this.margin = margin;
        // Indexed [row][column]. An entry stays null unless placeCell recorded a cell spanning
        // more than one row there.
        this.cells = new CellBorder[rowHeights.length][columnWidths.length];
    }

    /**
     * @return x
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return y
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return column widths
     */
    public @Nonnull
    int[] getColumnWidths()
    {
        return columnWidths;
    }

    /**
     * @return adornment
     */
    public @Nonnull
    Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * @return owner hyperlink
     */
    public @Nullable
    Hyperlink getOwner()
    {
        return owner;
    }

    /**
     * @return margin
     */
    public @Nonnull
    Insets getMargin()
    {
        return margin;
    }

    /**
     * @return next row height
     */
    public int nextRowHeight()
    {
        // Once every row has been handed out, this warns and returns 0 without advancing nextRow.
        // Later calls therefore keep returning 0.
        if( nextRow < rowHeights.length )
        {
            // Column -1 marks the start of the row, so the next getCellsBefore scan begins at
            // column 0.
            lastCell = new CellPosition( -1, nextRow );
            int rowHeight = rowHeights[nextRow];
            nextRow++;
            return rowHeight;
        }

        String text = String.format( "Returning 0 as height for next table row. Current row index = %d. Number of rows = %d.", nextRow, rowHeights.length );
        BaseUtils.warning( new IllegalStateException( text ) );
        return 0;
    }

    /**
     * sum the width of columns
     * 
     * @param i start index
     * @param columns number of columns to sum
     * @return width of columns
     */
    public int sumColumnWidths( int i, int columns )
    {
        int width = 0;
        // Start index and count must stay inside columnWidths, otherwise the array index throws. A
        // count of 0 gives 0. With widths {100, 200, 300}, sumColumnWidths(1, 2) is 500.
        for( int c = i; c < i + columns; c++ )
        {
            width += columnWidths[c];
        }
        return width;
    }

    /**
     * sum the height of rows
     * 
     * @param i start index
     * @param rows number of rows to sum
     * @return height of rows
     */
    public int sumRowHeights( int i, int rows )
    {
        int height = 0;
        // Same bounds rule as sumColumnWidths, applied to rowHeights.
        for( int r = i; r < i + rows; r++ )
        {
            height += rowHeights[r];
        }
        return height;
    }

    /**
     * @return number of columns
     */
    public int getColumnCount()
    {
        return columnWidths.length;
    }

    /**
     * tell the model to retain cell positioning
     * 
     * @param column of the cell begin
     * @param row of the cell begin
     * @param width number of columns the cell spans
     * @param height number of rows the cell spans
     * @param draw cell adornment
     */
    public void placeCell( int column, int row, int width, int height, @Nonnull CellAdornment draw )
    {
        // Only multi-row cells are stored, at their starting column in every row they cover, the
        // first row included. placeCell(2, 1, 3, 2, d) stores a span-3 border at [1][2] and [2][2]
        // and moves lastCell to column 4 of row 1.
        if( height > 1 )
        {
            // the cell goes over multiple rows - store this info so that cells in the next rows can be filled with cell border
            for( int r = row; r < row + height; r++ )
            {
                cells[r][column] = new CellBorder( width, draw );
            }
        }
        // Points at the last column the cell covers, so the next scan starts right after the span.
        this.lastCell = new CellPosition( column + width - 1, row );
    }

    /**
     * scan for cells which are placed before but do not have a border (e. g. remember cell spanning more than one row)
     * 
     * @param column of the next cell
     * @return list of cells with border which should be drawn before rendering next cell
     */
    public @Nonnull
    List<CellBorder> getCellsBefore( int column )
    {
        // Empty when nothing has been placed yet, or when the requested column is not to the right
        // of the last cell.
        if( lastCell == null || column - lastCell.getColumn() <= 0 )
        {
            return Collections.emptyList();
        }
        List<CellBorder> list = new ArrayList<>();
        // Scans only the gap between the last cell and the next one. With lastCell at column 1 and
        // column 4 requested, columns 2 and 3 are checked.
        for( int c = lastCell.getColumn() + 1; c < column; c++ )
        {
            // be aware: we don't have to increment row of last cell position because cells are only filled while rendering,
            // all further empty cells are getting checked once the renderer comes back to the next row cell
            CellBorder cell = cells[lastCell.getRow()][c];
            if( cell != null )
            {
                list.add( cell );
            }
        }
        return list;
    }

    /**
     * Column -1 stands for the start of a row, before any cell (see nextRowHeight).
     */
    public static class CellPosition
    {
        private int column = 0;

        private int row = 0;

        /**
         * new instance
         * 
         * @param column cell column
         * @param row cell row
         */
        public CellPosition( int column, int row )
        {
            super();
            this.column = column;
            this.row = row;
        }

        /**
         * @return column
         */
        public int getColumn()
        {
            return column;
        }

        /**
         * @return row
         */
        public int getRow()
        {
            return row;
        }
    }

    /**
     * A remembered multi-row cell. span is the number of columns it covers.
     */
    public static class CellBorder
    {
        private int span;

        private CellAdornment adornment;

        /**
         * new instance
         * 
         * @param span span
         * @param adornment adornment
         */
        public CellBorder( int span, @Nonnull CellAdornment adornment )
        {
            super();
            this.span = span;
            this.adornment = adornment;
        }

        /**
         * @return span
         */
        public int getSpan()
        {
            return span;
        }

        /**
         * @return adornment
         */
        public @Nonnull
        CellAdornment getAdornment()
        {
            return adornment;
        }
    }
}
