package com.inet.report.renderer.crosstab;

import java.awt.Insets;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The grid of one part of a cross tab, a header, the body or the description: the counts and sizes of its columns
 * and rows and the cells at its positions. The sizes include the insets of the cells.
 */
public abstract class CrossTabLayout {

    /**
     * The percentage by which the background of highlighted header cells is lightened.
     */
    private static final int HIGHLIGHT_PERCENT = 15;

    @Nonnull
    private final CrossTabLayoutConfig config;

    @Nonnull
    private final CrossTabContext context;

    private int columnCount;

    private int rowCount;

    private int[] columnWidths;

    private int[] rowHeights;

    private boolean complete;

    /**
     * widthCells and widthColumns, and heightCells and heightRows, are parallel lists: the entry
     * at index i of one belongs to the entry at index i of the other.
     */
    private final List<CrossTabCell2> widthCells = new ArrayList<>();

    private final List<CrossTabCell2> heightCells = new ArrayList<>();

    private final List<Integer> widthColumns = new ArrayList<>();

    private final List<Integer> heightRows = new ArrayList<>();

    /**
     * Each entry is {first row, count of rows} for the cell at the same index in spanCells.
     */
    private final List<int[]> spans = new ArrayList<>();

    private final List<CrossTabCell2> spanCells = new ArrayList<>();

    /**
     * -1 while no end cell is added. ensureCounts ignores -1, so finishLayout then leaves that
     * count alone.
     */
    private int lastColumn = -1;

    private int lastRow = -1;

    /**
     * @param config the settings of the part
     * @param context the context of the cross tab
     */
    CrossTabLayout( @Nonnull CrossTabLayoutConfig config, @Nonnull CrossTabContext context ) {
        this.config = config;
        this.context = context;
    }

    /**
     * @return the settings of the part
     */
    @Nonnull
    CrossTabLayoutConfig getLayoutConfig() {
        return config;
    }

    /**
     * @return the settings of the part
     */
    @Nonnull
    CrossTabLayoutConfig getConfig() {
        return config;
    }

    /**
     * @return the context of the cross tab
     */
    @Nonnull
    CrossTabContext getContext() {
        return context;
    }

    /**
     * @param x the column
     * @param y the row
     * @return the cell at the position or null
     */
    abstract CrossTabCell getCell( int x, int y );

    /**
     * @param x the first column of a part of the cross tab
     * @param y the row
     * @return the part right of x of a cell that begins left of it, or null
     */
    CrossTabCell getHeaderCell( int x, int y ) {
        return getRightPart( x, y );
    }

    /**
     * @param x the column
     * @param y the first row of a part of the cross tab
     * @return the part below y of a cell that begins above it, or null
     */
    CrossTabCell getFooterCell( int x, int y ) {
        return getBottomPart( x, y );
    }

    CrossTabCell getSummaryCell( int x, int y ) {
        return getCell( x, y );
    }

    CrossTabCell findCell( int x, int y ) {
        return getCell( x, y );
    }

    CrossTabCell findLeftCell( int x, int y ) {
        return x > 0 ? getCell( x - 1, y ) : null;
    }

    CrossTabCell findTopCell( int x, int y ) {
        return y > 0 ? getCell( x, y - 1 ) : null;
    }

    CrossTabCell getOwnerCell( int x, int y ) {
        return getCell( x, y );
    }

    CrossTabCell getRightPart( int x, int y ) {
        return getCell( x, y );
    }

    CrossTabCell getBottomPart( int x, int y ) {
        return getCell( x, y );
    }

    /**
     * Hook of a part that lays out its cells; a part that lays them out in its constructor does not override it.
     */
    void layoutCells() {
        // the cells of this part are laid out when the part is created
    }

    /**
     * Hook of a part that styles its cells after the layout.
     */
    void applyCellStyles() {
        // the cells of this part keep the styles of the layout
    }

    /**
     * Hook of a header that formats its cells.
     */
    void applyCellFormats() {
        // the cells of this part keep their formats
    }

