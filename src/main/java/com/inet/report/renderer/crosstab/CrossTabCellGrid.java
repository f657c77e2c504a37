package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Helper class that manages the position, size and content of cells for a cross tab grid.
 */
class CrossTabCellGrid {

    private final CrossTabContext context;
    private final int rowOffset;
    private final int columnOffset;
    /**
     * Taken from the wrap flag and summary label settings; they decide whether headers repeat in
     * grids that do not start at offset 0.
     */
    private final boolean hasColumnHeaders;
    private final boolean hasRowHeaders;

    // bounds settings
    private final int startX;
    private final int startY;
    private final int availableWidth;
    private final int availableHeight;

    // header sizes for cell grid
    private int headerColumnCount;
    private int headerRowCount;

    // cross tab section sizes for cell grid
    private final int gridColumnCount;
    private final int gridRowCount;

    // output sizes for cells in this grid
    private int[] columnWidths;
    private int totalWidth;

    private int[] rowHeights;
    private int totalHeight;

    // shown columns/rows
    private int columnCount;
    private int rowCount;

    /**
     * Start of the next grid in rows and columns; both stay -1 when all remaining body columns and
     * rows fit.
     */
    private int headerStartRow = -1;
    private int headerStartColumn = -1;

    // settings for separate borders between headers and the cell grid
    private final CrossTabGridLineFormat rowHeaderTop;
    private final CrossTabGridLineFormat rowHeaderBottom;
    private final CrossTabGridLineFormat columnHeaderLeft;
    private final CrossTabGridLineFormat columnHeaderRight;
    private final CrossTabGridLineFormat cellLeft;
    private final CrossTabGridLineFormat cellRight;
    private final CrossTabGridLineFormat cellTop;
    private final CrossTabGridLineFormat cellBottom;
    private final int borderLeft;
    private final int borderRight;
    private final int borderTop;
    private final int borderBottom;

    private boolean overflowX;
    private boolean overflowY;
    private boolean extraRow;

    /**
     * Column and row offsets are body positions where this grid starts; all sizing is done once
     * here.
     */
    CrossTabCellGrid( CrossTabContext context, int columnOffset, int rowOffset, int startX, int startY,
                      int availableWidth, int availableHeight ) throws ReportException {
        this.context = context;
        this.columnOffset = columnOffset;
        this.rowOffset = rowOffset;

        this.startX = startX;
        this.startY = startY;
        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;

        CrossTabBodyModel model = context.getBodyModel();

        gridColumnCount = model.getColumnCount();
        gridRowCount = model.getRowCount();

        CrossTabLayoutConfig columnHeaderConfig = context.getLeftHeader().getConfig();
        rowHeaderTop = columnHeaderConfig.getTopLine();
        rowHeaderBottom = columnHeaderConfig.getBottomLine();

        CrossTabLayoutConfig rowHeaderConfig = context.getTopHeader().getConfig();
        columnHeaderLeft = rowHeaderConfig.getLeftLine();
        columnHeaderRight = rowHeaderConfig.getRightLine();

        CrossTabLayoutConfig bodyConfig = model.getConfig();
        cellTop = bodyConfig.getTopLine();
        borderTop = bodyConfig.getTopBorderSize();

        cellLeft = bodyConfig.getLeftLine();
        borderLeft = bodyConfig.getLeftBorderSize();

        cellBottom = bodyConfig.getBottomLine();
        borderBottom = bodyConfig.getBottomBorderSize();

        cellRight = bodyConfig.getRightLine();
        borderRight = bodyConfig.getRightBorderSize();

        CrossTabFormatSettings settings = context.getFormatSettings();
        hasColumnHeaders = settings.isWrapFlag();
        hasRowHeaders = settings.isShowSummaryLabel();

        computeLayout();
    }

