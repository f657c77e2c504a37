package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.od.ods.OdsBorder.BorderEdge;
import com.inet.report.renderer.od.ods.OdsBorder.BorderLineStyle;
import com.inet.report.renderer.od.ods.OdsTextLayout.HorizontalAlignment;
import com.inet.report.renderer.od.ods.OdsTextLayout.VerticalAlignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for creating a grid matrix. <br>
 * The matrix is built from the column widths and row heights and holds one cell for each column of each row. It is
 * used to assign spans, borders, alignments, styles and texts to the cells of an area.
 */
class CellGrid
{

    /** The rows within this grid */
    private ArrayList<GridRow> rows = new ArrayList<GridRow>();

    /** The expected column count of this grid */
    private final int columnCount;

    /** The expected row count of this grid */
    private final int rowCount;

    /** The column offsets */
    private final int[] columnOffsets;

    /** The row offsets */
    private final int[] rowOffsets;

    /** The expected width of the matrix */
    private final int totalWidth;

    /** The expected height of the matrix */
    private final int totalHeight;

    /**
     * Creates a new matrix with the provided grid layout.
     * 
     * @param columnWidths
     *            The expected column widths array.
     * @param rowHeights
     *            the expected row heights array.
     */
    CellGrid( int[] columnWidths, int[] rowHeights )
    {
        // Offsets are prefix sums with one entry more than there are widths, so entry i is the
        // left edge of column i and the last entry is the right edge. Widths {10, 20, 30} give
        // offsets {0, 10, 30, 60} and a totalWidth of 60. Empty arrays give offsets {0}, a total
        // of 0 and no rows.
        columnCount = columnWidths.length;
        columnOffsets = new int[columnWidths.length + 1];

        rowCount = rowHeights.length;
        rowOffsets = new int[rowHeights.length + 1];

        int offset = 0;
        columnOffsets[0] = 0;
        for( int col = 0; col < columnWidths.length; col++ )
        {
            offset += columnWidths[col];
            columnOffsets[col + 1] = offset;
        }
        totalWidth = offset;

        offset = 0;
        rowOffsets[0] = 0;
        for( int row = 0; row < rowHeights.length; row++ )
        {
            offset += rowHeights[row];
            rowOffsets[row + 1] = offset;
        }
        totalHeight = offset;

        // One GridRow per row height. Each row gets the full column offsets, so every row has
        // exactly columnCount cells and cell (row, col) covers columnOffsets[col] to
        // columnOffsets[col + 1].
        for( int row = 0; row < rowOffsets.length - 1; row++ )
        {
            GridRow gridRow = new GridRow( rowOffsets[row], rowOffsets[row + 1], columnOffsets, row );
            rows.add( gridRow );
        }
    }

    /**
     * Sets a cell span for an specified spanned cell.
     * 
     * @param cellX
     *            The cell x position of the top left corner.
     * @param cellY
     *            The cell y position of the top left corner.
     * @param cellWidth
     *            The required area width.
     * @param cellHeight
     *            the required area height.
     * @param span
     *            the span to set.
     */
    void setCellSpan( int cellX, int cellY, int cellWidth, int cellHeight, OdsTextSink span )
    {

        // Pixel coordinates are checked against the totals, then snapped to the nearest grid
        // boundary, and the end boundary is exclusive. Negative widths or heights are not checked
        // here.
        if( cellX < 0 || cellY < 0 )
        {
            throw new IllegalArgumentException( "Position must not less than 0!" );
        }

        if( cellX + cellWidth > totalWidth )
        {
            throw new IllegalArgumentException( "Element width outside range! (exp:" + totalWidth + ";act:"
                + ( cellX + cellWidth ) + ")" );
        }
        if( cellY + cellHeight > totalHeight )
        {
            throw new IllegalArgumentException( "Element height outside range! (exp:" + totalHeight + ";act:"
                + ( cellY + cellHeight ) + ")" );
        }

        // Each end search starts at its start index, so an end index is never below its start.
        // When start and end snap to the same boundary the area is empty and nothing changes.
        int minIndexX = findColumnIndex( 0, cellX );
        int maxIndexX = findColumnIndex( minIndexX, cellX + cellWidth );
        int minIndexY = findRowIndex( 0, cellY );
        int maxIndexY = findRowIndex( minIndexY, cellY + cellHeight );

        GridCell owner = null;
        for( int rowIndex = minIndexY; rowIndex < maxIndexY; rowIndex++ )
        {
            GridRow row = rows.get( rowIndex );
            ArrayList<GridCell> cells = row.getCells();
            for( int colIndex = minIndexX; colIndex < maxIndexX; colIndex++ )
            {
                GridCell cell = cells.get( colIndex );
                // The top-left cell is visited first, so owner is set before any other cell links
                // to it. Only that cell holds the span with its counts in cells, and every other
                // covered cell points back to it.
                if( ( colIndex == minIndexX ) && ( rowIndex == minIndexY ) )
                {
                    // If the top-left cell lies under an older span, that span is cut back first
                    // so that it no longer overlaps the new one.
                    unlinkSpan( cell );
                    span.setColumnSpan( maxIndexX - minIndexX );
                    span.setRowSpan( maxIndexY - minIndexY );
                    cell.setSpan( span );
                    owner = cell;
                }
                else
                {
                    cell.setSpanOwner( owner );
                }
            }
        }
    }