    /**
     * Hook of a header that places its cells.
     */
    void applyCellPositions() {
        // the cells of this part keep their positions
    }

    /**
     * Hook of a header that builds its grid.
     */
    void buildGrid() {
        // this part has no grid of its own
    }

    /**
     * Hook of a header that places its cells into the grid.
     */
    void placeCells() {
        // this part has no grid of its own
    }

    int getColumnCount() {
        return columnCount;
    }

    void setColumnCount( int columnCount ) {
        this.columnCount = columnCount;
    }

    int getRowCount() {
        return rowCount;
    }

    void setRowCount( int rowCount ) {
        this.rowCount = rowCount;
    }

    /**
     * Creates the size arrays for the counts; existing sizes are kept.
     */
    void initSizes() {
        // Arrays.copyOf keeps the existing sizes, cuts them off when a count shrinks and pads with
        // zeros when it grows.
        columnWidths = columnWidths == null ? new int[columnCount] : Arrays.copyOf( columnWidths, columnCount );
        rowHeights = rowHeights == null ? new int[rowCount] : Arrays.copyOf( rowHeights, rowCount );
    }

    int[] getColumnWidths() {
        // The arrays follow the counts lazily. After a count changes, an array fetched before that
        // is stale and must be fetched again.
        if( columnWidths == null || columnWidths.length != columnCount ) {
            initSizes();
        }
        return columnWidths;
    }

    int[] getRowHeights() {
        if( rowHeights == null || rowHeights.length != rowCount ) {
            initSizes();
        }
        return rowHeights;
    }

    /**
     * @param from the first column
     * @param to the column behind the last
     * @return the widths of the columns
     */
    int[] getColumnWidthRange( int from, int to ) {
        return Arrays.copyOfRange( getColumnWidths(), from, to );
    }

    /**
     * @param from the first row
     * @param to the row behind the last
     * @return the heights of the rows; cut off above the last row, the last of them holds the bottom line too
     */
    int[] getRowHeightRange( int from, int to ) {
        int[] heights = Arrays.copyOfRange( getRowHeights(), from, to );
        // The last row holds the outer bottom line, so a range that stops above it carries the
        // line on its own last row. Example: heights {20, 30, 25} with a bottom border of 2 and
        // range 0 to 2 give {20, 32}. The check from < to keeps an empty range from indexing -1.
        if( from < to && to < rowCount ) {
            heights[heights.length - 1] += config.getBottomBorderSize();
        }
        return heights;
    }

    /**
     * @param width the width
     * @param column the column
     */
    void setColumnWidth( int width, int column ) {
        getColumnWidths()[column] = width;
    }

    /**
     * @param height the height
     * @param row the row
     */
    void setRowHeight( int height, int row ) {
        getRowHeights()[row] = height;
    }

    /**
     * Widens a column to the given width.
     * @param width the width
     * @param column the column
     */
    void updateColumnWidth( int width, int column ) {
        // The count grows first, so the array fetched next is long enough for the column.
        ensureCounts( column, -1 );
        int[] widths = getColumnWidths();
        widths[column] = Math.max( widths[column], width );
    }

    /**
     * Makes a row as high as the given height.
     * @param height the height
     * @param row the row
     */
    void updateRowHeight( int height, int row ) {
        ensureCounts( -1, row );
        int[] heights = getRowHeights();
        heights[row] = Math.max( heights[row], height );
    }

    /**
     * Only grows the counts. A value of -1, or an index below the count, leaves that axis
     * unchanged.
     */
    private void ensureCounts( int column, int row ) {
        if( column >= columnCount ) {
            columnCount = column + 1;
        }
        if( row >= rowCount ) {
            rowCount = row + 1;
        }
    }

    int getWidth() {
        return CrossTabArrays.sum( getColumnWidths(), 0, columnCount );
    }

    int getHeight() {
        return CrossTabArrays.sum( getRowHeights(), 0, rowCount );
    }

    int getTopInset( int row ) {
        // Example: padding 3, top border 2 and inner row border 1 give 5 for row 0 and 4 for every
        // other row.
        return config.getVerticalPadding() + ( row == 0 ? config.getTopBorderSize() : config.getInnerRowBorderSize() );
    }