    /**
     * Subroutine which computes cell grid layout.
     * This method computes the column widths, row heights and the overflow state of the grid.
     *
     * @throws ReportException If computing rows/columns fails
     */
    private void computeLayout() throws ReportException {
        int remainingWidth = availableWidth;
        int remainingHeight = availableHeight;

        CrossTabHeader2 columnHeader = context.getLeftHeader();
        CrossTabHeader2 rowHeader = context.getTopHeader();
        int[] columnHeaderWidths = null;
        // The left header is included in the first column slice or when repeated; its width is
        // taken from the space left for body columns.
        if( columnOffset == 0 || hasColumnHeaders ) {
            remainingWidth -= columnHeader.getWidth();
            columnHeaderWidths = columnHeader.getColumnWidths();
            headerColumnCount = columnHeader.getColumnCount();
        }
        int[] rowHeaderHeights = null;
        if( rowOffset == 0 || hasRowHeaders ) {
            remainingHeight -= rowHeader.getHeight();
            rowHeaderHeights = rowHeader.getRowHeights();
            headerRowCount = rowHeader.getRowCount();
        }

        int columnsAdded = 0;
        int rowsAdded = 0;

        CrossTabDescriptionModel description = context.getDescription();
        // Without headers in the first grid, the grid is only the description cell with the
        // description's size.
        if( (headerColumnCount > 0 && headerRowCount > 0) || columnOffset != 0 || rowOffset != 0 ) {
            CrossTabBodyModel model = context.getBodyModel();
            columnsAdded = rowHeader.countFittingColumns( columnOffset, remainingWidth, borderLeft, borderRight );
            if( columnsAdded > 0 ) {
                columnWidths = CrossTabArrays.concat( columnHeaderWidths, model.getColumnWidthRange( columnOffset, columnsAdded ) );
            } else {
                // No body column fits: columnWidths stays null, so totals and counts below stay
                // zero.
                overflowX = true;
            }

            rowsAdded = columnHeader.countFittingRows( rowOffset, remainingHeight, borderTop, borderBottom );
            if( rowsAdded > 0 ) {
                rowHeights = CrossTabArrays.concat( rowHeaderHeights, model.getRowHeightRange( rowOffset, rowsAdded ) );
            } else {
                overflowY = true;
            }
        } else {
            // just transfer description metrics to cell grid
            columnWidths = new int[] { description.getWidth() };
            rowHeights = new int[] { description.getHeight() };
        }

        if( columnWidths != null && rowHeights != null ) {
            totalWidth = CrossTabArrays.sum( columnWidths, 0, columnWidths.length );
            totalHeight = CrossTabArrays.sum( rowHeights, 0, rowHeights.length );
            columnCount = columnWidths.length;
            rowCount = rowHeights.length;
        }

        // When all columns fit, the next grid moves down to row rowsAdded from column 0. Otherwise
        // it continues at column columnsAdded on the same row offset.
        if( columnsAdded >= gridColumnCount ) {
            if( rowsAdded < gridRowCount ) {
                headerStartRow = rowsAdded;
                headerStartColumn = 0;
            }
        } else {
            headerStartColumn = columnsAdded;
            headerStartRow = rowOffset;
        }

        if( rowsAdded < gridRowCount ) {
            extraRow = true;
        }
    }

    /**
     * Gets the cell at specified coordinate or <code>null</code>.
     *
     * @param column Column number of cross tab cell
     * @param row Row number of cross tab cell
     * @return Cross tab cell at specified position or <code>null</code> if position doesn't exist
     */
    CrossTabCell getCell( int column, int row ) {
        // Column and row are grid positions; header bands come first, and body positions are
        // shifted by offset minus header count. For example 2 header rows, row offset 10 and row 3
        // give model row 11.
        CrossTabCell result = null;
        boolean headerColumn = column >= 0 && column < headerColumnCount;
        boolean headerRow = row >= 0 && row < headerRowCount;
        // A first grid lacking either header shows only the description cell at 0,0.
        boolean hasNoHeader = (headerColumnCount <= 0 || headerRowCount <= 0) && columnOffset == 0 && rowOffset == 0;
        int absoluteColumn = columnOffset + column;
        int absoluteRow = rowOffset + row;
        int modelColumn = absoluteColumn - headerColumnCount;
        int modelRow = absoluteRow - headerRowCount;
        if( (!headerColumn || !headerRow) && !hasNoHeader ) {
            if( headerColumn ) {
                CrossTabHeader2 header = context.getLeftHeader();
                CrossTabCell2 cell = (CrossTabCell2) header.getOwnerCell( column, modelRow );
                // Fallback for the first body row, where the left header may hold a footer cell.
                if( cell == null && row == headerRowCount ) {
                    cell = (CrossTabCell2) header.getFooterCell( column, modelRow );
                }
                if( cell != null ) {
                    // Spans running past the last grid row are cut; a span of 4 at row 3 with 5
                    // rows has 2 rows excess and becomes a span of 2.
                    int excessRows = row + (cell.getRowSpan() - 1) - (rowCount - 1);
                    if( excessRows > 0 ) {
                        int availableRows = cell.getRowSpan() - excessRows;
                        cell = cell.subCell( cell.getColumn(), cell.getRow(), cell.getColumnSpan(), availableRows );
                    }
                    result = applyRowBorders( cell, row );
                }
            } else if( headerRow ) {
                CrossTabHeader2 header = context.getTopHeader();
                CrossTabCell2 cell = (CrossTabCell2) header.getOwnerCell( modelColumn, row );
                // Fallback for the first body column, where the top header may hold a header cell.
                if( cell == null && column == headerColumnCount ) {
                    cell = (CrossTabCell2) header.getHeaderCell( modelColumn, row );
                }
                if( cell != null ) {
                    int excessColumns = column + (cell.getColumnSpan() - 1) - (columnCount - 1);
                    if( excessColumns > 0 ) {
                        int availableColumns = cell.getColumnSpan() - excessColumns;
                        cell = cell.subCell( cell.getColumn(), cell.getRow(), availableColumns, cell.getRowSpan() );
                    }
                    result = applyColumnBorders( cell, column );
                }
            } else {
                // body cell of cross tab
                result = context.getBodyModel().getCell( modelColumn, modelRow );
                if( result != null ) {
                    result = applyCellBorders( result, column, row );
                }
            }
        } else if( column == 0 && row == 0 ) {
            // description cell of cross tab
            result = context.getDescription().getDescriptionCell( 0, 0 );
        }
        return result;
    }

