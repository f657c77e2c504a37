package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * A layout that writes tables: cross tabs and the cells of a cell distribution.
 */
@InternalApi
public interface TableLayout {

    /**
     * Starts a table.
     * @param x the left position
     * @param y the top position
     * @param columnWidths the widths of the columns
     * @param rowHeights the heights of the rows
     * @param adornment the border of the table
     * @param url the hyperlink or null
     * @param tooltip the tooltip or null
     * @param margins the inner margins of the cells
     * @throws ReportException if writing fails
     */
    void startTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String url, String tooltip, Insets margins )
                    throws ReportException;

    /**
     * Starts a row of the table.
     * @throws ReportException if writing fails
     */
    void startRow() throws ReportException;

    /**
     * Starts a cell; its content follows until {@link #endCell()}.
     * @param column the column
     * @param row the row
     * @param colSpan the count of columns
     * @param rowSpan the count of rows
     * @param cellAdornment the borders and background of the cell
     * @param adornment the adornment of the content
     * @param margins the inner margins
     * @param verticalAlign the vertical alignment
     * @param rotation the text rotation
     * @param glyphOrientation the glyph orientation
     * @param url the hyperlink or null
     * @param tooltip the tooltip or null
     * @throws ReportException if writing fails
     */
    void startCell( int column, int row, int colSpan, int rowSpan, CellAdornment cellAdornment, Adornment adornment, Insets margins,
                    int verticalAlign, int rotation, int glyphOrientation, String url, String tooltip ) throws ReportException;

    /**
     * Ends the cell.
     * @throws ReportException if writing fails
     */
    void endCell() throws ReportException;

    /**
     * Ends the row.
     * @throws ReportException if writing fails
     */
    void endRow() throws ReportException;

    /**
     * Ends the table.
     * @throws ReportException if writing fails
     */
    void endTable() throws ReportException;
}
