/*
 * Lays out a tree of header cells (top columns or left rows) as a two-dimensional grid in which
 * parent cells span their children. The constructor runs three passes in a fixed order: buildGrid
 * measures the tree, sizes the grid and has assignCells give every cell its position, spans,
 * level, borders and grid slots. placeCells then walks the tree children first, maps visible
 * indices to body-model indices and registers each cell's start, end, width and height
 * contributions, after which computeSizes runs. The split accessors later cut spanning cells into
 * sub-cells at a given grid position.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.opendocument.ColorBlend;

import java.awt.Dimension;
import java.util.List;

/**
 * Grid based column or row position
 */
class HierarchicalHeader extends CrossTabHeader2 {

    /**
     * Indexed as grid[row][column]; a cell spanning several columns or rows is stored in every
     * slot it covers, so lookups at any covered position return the same cell.
     */
    private CrossTabCell2[][] grid;

    /**
     * Creates the header layout, builds the grid and places the cells.
     *
     * @param cellList top-level cells of the first headerline of columns or the first column of rows.
     * @param isTop top or left info needed to tell if we deal with columns or rows.
     * @param lc the layout configuration
     * @param wc {@link CrossTabContext}
     */
    HierarchicalHeader(List<CrossTabCell2> cellList, boolean isTop, CrossTabLayoutConfig lc, CrossTabContext wc) {
        super(cellList, isTop, lc, wc);

        // The order matters: placeCells reads the columns, rows and spans that buildGrid sets
        // through assignCells, and computeSizes runs after both.
        buildGrid();
        placeCells();
        computeSizes();
    }

    @Override
    void buildGrid() {
        CrossTabLayoutConfig lc = getLayoutConfig();
        int depth = lc.getSummaryCount();
        if (cells == null || cells.isEmpty() || depth <= 0) {
            return;
        }
        int columnCount;
        int rowCount;
        int totalCols;
        int totalRows;
        // Width is the number of leaves and height is the tree depth; the left header swaps them
        // into column and row counts below.
        Dimension d = computeSize(cells);
        boolean isVar = lc.isSummaryHorizontal();

        int defaultColumn = 0;
        int defaultRow = 0;
        int colPos = defaultColumn;
        int rowPos = defaultRow;

        final boolean isTop = isVertical();
        if (isTop) {
            columnCount = (int)d.getWidth();
            rowCount = (int)d.getHeight();
            // With a horizontal summary the top header repeats each leaf column once per summary;
            // for example, 3 leaves and a depth of 2 give 6 grid columns. The left header
            // multiplies its rows instead when the summary is not horizontal.
            totalCols = isVar ? columnCount * depth : columnCount;
            totalRows = rowCount;
        } else {
            columnCount = (int)d.getHeight();
            rowCount = (int)d.getWidth();
            totalCols = columnCount;
            totalRows = isVar ? rowCount : rowCount * depth;
        }
        // The column and row counts stored here are the tree counts, not the repeated totals used
        // to size the grid.
        setColumnCount(columnCount);
        setRowCount(rowCount);

        grid = new CrossTabCell2[totalRows][totalCols];

        assignCells(cells, totalCols, totalRows, colPos, rowPos, isTop);
    }

