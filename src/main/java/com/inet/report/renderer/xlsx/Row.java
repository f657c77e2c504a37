package com.inet.report.renderer.xlsx;

/**
 * A row of a sheet: the vertical range of the report it covers (in twips) and one cell per column.
 * The rows of a sheet are numbered from 1 in the order they are added.
 */
class Row {

    private final int start;

    private final int end;

    private final int index;

    private final LayoutBox[] cells;

    private int outlineLevel;

    private int borderStyle;

    /**
     * Creates a row whose cells all get the same format.
     *
     * @param start the top of the row in twips
     * @param end the bottom of the row in twips
     * @param columnWidths the widths of the columns in twips
     * @param index the 1-based number of the row
     * @param cellValue the format of the cells
     */
    Row( int start, int end, int[] columnWidths, int index, CellFormat cellValue ) {
        // All columns are in the range and no style writer is given, so every cell gets cellValue.
        this( 0, columnWidths.length - 1, start, end, columnWidths, index, cellValue, null );
    }

    /**
     * Creates a row whose cells in a column range get a format; the other cells get an empty format.
     *
     * @param fromColumn the first column of the range
     * @param toColumn the last column of the range
     * @param start the top of the row in twips
     * @param end the bottom of the row in twips
     * @param columnWidths the widths of the columns in twips
     * @param index the 1-based number of the row
     * @param cellValue the format of the cells in the range
     * @param styles the style writer that registers the empty format, null if all columns are in the range
     */
    Row( int fromColumn, int toColumn, int start, int end, int[] columnWidths, int index, CellFormat cellValue, XlsxStyleWriter styles ) {
        this.start = start;
        this.end = end;
        this.index = index;
        // One cell per column, so the row is always as wide as the column widths array.
        this.cells = new LayoutBox[columnWidths.length];
        CellFormat emptyValue = null;
        // The empty format is built and registered only when some column lies outside the range,
        // and at most once per row; all cells outside the range share it.
        if( styles != null && ( fromColumn > 0 || toColumn < columnWidths.length - 1 ) ) {
            emptyValue = new CellFormat( styles, null, -1, 1, 0, 0 );
            emptyValue.setStyleXf( styles.getOrAddCellFormat( emptyValue ) );
        }
        for( int column = 0; column < columnWidths.length; column++ ) {
            LayoutBox cell = new LayoutBox( this, column, index, column );
            // Without a style writer, cells outside the range fall back to cellValue as well.
            cell.setCellValue( column >= fromColumn && column <= toColumn ? cellValue : emptyValue != null ? emptyValue : cellValue );
            cells[column] = cell;
        }
    }

    /**
     * @param column the column index
     * @return the cell of the column, null for a column outside the row
     */
    LayoutBox getCell( int column ) {
        // Returns null instead of throwing for a column outside the row, negative ones included.
        return column >= 0 && column < cells.length ? cells[column] : null;
    }

    /**
     * @return the top of the row in twips
     */
    int getStart() {
        return start;
    }

    /**
     * @return the bottom of the row in twips
     */
    int getEnd() {
        return end;
    }

    /**
     * @return the height of the row in twips
     */
    int getHeight() {
        // For example, start 300 and end 540 give 240 twips.
        return end - start;
    }

    /**
     * @return the 1-based number of the row
     */
    int getIndex() {
        return index;
    }

    /**
     * @return the 1-based number of the row in the sheet
     */
    int getY() {
        return index;
    }

    /**
     * @return the bottom of the row in twips
     */
    int getOwnerX() {
        return end;
    }

    /**
     * @return the top of the row in twips
     */
    int getOwnerY() {
        return start;
    }

    /**
     * @return the outline (group) level of the row, 0 for none
     */
    int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * @param outlineLevel the outline (group) level of the row, 0 for none
     */
    void setOutlineLevel( int outlineLevel ) {
        this.outlineLevel = outlineLevel;
    }

    /**
     * @param borderStyle the line style of the row's border, 0 to 9
     */
    void setBorderStyle( int borderStyle ) {
        this.borderStyle = borderStyle;
    }

    /**
     * @return the line style of the row's border
     */
    int getBorderStyle() {
        return borderStyle;
    }
}