    /**
     * Removes the specified cell from its span owner.
     * 
     * @param cell
     *            The specified cell to remove the link from.
     */
    private void unlinkSpan( GridCell cell )
    {
        GridCell spanOwner = cell.getSpanOwner();

        // nothing to do
        if( spanOwner == null )
        {
            return;
        }

        // This is the column distance of the cell from its owner. If the cell is in the owner's
        // first column, the old span keeps only the rows above the cell. Otherwise it keeps only
        // the columns to its left. Example: owner at column 2, row 1 with a 3x4 span, and the cell
        // at column 2, row 3. Then colIndex is 0, rowBase is 2, the row span becomes 2, and the
        // last two rows of all three columns are released.
        int colIndex = cell.getColumnIndex() - spanOwner.getColumnIndex();
        int rowIndex = spanOwner.getRowIndex();
        OdsTextSink span = spanOwner.getSpan();
        // The old extents are read before the span is shortened, so the loop below still walks the
        // whole former area, including the cell itself.
        int columnSpan = span.getColumnSpan();
        int rowSpan = span.getRowSpan();
        int rowBase = 0;

        if( colIndex == 0 )
        {
            rowBase = cell.getRowIndex() - rowIndex;
            span.setRowSpan( rowBase );
        }
        else
        {
            span.setColumnSpan( colIndex );
        }

        // remove the old span owner from every effected cell
        for( int row = rowBase; row < rowSpan; row++ )
        {
            GridRow gridRow = rows.get( rowIndex + row );
            ArrayList<GridCell> cells = gridRow.getCells();
            for( int col = colIndex; col < columnSpan; col++ )
            {
                GridCell spanned = cells.get( spanOwner.getColumnIndex() + col );
                // Only cells still pointing at this owner are released. Cells already taken over
                // by another span keep their link.
                if( spanned.getSpanOwner() == spanOwner )
                {
                    spanned.setSpanOwner( null );
                }
            }
        }
    }

    /**
     * Sets the given text into the cell at the given position.
     * 
     * @param x
     *            - absolute x position
     * @param y
     *            - absolute y position
     * @param text
     *            the text to set
     * @param preferExact
     *            whether to use the cell starting at the position (true) or the cell ending at the position (false)
     */
    void setCellText( int x, int y, String text, boolean preferExact )
    {
        // If no cell matches the exact coordinates, the text is dropped without notice.
        GridCell cellToInsert = null;
        if( preferExact )
        {
            cellToInsert = findCellStartingAt( x, y );
        }
        else
        {
            cellToInsert = findCellEndingAt( x, y );
        }
        if( cellToInsert != null )
        {
            cellToInsert.setText( text );
        }
    }