    /**
     * The outer bottom line is drawn inside the last row; the renderer takes it off the height of the cell, so it is no
     * part of the inset.
     * @param row the row
     * @return the space below the content
     */
    int getBottomInset( int row ) {
        return config.getVerticalPadding();
    }

    int getLeftInset( int column ) {
        return config.getHorizontalPadding() + ( column == 0 ? config.getLeftBorderSize() : config.getInnerColumnBorderSize() );
    }

    /**
     * The outer right line is drawn inside the last column; the renderer takes it off the width of the cell, so it is
     * no part of the inset.
     * @param column the column
     * @return the space right of the content
     */
    int getRightInset( int column ) {
        return config.getHorizontalPadding();
    }

    /**
     * @param column the column
     * @param row the row
     * @return the insets of a cell at the position, a new instance
     */
    Insets cellInsets( int column, int row ) {
        // A new instance each time, because CrossTabCell.computeInsets changes the fields of the
        // result.
        return new Insets( getTopInset( row ), getLeftInset( column ), getBottomInset( row ), getRightInset( column ) );
    }

    /**
     * @return true if the last part of the cross tab is laid out
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * @param complete true if the last part of the cross tab is laid out
     */
    void setComplete( boolean complete ) {
        this.complete = complete;
    }

    /**
     * @return the background of the part from the settings of the cross tab, -1 for none
     */
    int getBackColor() {
        return context.getAdornment() == null ? -1 : context.getAdornment().getBackColor();
    }

    /**
     * @return true if the part has a background
     */
    boolean hasBackColor() {
        return getBackColor() != -1;
    }

    /**
     * @return true if the header cells are highlighted against the background
     */
    boolean isHighlightEnabled() {
        return hasBackColor();
    }

    /**
     * @return the percentage of the highlighting
     */
    int getColorPercent() {
        return HIGHLIGHT_PERCENT;
    }

    /**
     * @return the background of the body
     */
    int getBodyBackgroundColor() {
        return context.getBodyModel().getBackColor();
    }

    /**
     * @return true if the footer is repeated on every page
     */
    boolean isFooterRepeat() {
        return context.getRendererProvider().isFooterRepeat();
    }

    void applyRowFormat( ElementCell cell, int row ) {
        // the first and the last row have the padding toward the border of the body
        cell.setPaddingTop( row == 0 || config.getInnerRowBorderSize() > 0 );
    }

    void applyColumnFormat( ElementCell cell, int column ) {
        cell.setPaddingLeft( column == 0 || config.getInnerColumnBorderSize() > 0 );
    }

    void applyRowBorder( ElementCell cell, int row ) {
        if( row == 0 ) {
            cell.setTopBorder( config.getTopBorder() );
        }
        // With a single row, both the top and the bottom border land on the same cell.
        if( row == rowCount - 1 ) {
            cell.setBottomBorder( config.getBottomBorder() );
        }
    }

    void applyColumnBorder( ElementCell cell, int column ) {
        if( column == 0 ) {
            cell.setLeftBorder( config.getLeftBorder() );
        }
        if( column == columnCount - 1 ) {
            cell.setRightBorder( config.getRightBorder() );
        }
    }

    void applyRowBackground( ElementCell cell, int row ) {
        // Fills in only a cell without a background of its own.
        if( cell.getBackColor() == -1 ) {
            cell.setBackColor( getBackColor() );
        }
    }

    void applyColumnBackground( ElementCell cell, int column ) {
        if( cell.getBackColor() == -1 ) {
            cell.setBackColor( getBackColor() );
        }
    }

    void addStartRow( CrossTabCell2 cell, int row ) {
        ensureCounts( -1, row );
    }

    void addStartColumn( CrossTabCell2 cell, int column ) {
        ensureCounts( column, -1 );
    }

    void addEndRow( CrossTabCell2 cell, int row ) {
        // Remembered for finishLayout as well as growing the count below.
        lastRow = Math.max( lastRow, row );
        ensureCounts( -1, row );
    }

