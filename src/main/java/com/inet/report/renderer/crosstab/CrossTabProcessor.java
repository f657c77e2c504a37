package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layouter for the arrangement of a crosstab on the page(s).
 */
public abstract class CrossTabProcessor {

    /** crosstab definition */
    private CrossTabContext context;

    /** the row index where to start the next layout */
    private int nextRow;

    /** the column index where to start the next layout */
    private int nextColumn;

    /** the row index where the current layout starts */
    private int currentRow;

    /** the column index where the current layout starts */
    private int currentColumn;

    /** true if the crosstab is too wide */
    private boolean wideError;

    /** true if the crosstab is too high */
    private boolean heightError;

    /** current number of table layouts for the crosstab */
    private int tableNumber;

    /** true if the last cell grid reported an extra row */
    private boolean overflowed;


    /**
     * This must be called before layoutTable, which hands the context to the cell grid.
     */
    void setContext(CrossTabContext crossTabContext) {
        context = crossTabContext;
    }

    /**
     * Creates a grid layout of a crosstab with a header at top left and the column grid and row grid above respective
     * left of the crosstabs center.
     * @param topY start position x
     * @param leftX start position y
     * @param availableHeight total height for crosstab
     * @param availableWidth total width for crosstab
     * @return number of lines
     * @throws ReportException if cell processing fails
     */
    public int layoutTable(int topY, int leftX, int availableHeight, int availableWidth) throws ReportException {

        // The previous next position becomes the start of this table, and the grid then reports
        // where the following table starts.
        currentColumn = nextColumn;
        currentRow = nextRow;
        int fromColumn = currentColumn;
        int fromRow = currentRow;
        var cellGrid = new CrossTabCellGrid(context, fromColumn, fromRow, topY, leftX, availableHeight, availableWidth);
        wideError = cellGrid.isOverflowX();
        heightError = cellGrid.isOverflowY();
        // These are updated before the checks below, so they hold the grid's values even when 0 is
        // returned.
        nextRow = cellGrid.getHeaderStartRow();
        nextColumn = cellGrid.getHeaderStartColumn();

        // Nothing is laid out when the position did not advance or the grid overflows in either
        // direction. The flags stay readable through hasWideError and hasHeightError.
        if (currentColumn == nextColumn && currentRow == nextRow || wideError || heightError) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Crosstab to large");
                BaseUtils.debug("crosstabToWideError: " + wideError);
                BaseUtils.debug("crosstabToHeightError: " + heightError);
                BaseUtils.debug("currentRow: " + currentRow);
                BaseUtils.debug("currentColumn: " + currentColumn);
            }
            return 0;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("--------------------------------------------------");
            BaseUtils.debug("Table");
            BaseUtils.debug("Number: " + tableNumber);
            BaseUtils.debug("x: " + topY);
            BaseUtils.debug("y: " + leftX);
            int[] columnWidth = cellGrid.getColumnWidths();
            BaseUtils.debug("ColumnWidths[" + columnWidth.length + "]: " + Arrays.toString(columnWidth));
            int[] rowHeight = cellGrid.getRowHeights();
            BaseUtils.debug("RowHeights[" + rowHeight.length + "]: " + Arrays.toString(rowHeight));
            BaseUtils.debug("Width: " + CrossTabArrays.sum(columnWidth, 0, columnWidth.length));
            BaseUtils.debug("Height: " + CrossTabArrays.sum(rowHeight, 0, rowHeight.length));
            BaseUtils.debug("nextRow: " + nextRow);
            BaseUtils.debug("nextColumn: " + nextColumn);
            BaseUtils.debug("--------------------------------------------------");
        }
        // hasExtraRow is read only after layoutCells has run on this grid.
        int rowsLaid = layoutCells(cellGrid, topY, leftX);
        overflowed = cellGrid.hasExtraRow();
        // Tables that produced no lines do not advance the table number.
        if (rowsLaid > 0) {
            tableNumber++;
        }
        return rowsLaid;
    }

    /**
     * Generates the output for the crosstab cells using the given grid. The grid contains all column widths and row
     * heights for the crosstab.
     * @param cellGrid The layout grid.
     * @param topY start position x
     * @param leftX start position y
     * @return number of lines used for this crosstab
     * @throws ReportException if cell processing fails
     */
    protected int layoutCells(@Nonnull CrossTabCellGrid cellGrid, int topY, int leftX) throws ReportException {
        return render(cellGrid, topY, leftX);
    }

    /**
     * Returns a {@link CellAdornment} for the given model cell.
     * @param cell The model cell.
     * @return A non-null border definition for the crosstab cell.
     */
    CellAdornment toAdornment(CrossTabCell cell) {
        // A side without a border format gets style, width and color 0. The back color is always
        // taken from the cell.
        int topStyle, leftStyle, bottomStyle, rightStyle, topWidth, leftWidth, bottomWidth, rightWidth, topColor, leftColor, bottomColor, rightColor;
        topStyle = leftStyle = bottomStyle = rightStyle = topWidth = leftWidth = bottomWidth = rightWidth = topColor = leftColor = bottomColor = rightColor = 0;

        CrossTabGridLineFormat borderFormat = cell.getTopBorder();
        if (borderFormat != null) {
            topStyle = borderFormat.style;
            topWidth = borderFormat.width;
            topColor = borderFormat.color;
        }

        borderFormat = cell.getLeftBorder();
        if (borderFormat != null) {
            leftStyle = borderFormat.style;
            leftWidth = borderFormat.width;
            leftColor = borderFormat.color;
        }

        borderFormat = cell.getBottomBorder();
        if (borderFormat != null) {
            bottomStyle = borderFormat.style;
            bottomWidth = borderFormat.width;
            bottomColor = borderFormat.color;
        }

        borderFormat = cell.getRightBorder();
        if (borderFormat != null) {
            rightStyle = borderFormat.style;
            rightWidth = borderFormat.width;
            rightColor = borderFormat.color;
        }
        return new CellAdornment(topStyle, leftStyle, bottomStyle, rightStyle, topWidth, leftWidth, bottomWidth, rightWidth,
            topColor, leftColor, bottomColor, rightColor, cell.getBackColor());
    }

    /**
     * Checks if the layout position is at the column 0.
     *
     * @return <code>true</code> if the next layout will start at column 0.
     */
    public boolean isAtFirstColumn() {
        return nextColumn == 0;
    }

    /**
     * Checks if the layout position is at the row 0.
     *
     * @return <code>true</code> if the next layout will start at row 0.
     */
    public boolean isAtFirstRow() {
        return nextRow == 0;
    }

    /**
     * Checks if the crosstab is finished at all.
     *
     * @return <code>true</code> if the next row and the next column are both -1.
     */
    public boolean isFinished() {
        // Both positions come from the grid's header start row and column; -1 in both marks the
        // end of the crosstab.
        return nextColumn == -1 && nextRow == -1;
    }

    boolean hasWideError() {
        return wideError;
    }

    boolean hasHeightError() {
        return heightError;
    }

    boolean hasOverflow() {
        return overflowed;
    }

    /**
     * Returns the size of the element (e.g. line height).
     *
     * @param element The element to measure.
     * @return The size of the element.
     */
    protected abstract int measureElement(@Nonnull Element element);

    /**
     * Renders the cells of the grid; a processor that lays out the cells by itself overrides {@link #layoutCells}.
     * @param cellGrid the layout grid
     * @param originX the left position
     * @param originY the top position
     * @return the count of lines
     * @throws ReportException if cell processing fails
     */
    protected int render( @Nonnull CrossTabCellGrid cellGrid, int originX, int originY ) throws ReportException {
        throw new IllegalStateException( getClass().getName() + " renders no cells" );
    }

    /**
     * Returns the layout of the body that is being rendered, with the state whether the last part is reached.
     * @return the layout of the body, or null without context
     */
    public @Nullable CrossTabLayout getBodyLayout() {
        if( context == null ) {
            return null;
        }
        CrossTabLayout body = context.getBodyModel();
        body.setComplete( isFinished() );
        return body;
    }
}