    /**
     * Set the row and column positions of child cells and count columns or rows.
     *
     * @param l element list to precess
     * @param totalCols number of columns
     * @param totalRows number of rows
     * @param defaultEndColumnInset column position of the first cell of the list
     * @param defaultEndRowInset row position of the first cell of the list
     * @param isTop true for the top header, false for the left header
     * @return number of columns or rows of the cell, depending on main or cross axis
     */
    int assignCells(List<CrossTabCell2> l, final int totalCols, final int totalRows, int defaultEndColumnInset,
            int defaultEndRowInset, boolean isTop) {
        boolean mainAxis;
        boolean applyBlend = hasBackColor();
        int backColor = getBackColor();
        CrossTabLayoutConfig lc = getLayoutConfig();
        boolean isVar = lc.isSummaryHorizontal();
        int totalSpan = 0;

        CrossTabBodyModel cbm = getContext().getBodyModel();
        CellRow[][] body = cbm.getCells();

        int size = l.size();
        for (int ii = 0; ii < size; ii++) {
            CrossTabCell2 dc = l.get(ii);
            dc.setLayout(this);
            // The level is set again inside each branch: the row position for the top header, the
            // column position for the left header.
            dc.setLevel(defaultEndRowInset);
            dc.setHorizontal(isTop);
            int columns = 1;
            int rows = 1;
            if (applyBlend) {
                dc.setBackColor(ColorBlend.blendColors(backColor, dc.getBackColor()));
            }

            List<CrossTabCell2> children = dc.getChildren();
            if (isTop) {
                mainAxis = true;
                dc.setLevel(defaultEndRowInset);
                if (children == null || children.isEmpty()) {
                    // A leaf stretches across the remaining cross-axis lines, so leaves at a
                    // shallow depth still reach the last header line.
                    rows = totalRows - defaultEndRowInset;

                    if (isVar && body != null) {
                        // The leaf's column span becomes the number of cells in the first body row
                        // at the mapped model column, but never less than 1.
                        columns = body[0][cbm.toModelIndex(defaultEndColumnInset, false)].getCells().length;
                        columns = Math.max(1, columns);
                    }
                } else {
                    // A parent's span along the main axis is the sum of its children's spans; for
                    // example, two single-column children give the parent a column span of 2.
                    columns = assignCells(children, totalCols, totalRows, defaultEndColumnInset, defaultEndRowInset + 1, isTop);
                }
            } else {
                mainAxis = false;
                dc.setLevel(defaultEndColumnInset);
                if (children == null || children.isEmpty()) {
                    columns = totalCols - defaultEndColumnInset;
                    if (!isVar && body != null) {
                        rows = body[cbm.toModelIndex(defaultEndRowInset, true)][0].getCells().length;
                        rows = Math.max(1, rows);
                    }
                } else {
                    rows = assignCells(children, totalCols, totalRows, defaultEndColumnInset + 1, defaultEndRowInset, isTop);
                }
            }
            dc.setColumn(defaultEndColumnInset);
            dc.setColumnSpan(columns);
            dc.setRow(defaultEndRowInset);
            dc.setRowSpan(rows);

            // Cells touching the grid's outer edges get the outer border formats; every other side
            // gets the inner column or row border.
            if (defaultEndColumnInset == 0) {
                dc.setLeftBorder(lc.getLeftBorder());
            } else {
                dc.setLeftBorder(lc.getInnerColumnBorder());
            }
            if (defaultEndColumnInset + columns == totalCols) {
                dc.setRightBorder(lc.getRightBorder());
            } else {
                dc.setRightBorder(lc.getInnerColumnBorder());
            }
            if (defaultEndRowInset + rows == totalRows) {
                dc.setBottomBorder(lc.getBottomBorder());
            } else {
                dc.setBottomBorder(lc.getInnerRowBorder());
            }
            if (defaultEndRowInset == 0) {
                dc.setTopBorder(lc.getTopBorder());
            } else {
                dc.setTopBorder(lc.getInnerRowBorder());
            }
            // The next sibling starts right after this cell along the main axis, and the running
            // total is returned to the parent as its span.
            if (mainAxis) {
                defaultEndColumnInset += columns;
                totalSpan += columns;
            } else {
                defaultEndRowInset += rows;
                totalSpan += rows;
            }
            fillGrid(dc);
        }
        return totalSpan;
    }

    private void fillGrid(CrossTabCell2 cc) {
        int left = cc.getColumn();
        int top = cc.getRow();
        int columns = cc.getColumnSpan();
        int rows = cc.getRowSpan();

        for (int i = top; i < top + rows; i++) {
            for (int j = left; j < left + columns; j++) {
                grid[i][j] = cc;
            }
        }
    }

    @Override
    void placeCells() {
        int depth = getLayoutConfig().getSummaryCount();
        if (cells == null || cells.isEmpty() || depth <= 0) {
            return;
        }
        placeRecursive(cells);
    }