    void addEndColumn( CrossTabCell2 cell, int column ) {
        lastColumn = Math.max( lastColumn, column );
        ensureCounts( column, -1 );
    }

    void setFirstRow( CrossTabCell2 cell, int row ) {
        addStartRow( cell, row );
    }

    void setFirstColumn( CrossTabCell2 cell, int column ) {
        addStartColumn( cell, column );
    }

    void setLastRow( CrossTabCell2 cell, int row ) {
        addEndRow( cell, row );
    }

    void setLastColumn( CrossTabCell2 cell, int column ) {
        addEndColumn( cell, column );
    }

    /**
     * @param cell a cell that defines the width of its column
     * @param column the column
     */
    void addColumnWidthCell( CrossTabCell2 cell, int column ) {
        widthCells.add( cell );
        widthColumns.add( column );
    }

    /**
     * @param cell a cell that defines the height of its row
     * @param row the row
     */
    void addRowHeightCell( CrossTabCell2 cell, int row ) {
        heightCells.add( cell );
        heightRows.add( row );
    }

    /**
     * @param cell a cell that spans rows
     * @param row the first row
     * @param span the count of rows
     */
    void addRowSpanCell( CrossTabCell2 cell, int row, int span ) {
        spanCells.add( cell );
        spans.add( new int[] { row, span } );
    }

    /**
     * Completes the counts from the last cells, so that the size arrays cover all cells.
     */
    void finishLayout() {
        // Counts first, then the arrays, so that computeSizes indexes arrays that cover every
        // cell.
        ensureCounts( lastColumn, lastRow );
        initSizes();
    }

    /**
     * Computes the sizes of the columns and rows from the cells that define them: a column is as wide as its widest
     * cell, a row as high as its highest cell, and a cell that spans rows enlarges its last row if it needs more room.
     */
    void computeSizes() {
        finishLayout();
        CrossTabProcessor processor = context.getRendererProvider().getCrosstabRenderer();
        for( int i = 0; i < widthCells.size(); i++ ) {
            CrossTabCell2 cell = widthCells.get( i );
            Insets insets = cell.getInsets();
            updateColumnWidth( cell.getElementWidth() + insets.left + insets.right, widthColumns.get( i ) );
        }
        for( int i = 0; i < heightCells.size(); i++ ) {
            CrossTabCell2 cell = heightCells.get( i );
            Insets insets = cell.getInsets();
            updateRowHeight( measure( cell, processor ) + insets.top + insets.bottom, heightRows.get( i ) );
        }
        // The outer borders go in before the spanning cells, so the space of the bottom line
        // counts as room for a cell that spans into the last row.
        addOuterBorders();
        for( int i = 0; i < spanCells.size(); i++ ) {
            CrossTabCell2 cell = spanCells.get( i );
            int[] span = spans.get( i );
            Insets insets = cell.getInsets();
            int needed = measure( cell, processor ) + insets.top + insets.bottom;
            // The span is cut off at the last row. Example: a span from row 1 over 2 rows with
            // heights 20 and 25 that needs 60 makes row 2 grow by 15, to 40.
            int last = Math.min( span[0] + span[1], rowCount ) - 1;
            int available = CrossTabArrays.sum( getRowHeights(), span[0], last + 1 );
            // last is -1 when there are no rows, and then no row is changed.
            if( last >= 0 && needed > available ) {
                getRowHeights()[last] += needed - available;
            }
        }
    }

    /**
     * The last column of the top header and the last row of the left header hold the outer right and bottom line of
     * the cross tab. The line between a header and the body is the left or top line of the body.
     */
    private void addOuterBorders() {
        // computeSizes may only run on a CrossTabHeader2; on another part this cast throws
        // ClassCastException. When isVertical() is true the right line goes into the last column,
        // otherwise the bottom line goes into the last row.
        boolean top = ( (CrossTabHeader2)this ).isVertical();
        if( columnCount > 0 && top ) {
            getColumnWidths()[columnCount - 1] += config.getRightBorderSize();
        }
        if( rowCount > 0 && !top ) {
            getRowHeights()[rowCount - 1] += config.getBottomBorderSize();
        }
    }