    /**
     * Returns the cell of the row starting at y which ends at the given x position.
     * 
     * @param x
     *            - absolute x position
     * @param y
     *            - absolute y position
     * @return the next found grid cell
     */
    GridCell findCellEndingAt( int x, int y )
    {
        // Matches exact coordinates only: y must equal a row start and x a column end. The first
        // match is returned, or null if there is none.
        for( GridRow row : rows )
        {
            if( row.getStartRow() == y )
            {
                for( GridCell cell : row.getCells() )
                {
                    if( cell.getColEnd() == x )
                    {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the cell of the row starting at y which starts at the given x position.
     * 
     * @param x
     *            - absolute x position
     * @param y
     *            - absolute y position
     * @return the next found grid cell
     */
    GridCell findCellStartingAt( int x, int y )
    {
        // Same exact matching as findCellEndingAt, but against the column start, so an x of 0
        // selects the first column.
        for( GridRow row : rows )
        {
            if( row.getStartRow() == y )
            {
                for( GridCell cell : row.getCells() )
                {
                    if( cell.getColStart() == x )
                    {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the next cell at the given position.
     * 
     * @param x
     *            - absolute x position
     * @param y
     *            - absolute y position
     * @return the next found grid cell
     */
    GridCell findCellAt( int x, int y )
    {
        for( GridRow row : rows )
        {
            // Intervals are half-open. The exceptions are the last row, which also takes y equal
            // to its end, and the last column, which also takes x equal to its end. Points on the
            // bottom and right outline therefore still map to a cell, and points outside the grid
            // give null.
            if( row.getStartRow() <= y && y < row.getEndRow() || ( ( y == row.getEndRow() ) && ( row.getIndex() == rowCount - 1 ) ) )
            {
                for( GridCell cell : row.getCells() )
                {
                    if( ( cell.getColStart() <= x && x < cell.getColEnd() ) || ( x == cell.getColEnd() && cell.getColumnIndex() == columnCount - 1 ) )
                    {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the cells of the first row of a cell area.
     * 
     * @param cellX
     *            The start x coordinate of the area.
     * @param cellY
     *            the start y coordinate of the area.
     * @param cellWidth
     *            the width of the target area.
     * @return The cell list of the first row of the specified area.
     */
    List<GridCell> getRowCells( int cellX, int cellY, int cellWidth )
    {
        int minIndexX = findColumnIndex( 0, cellX );
        int maxIndexX = findColumnIndex( minIndexX, cellX + cellWidth );
        // The start row snaps to rowCount when cellY lies in the lower half of the last row or
        // beyond it. The size check then returns an empty list.
        int minIndexY = findRowIndex( 0, cellY );

        List<GridCell> list = new ArrayList<GridCell>();
        if( minIndexY < rows.size() )
        {
            GridRow row = rows.get( minIndexY );
            for( int i = minIndexX; i < maxIndexX; i++ )
            {
                list.add( row.getCell( i ) );
            }
        }
        return list;
    }

    /**
     * Returns the cells of the row above a cell area.
     * 
     * @param cellX
     *            The start x coordinate of the area.
     * @param cellY
     *            the start y coordinate of the area.
     * @param cellWidth
     *            the width of the target area.
     * @return The cell list of the row above. (bottom of the returned cell == top of the specified area)
     */
    List<GridCell> getCellsAbove( int cellX, int cellY, int cellWidth )
    {
        int minIndexX = findColumnIndex( 0, cellX );
        int maxIndexX = findColumnIndex( minIndexX, cellX + cellWidth );
        // This is the row above the start boundary. An area starting in the first row gives -1 and
        // an empty list.
        int minIndexY = findRowIndex( 0, cellY ) - 1;

        List<GridCell> list = new ArrayList<GridCell>();
        if( minIndexY >= 0 && minIndexY < rows.size() )
        {
            GridRow row = rows.get( minIndexY );
            for( int i = minIndexX; i < maxIndexX; i++ )
            {
                list.add( row.getCell( i ) );
            }
        }
        return list;
    }

    /**
     * Returns the cells of the first column of the cell area.
     * 
     * @param cellX
     *            The left x coordinate of this area. (required for its left border)
     * @param cellY
     *            the top y coordinate of this area.
     * @param cellHeight
     *            the height of this area.
     * @return the list of cells of the provided range.
     */
    List<GridCell> getCellsInColumn( int cellX, int cellY, int cellHeight )
    {
        int minIndexX = findColumnIndex( 0, cellX );
        int minIndexY = findRowIndex( 0, cellY );
        // The end index is clamped to the row count. An area starting on the right edge snaps to
        // index columnCount and gives an empty list.
        int mayIndexY = Math.min( findRowIndex( minIndexY, cellY + cellHeight ), rows.size() );
        List<GridCell> list = new ArrayList<GridCell>();
        if( minIndexX < columnOffsets.length - 1 )
        {
            for( int i = minIndexY; i < mayIndexY; i++ )
            {
                list.add( rows.get( i ).getCell( minIndexX ) );
            }
        }
        return list;
    }

    /**
     * Returns the cells of the column left of the cell area.
     * 
     * @param cellX
     *            The left x coordinate of this area. (required for its right border)
     * @param cellY
     *            the top y coordinate of this area.
     * @param cellHeight
     *            the height of this area.
     * @return the list of cells of the provided range.
     */
    List<GridCell> getCellsLeft( int cellX, int cellY, int cellHeight )
    {
        int minIndexX = findColumnIndex( 0, cellX );
        // An area starting in the first column has no cells to its left.
        int leftX = minIndexX - 1;
        if( leftX < 0 )
        {
            return Collections.emptyList();
        }
        int minIndexY = findRowIndex( 0, cellY );
        int mayIndexY = Math.min( findRowIndex( minIndexY, cellY + cellHeight ), rows.size() );
        List<GridCell> list = new ArrayList<GridCell>();
        for( int i = minIndexY; i < mayIndexY; i++ )
        {
            list.add( rows.get( i ).getCell( leftX ) );
        }
        return list;
    }

    /**
     * Returns the rows of this matrix.
     * 
     * @return the rows of this matrix
     */
    ArrayList<GridRow> getRows()
    {
        // Returns the live list, so changes made by callers act on the grid itself.
        return rows;
    }

    /**
     * Sets the cell rotation value for the specified area.
     * 
     * @param cellX
     *            The upper left x
     * @param cellY
     *            The upper left y
     * @param cellWidth
     *            the area width
     * @param cellHeight
     *            the area height
     * @param rotation
     *            the rotation value
     */
    void rotateCells( int cellX, int cellY, int cellWidth, int cellHeight, int rotation )
    {
        List<GridCell> cells = getCellsInRange( cellX, cellY, cellWidth, cellHeight );
        for( GridCell cell : cells )
        {
            // The requested rotation replaces the current value (-1 until first set).
            cell.setRotation( rotation );
        }
    }

    /**
     * Sets the cell border field for the specified area.
     * 
     * @param cellX
     *            The upper left x
     * @param cellY
     *            The upper left y
     * @param cellWidth
     *            the area width
     * @param cellHeight
     *            the area height
     * @param borderFlag
     *            the border flag to apply
     */
    void applyBorderFlag( int cellX, int cellY, int cellWidth, int cellHeight, int borderFlag )
    {
        List<GridCell> cells = getCellsInRange( cellX, cellY, cellWidth, cellHeight );
        for( GridCell cell : cells )
        {
            // The existing border goes into withFlag and is replaced by the result, so earlier
            // border state carries forward.
            cell.setBorder( OdsBorder.withFlag( cell.getBorder(), true, borderFlag ) );
        }
    }

    /**
     * Sets the cell alignment for the specified area.
     * 
     * @param cellX
     *            The upper left x
     * @param cellY
     *            The upper left y
     * @param cellWidth
     *            the area width
     * @param cellHeight
     *            the area height
     * @param valign
     *            the vertical alignment
     * @param halign
     *            the horizontal alignment
     */
    void setCellAlignment( int cellX, int cellY, int cellWidth, int cellHeight, VerticalAlignment valign, HorizontalAlignment halign )
    {
        List<GridCell> cells = getCellsInRange( cellX, cellY, cellWidth, cellHeight );
        for( GridCell cell : cells )
        {
            cell.setAlignment( valign, halign );
        }
    }

    /**
     * Sets the cell style for the specified area.
     * 
     * @param cellX
     *            The upper left x
     * @param cellY
     *            The upper left y
     * @param cellWidth
     *            the area width
     * @param cellHeight
     *            the area height
     * @param style
     *            the text style
     */
    void setCellStyle( int cellX, int cellY, int cellWidth, int cellHeight, OdsTextLayout.TextStyle style )
    {
        List<GridCell> cells = getCellsInRange( cellX, cellY, cellWidth, cellHeight );
        for( GridCell cell : cells )
        {
            cell.setCellStyle( style );
        }
    }

    /**
     * Returns a list of the cells that are in the provided range.
     * 
     * @param cellX
     *            The start x position.
     * @param cellY
     *            The start y position.
     * @param cellWidth
     *            The target width.
     * @param cellHeight
     *            The target height.
     * @return The list of cells that are in a defined range.
     * @throws IllegalArgumentException
     *             if the position is negative or the range exceeds the matrix
     */
    List<GridCell> getCellsInRange( int cellX, int cellY, int cellWidth, int cellHeight ) throws IllegalArgumentException
    {
        // Only the upper bounds are checked against the totals. The start can still snap to the
        // last boundary, which gives an empty list.
        if( cellX < 0 || cellY < 0 )
        {
            throw new IllegalArgumentException( "The position must not less than 0 (x:" + cellX + "|y:" + cellY + ")!" );
        }
        if( cellX + cellWidth > totalWidth )
        {
            throw new IllegalArgumentException( "The width outside range! (exp:" + totalWidth + ";act:"
                + ( cellX + cellWidth ) + ")" );
        }
        if( cellY + cellHeight > totalHeight )
        {
            throw new IllegalArgumentException( "The height outside range! (exp:" + totalHeight + ";act:"
                + ( cellY + cellHeight ) + ")" );
        }

        // Example with offsets {0, 10, 30, 60}: cellX 12 and width 40 snap to indices 1 and 3 (12
        // is not below the midpoint 5, and 52 is not below the midpoint 45), so columns 1 and 2
        // are returned.
        int minIndexX = findColumnIndex( 0, cellX );
        int maxIndexX = findColumnIndex( minIndexX, cellX + cellWidth );
        int minIndexY = findRowIndex( 0, cellY );
        int maxIndexY = findRowIndex( minIndexY, cellY + cellHeight );

        List<GridCell> cells = new ArrayList<GridCell>();
        // Cells are listed row by row, left to right within each row.
        for( int i = minIndexY; i < maxIndexY; i++ )
        {
            GridRow rowTmp = rows.get( i );
            for( int j = minIndexX; j < maxIndexX; j++ )
            {
                cells.add( rowTmp.getCell( j ) );
            }
        }
        return cells;
    }

    /**
     * Sets the top border line of an area: the bottom edge of the cells above and the top edge of the cells of the
     * first row.
     * 
     * @param x
     *            the x position where to start
     * @param y
     *            - the y position where to start
     * @param width
     *            - the width to paint
     * @param style
     *            - the style to paint
     * @param fieldId
     *            - the id of the field to paint
     * @param id
     *            - the special id to paint
     * @param removeId
     *            flags selecting the cells to update: 2 for the cells above, 1 for the cells of the first row
     */
    void applyBorderAbove( int x, int y, int width, BorderLineStyle style, int fieldId, int id, int removeId )
    {
        List<GridCell> list = null;
        // Bit 2 writes the bottom edge of the row above, which is what addBorderStyle sets. Bit 1
        // writes the top edge of the area's first row, which is what removeBorderStyle sets. With
        // 3, both sides of the shared line carry the style, and with 0 nothing changes.
        if( ( removeId & 2 ) != 0 )
        {
            list = getCellsAbove( x, y, width );
            for( GridCell cell : list )
            {
                cell.addBorderStyle( style, fieldId, id );
            }
        }
        if( ( removeId & 1 ) != 0 )
        {
            list = getRowCells( x, y, width );
            for( GridCell cell : list )
            {
                cell.removeBorderStyle( style, fieldId, id );
            }
        }
    }

    /**
     * Sets the left border line of an area: the right edge of the cells left of the area and the left edge of the
     * cells of the first column.
     * 
     * @param x
     *            the x position where to start
     * @param y
     *            - the y position where to start
     * @param width
     *            - the vertical extent of the border line
     * @param style
     *            - the style to paint
     * @param fieldId
     *            - the id of the field to paint
     * @param id
     *            - the special id to paint
     * @param removeId
     *            flags selecting the cells to update: 2 for the cells left of the area, 1 for the cells of the first
     *            column
     */
    void applyBorderBelow( int x, int y, int width, BorderLineStyle style, int fieldId, int id, int removeId )
    {
        List<GridCell> list = null;
        // Bit 2 writes the right edge of the cells in the column to the left (resetBorderStyle).
        // Bit 1 writes the left edge of the area's first column (replaceBorderStyle). Here width
        // is used as the vertical extent.
        if( ( removeId & 2 ) != 0 )
        {
            list = getCellsLeft( x, y, width );
            for( GridCell cell : list )
            {
                cell.resetBorderStyle( style, fieldId, id );
            }
        }
        if( ( removeId & 1 ) != 0 )
        {
            list = getCellsInColumn( x, y, width );
            for( GridCell cell : list )
            {
                cell.replaceBorderStyle( style, fieldId, id );
            }
        }
    }

    /**
     * Fixes the outside borders for a provided cell area. <br>
     * Every cell edge that lies inside the area (not on its outline) is set to {@link BorderLineStyle#NONE}.
     * 
     * @param x
     *            the x position where to start
     * @param y
     *            - the y position where to start
     * @param width
     *            - the width to paint
     * @param height
     *            - the height to paint
     */
    void clearOuterBorders( int x, int y, int width, int height )
    {
        // Edges are compared with the raw coordinates, not the snapped ones. Inner edges are set
        // to NONE with field id and id 0, while edges on the outline keep their style.
        List<GridCell> cells = getCellsInRange( x, y, width, height );
        for( GridCell cell : cells )
        {
            int colStart = cell.getColStart();
            int rowStart = cell.getRowStart();
            int colEnd = cell.getColEnd();
            int rowEnd = cell.getRowEnd();
            // The four GridCell calls map to edges as follows: replaceBorderStyle sets the left
            // edge, resetBorderStyle the right, removeBorderStyle the top and addBorderStyle the
            // bottom.
            if( colStart > x )
            {
                cell.replaceBorderStyle( BorderLineStyle.NONE, 0, 0 );
            }
            if( colEnd < x + width )
            {
                cell.resetBorderStyle( BorderLineStyle.NONE, 0, 0 );
            }
            if( rowStart > y )
            {
                cell.removeBorderStyle( BorderLineStyle.NONE, 0, 0 );
            }
            if( rowEnd < y + height )
            {
                cell.addBorderStyle( BorderLineStyle.NONE, 0, 0 );
            }
        }
    }

    /**
     * Returns a list of those cells whose column and row index lie in the provided index range (bounds included).
     * 
     * @param x
     *            the column index where to start to search
     * @param y
     *            the row index where to start to search
     * @param width
     *            the column count of the search area
     * @param height
     *            the row count of the search area
     * @return the list of inner cells.
     */
    List<GridCell> getCellsStartingIn( int x, int y, int width, int height )
    {
        // Works on indices, not coordinates, and both bounds are inclusive, so width 0 selects
        // only column x and width 2 selects three columns. Every cell of the grid is visited.
        List<GridCell> cells = new ArrayList<GridCell>();
        for( GridRow row : rows )
        {
            if( row.getIndex() >= y && row.getIndex() <= y + height )
            {
                for( GridCell cell : row.getCells() )
                {
                    if( cell.getColumnIndex() >= x && cell.getColumnIndex() <= x + width )
                    {
                        cells.add( cell );
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Creates and returns the border for a box with the specified dimension. Each edge is taken from the first border
     * found in the cells on that side of the box; missing edges fall back to {@link BorderEdge#EMPTY}.
     * 
     * @param x
     *            the column index where to start
     * @param y
     *            the row index where to start
     * @param width
     *            the width value of the search area
     * @param height
     *            the height value of the search area
     * @return the border for the specified area
     */
    OdsBorder computeBorder( int x, int y, int width, int height )
    {
        // The left edge comes from column x, rows y to y + height. The right edge comes from
        // column x + width, the top from row y and the bottom from row y + height, all inclusive
        // indices. Those columns and rows are expected to exist, because findBorder yields null
        // when no cell matches. Cells start with OdsBorder.DEFAULT, so the first cell normally
        // supplies each edge.
        List<GridCell> cells = getCellsStartingIn( x, y, 0, height );
        boolean niar = false;
        int decorator = -1;
        BorderEdge left = null;
        top_loop: for( GridCell cell : cells )
        {
            // borderline for left border
            OdsBorder border = cell.getBorder();
            if( border != null )
            {
                left = border.getLeftEdge();
                // The decorator is taken only when the cell supplying the left edge is the
                // top-left cell of the box.
                if( cell.getColumnIndex() == x && cell.getRowIndex() == y && border.hasShadow() )
                {
                    niar = true;
                    decorator = border.getShadowColor();
                }
                break top_loop;
            }
        }
        if( left == null )
        {
            left = BorderEdge.EMPTY;
        }

        // borderline for right border
        BorderEdge right = findBorder( x + width, y, 0, height ).getRightEdge();
        if( right == null )
        {
            right = BorderEdge.EMPTY;
        }

        // borderline for top border
        BorderEdge top = findBorder( x, y, width, 0 ).getTopEdge();
        if( top == null )
        {
            top = BorderEdge.EMPTY;
        }

        // borderline for bottom border
        BorderEdge bottom = findBorder( x, y + height, width, 0 ).getBottomEdge();
        if( bottom == null )
        {
            bottom = BorderEdge.EMPTY;
        }
        return OdsBorder.create( top, bottom, left, right, niar, decorator );
    }

    /**
     * Returns the first border found in the cells of the specified index range.
     * 
     * @param x
     *            the x position where to start
     * @param y
     *            the y position where to start
     * @param width
     *            the width of the search area
     * @param height
     *            the height of the search area
     * @return the found border or null, if no border could be found
     */
    private OdsBorder findBorder( int x, int y, int width, int height )
    {
        // Returns the first non-null border in row-major order.
        List<GridCell> cells = getCellsStartingIn( x, y, width, height );
        for( GridCell cell : cells )
        {
            OdsBorder border = cell.getBorder();
            if( border != null )
            {
                return border;
            }
        }
        return null;
    }

    /**
     * Returns the column offsets of this Grid matrix.
     * 
     * @return the column offsets
     */
    int[] getColumnOffsets()
    {
        // Returns the internal array, not a copy. Writing into it changes index lookups for the
        // whole grid.
        return columnOffsets;
    }

    /**
     * Returns the row offsets of this Grid matrix.
     * 
     * @return the row offsets
     */
    int[] getRowOffsets()
    {
        return rowOffsets;
    }

    /**
     * Finds the closest matching column index.
     * 
     * @param cellX
     *            the column to search for.
     * @param offset
     *            - the starting column position
     * @return the matching column index
     */
    int findColumnIndex( int offset, int cellX )
    {
        // Returns a boundary index from 0 to columnCount by snapping cellX to the nearer boundary.
        // A value exactly on the midpoint goes right: with boundaries 10 and 30, 19 gives the left
        // one and 20 the right one. Past the last offset, the last index is returned. Because
        // offsets[0] is 0, a search starting at 0 expects cellX not to be negative.
        int[] offsets = this.columnOffsets;
        for( ; offset < offsets.length; offset++ )
        {
            int nextOffset = offsets[offset];
            if( nextOffset == cellX )
            {
                return offset;
            }
            if( nextOffset > cellX )
            {
                if( cellX < ( offsets[offset - 1] + nextOffset ) / 2 )
                {
                    return offset - 1;
                }
                return offset;
            }
        }
        return offset - 1;
    }

    /**
     * Finds the closest matching row index.
     * 
     * @param cellY
     *            the row to search for.
     * @param offset
     *            - the starting row position
     * @return the matching row index
     */
    int findRowIndex( int offset, int cellY )
    {
        // Same snapping rule as findColumnIndex, applied to the row offsets.
        int[] offsets = this.rowOffsets;
        for( ; offset < offsets.length; offset++ )
        {
            int nextOffset = offsets[offset];
            if( nextOffset == cellY )
            {
                return offset;
            }
            if( nextOffset > cellY )
            {
                if( cellY < ( offsets[offset - 1] + nextOffset ) / 2 )
                {
                    return offset - 1;
                }
                return offset;
            }
        }
        return offset - 1;
    }

    /**
     * Increases the use count on the provided row.
     * 
     * @param y
     *            the y position used to find the matching row object.
     */
    public void recordRowUse( int y )
    {
        // A y in the lower half of the last row or beyond snaps to rowCount, which is not a row
        // index, so rows.get throws an IndexOutOfBoundsException.
        int rowIndex = findRowIndex( 0, y );
        GridRow gridRow = rows.get( rowIndex );
        gridRow.incrementUseCount();
    }

    /**
     * Increases the row change count for the provided row.
     * 
     * @param y
     *            the y position used to find the matching row object.
     */
    public void recordRowChange( int y )
    {
        // Uses the same snapping and the same valid range for y as recordRowUse.
        int rowIndex = findRowIndex( 0, y );
        GridRow gridRow = rows.get( rowIndex );
        gridRow.incrementChangeCount();
    }
}