    private void placeRecursive(List<CrossTabCell2> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            CrossTabCell2 cc = list.get(i);
            List<CrossTabCell2> children = cc.getChildren();
            // Children are placed before their parent, so the deepest cells are registered first.
            if (!children.isEmpty()) {
                placeRecursive(children);
            }
            placeCell(cc);
        }
    }

    private void placeCell(CrossTabCell2 cc) {
        CrossTabLayoutConfig lc = getLayoutConfig();
        boolean isVar = lc.isSummaryHorizontal();
        CrossTabBodyModel cbm = getContext().getBodyModel();

        int column = cc.getColumn();
        int columnSpan = cc.getColumnSpan();
        int row = cc.getRow();
        int rowSpan = cc.getRowSpan();

        final boolean isTop = isVertical();

        // Header positions are visible indices; only the axis shared with the body is converted to
        // model indices. A span is converted through its end position, so a span of 2 from visible
        // column 1 becomes toModelIndex(3) minus toModelIndex(1).
        if (isTop && isVar) {
            int mColumn = cbm.toModelIndex(column, false);
            if (columnSpan > 1) {
                columnSpan = cbm.toModelIndex(column + columnSpan, false) - mColumn;
            }
            column = mColumn;
        }

        if (!isTop && !isVar) {
            int mRow = cbm.toModelIndex(row, true);
            if (rowSpan > 1) {
                rowSpan = cbm.toModelIndex(row + rowSpan, true) - mRow;
            }
            row = mRow;
        }

        addStartRow(cc, row); //lowest
        addStartColumn(cc, column);
        addEndRow(cc, row + rowSpan - 1); //highest
        addEndColumn(cc, column + columnSpan - 1);

        // Only single-column cells decide a column width, and a kept-together cell does so only if
        // the header has just one column.
        if (columnSpan == 1 && (!cc.isKeepTogether() || (cc.isKeepTogether() && getColumnCount() == 1))) {
            addColumnWidthCell(cc, column);
        }

        // Top cells that span one row, and left leaf cells, register as row-height cells; every
        // other cell registers as spanning several rows.
        if ((isTop && rowSpan == 1) || (!isTop && cc.getChildren().isEmpty())) {
            if (!isTop) {
                // The left leaf's height is cleared before it is registered, so the row height
                // comes from the measured row.
                cc.getElement().setHeight(0); // this element defines the row-height -> reset
            }
            addRowHeightCell(cc, row);
        } else {
            addRowSpanCell(cc, row, rowSpan);
        }
    }

    @Override
    CrossTabCell getOwnerCell(int column, int row) {
        CrossTabCell2 cc = getGridCell(column, row);
        // Only the slot at the cell's own top-left position reports an owner; covered slots yield
        // null so a spanning cell is output once.
        if (cc.getColumn() == column && cc.getRow() == row) {
            return cc;
        }
        return null;
    }

    CrossTabCell2 getGridCell(int column, int row) {
        return grid[row][column];
    }

    static Dimension computeSize(List<CrossTabCell2> cellList) {
        return measure(new Dimension(), cellList, 0);
    }

    /**
     * Recursion raises the height to the deepest level reached and adds one to the width per leaf.
     * For example, a parent with two leaf children plus one leaf sibling gives width 3 and height
     * 2.
     */
    static Dimension measure(Dimension d, List<CrossTabCell2> rowItems, int level) {
        if (rowItems == null || rowItems.isEmpty()) {
            return d;
        }

        int index = level + 1;
        if (index > d.getHeight()) {
            d.setSize(d.getWidth(), index);
        }

        for (int i = 0; i < rowItems.size(); i++) {
            CrossTabCell2 rgc = rowItems.get(i);
            List<CrossTabCell2> children = rgc.getChildren();

            if (children != null && !children.isEmpty()) {
                d = measure(d, children, index);
            } else {
                d.setSize(d.getWidth() + 1, d.getHeight());
            }
        }

        return d;
    }

    @Override
    CrossTabCell getRightPart(int x, int y) {
        CrossTabCell2 dc = grid[y][x];
        int column = dc.getColumn();
        CrossTabCell2 ddc = null;
        // A sub-cell is built only on the cell's top row. It starts at x and keeps the remaining
        // columns; for example, a cell at column 2 spanning 4, cut at x = 4, keeps a span of 2.
        if (y == dc.getRow()) {
            ddc = dc.subCell(x, y, dc.getColumnSpan() - (x - column), dc.getRowSpan());
        }
        return ddc;
    }

    @Override
    CrossTabCell getBottomPart(int x, int y) {
        CrossTabCell2 dc = grid[y][x];
        CrossTabCell2 ddc = null;
        // As in getRightPart, but on the cell's first column; it keeps the rows from y down to the
        // cell's last row.
        if (x == dc.getColumn()) {
            int row = dc.getRow();
            ddc = dc.subCell(x, y, dc.getColumnSpan(), dc.getRowSpan() - (y - row));
        }
        return ddc;
    }

    @Override
    CrossTabCell getCell(int x, int y) {
        return getGridCell(x, y);
    }

}