    /**
     * Applies borders to first/last row headers row of cell grid.
     * This method gets the column header cells of this cell grid and applies appropriate borders and spans to
     * produce a cell for this row header cell grid. Because the cell grid is potentially shown between multiple
     * page some borders may have to be applied (e.g. start and end border).
     *
     * @param cell Unmodified column header cell which border may have to be modified
     * @param row Row of the grid on which the cell will be placed
     * @return Modified column header cell which has borders applied
     */
    CrossTabCell2 applyRowBorders( CrossTabCell2 cell, int row ) {
        // Cells are copied before border changes, so the header's shared cell is never modified.
        CrossTabCell2 result = cell;
        if( row == headerRowCount ) {
            result = (CrossTabCell2) result.copy();
            result.setTopBorderLine( rowHeaderTop );
        }

        // Uses the span so a cell ending on the last row gets the bottom line even when it starts
        // higher.
        if( row + cell.getRowSpan() == rowCount ) {
            result = (CrossTabCell2) result.copy();
            result.setBottomBorderLine( rowHeaderBottom );
        }
        return result;
    }

    /**
     * Applies borders to first/last column headers column of cell grid.
     * This method gets the row header cells of this cell grid and applies appropriate borders and spans to
     * produce a cell for this column header cell grid. Because the cell grid is potentially shown between multiple
     * page some borders may have to be applied (e.g. start and end border).
     *
     * @param cell Unmodified row header cell which border may have to be modified
     * @param column Column of the grid on which the cell will be placed
     * @return Modified row header cell which has borders applied
     */
    CrossTabCell2 applyColumnBorders( CrossTabCell2 cell, int column ) {
        CrossTabCell2 result = cell;
        if( column == headerColumnCount ) {
            result = (CrossTabCell2) result.copy();
            result.setLeftBorderLine( columnHeaderLeft );
        }

        // Uses the span so a cell ending on the last column gets the right line.
        if( column + cell.getColumnSpan() == columnCount ) {
            result = (CrossTabCell2) result.copy();
            result.setRightBorderLine( columnHeaderRight );
        }
        return result;
    }

    /**
     * Applies borders to first/last cell in a row/column of cell grid.
     * This method gets the corresponding cell of the cross tab section and applies appropriate borders to
     * produce a cell for this cell grid. Because the cell grid is potentially shown between multiple page
     * some borders may have to be applied (e.g. start and end border).
     *
     * @param cell Unmodified cell which border may have to be modified
     * @param column Column of the grid on which the cell will be placed
     * @param row Row of the grid on which the cell will be placed
     * @return Modified cell which has borders applied
     */
    CrossTabCell applyCellBorders( CrossTabCell cell, int column, int row ) {
        // Makes at most one copy for all four edges; interior cells are returned unchanged.
        CrossTabCell result = null;
        if( row == headerRowCount ) {
            result = cell.copy();
            result.setTopBorderLine( cellTop );
        }

        if( row == rowCount - 1 ) {
            if( result == null ) {
                result = cell.copy();
            }
            result.setBottomBorderLine( cellBottom );
        }

        if( column == headerColumnCount ) {
            if( result == null ) {
                result = cell.copy();
            }
            result.setLeftBorderLine( cellLeft );
        }

        if( column == columnCount - 1 ) {
            if( result == null ) {
                result = cell.copy();
            }
            result.setRightBorderLine( cellRight );
        }

        if( result == null ) {
            result = cell;
        }

        return result;
    }

    /**
     * Calculated height of the cell grid.
     *
     * @return The summed height.
     */
    public int getHeight() {
        return totalHeight;
    }

    /**
     * Gives the adornment for this grid.
     *
     * @return The adornment of the cross tab, if this contains certain borders, shadows and colors for the whole frame.
     */
    public Adornment getAdornment() {
        return context.getAdornment();
    }

    /**
     * Returns a list of column widths for the current cell grid.
     *
     * @return the array of column widths
     */
    int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * Returns a list of row heights for the current cell grid.
     *
     * @return the array of row heights
     */
    int[] getRowHeights() {
        return rowHeights;
    }

    int getHeaderStartRow() {
        return headerStartRow;
    }

    int getHeaderStartColumn() {
        return headerStartColumn;
    }

    boolean isOverflowX() {
        return overflowX;
    }

    boolean isOverflowY() {
        return overflowY;
    }

    boolean hasExtraRow() {
        return extraRow;
    }

    /**
     * Gets the padding for cells in this grid.
     *
     * @return The cell padding set for the whole cross table
     */
    @Nonnull
    Insets getCellPadding() {
        // Padding applies only when the border is shown; otherwise every side is zero.
        CrossTabFormatSettings cf = context.getFormatSettings();
        if( cf.isShowBorder() ) {
            int h = cf.getPaddingHorizontal();
            int v = cf.getPaddingVertical();
            return new Insets( v, h, v, h );
        }
        return new Insets( 0, 0, 0, 0 );
    }

}