    /**
     * Gives the columns of this part the widths of the columns of one header and its rows the heights of the rows of
     * the other header, as the body shares the sizes of the headers around it; a column or row that a cell of this part
     * needs more room in is widened in this part and in the header. Where the summaries of the body lie along an axis,
     * one column or row of the header covers the columns or rows of one summary group of the body.
     * @param columnHeader the header whose columns this part shares
     * @param rowHeader the header whose rows this part shares
     */
    void shareSizes( @Nonnull CrossTabLayout columnHeader, @Nonnull CrossTabLayout rowHeader ) {
        CrossTabProcessor processor = context.getRendererProvider().getCrosstabRenderer();
        int[] widths = getColumnWidths();
        int[] heights = getRowHeights();
        for( int y = 0; y < heights.length; y++ ) {
            for( int x = 0; x < widths.length; x++ ) {
                CrossTabCell cell = getCell( x, y );
                if( cell instanceof ElementCell ) {
                    ElementCell elementCell = (ElementCell)cell;
                    Insets insets = elementCell.getInsets();
                    // The last column and the last row also get the outer right and bottom line,
                    // as addOuterBorders adds them in the headers.
                    int border = x == widths.length - 1 ? config.getRightBorderSize() : 0;
                    widths[x] = Math.max( widths[x], elementCell.getElementWidth() + insets.left + insets.right + border );
                    border = y == heights.length - 1 ? config.getBottomBorderSize() : 0;
                    heights[y] = Math.max( heights[y], measure( elementCell, processor ) + insets.top + insets.bottom + border );
                }
            }
        }
        // getColumnWidths and getRowHeights return the fields of the headers, so the sizes written
        // in shareGroupSizes change the headers themselves.
        shareGroupSizes( widths, columnHeader.getColumnWidths(), false );
        shareGroupSizes( heights, rowHeader.getRowHeights(), true );
    }

    /**
     * Enlarges the last of the columns or rows of the body that a header column or row covers to the size of the
     * header, and gives the header the summed size of them.
     * @param sizes the sizes of the body
     * @param headerSizes the sizes of the header
     * @param isRow true for rows
     */
    private void shareGroupSizes( int[] sizes, int[] headerSizes, boolean isRow ) {
        CrossTabBodyModel body = context.getBodyModel();
        int start = 0;
        // The loop stops when the body is used up; later header entries keep their sizes.
        for( int i = 0; i < headerSizes.length && start < sizes.length; i++ ) {
            // The group of header entry i ends at toVisibleIndex(i + 1) of the body, cut off at
            // the body length. The next group starts there.
            int end = Math.min( body.toVisibleIndex( i + 1, isRow ), sizes.length );
            int size = CrossTabArrays.sum( sizes, start, end );
            // The body takes the extra room in the last member of the group. Example: a header
            // column of 50 over body columns of 20 and 25 makes the second one 30, while body
            // columns of 30 and 30 make the header 60.
            if( end > start && headerSizes[i] > size ) {
                sizes[end - 1] += headerSizes[i] - size;
            }
            headerSizes[i] = Math.max( headerSizes[i], size );
            start = end;
        }
    }

    private static int measure( ElementCell cell, @Nullable CrossTabProcessor processor ) {
        // Without a processor, the height set on the element is used instead of measureHeight.
        return processor == null ? cell.getElement().getHeight() : cell.measureHeight( processor );
    }

    /**
     * Prints the sizes of the grid.
     * @param name the name of the part
     * @param out the stream
     */
    void dump( String name, PrintStream out ) {
        out.println( name + ": columns " + Arrays.toString( getColumnWidths() ) + ", rows " + Arrays.toString( getRowHeights() ) );
    }

    /**
     * Prints the sizes of the grid.
     * @param name the name of the part
     * @param out the stream
     */
    void dumpLayout( String name, PrintStream out ) {
        dump( name, out );
    }
}
