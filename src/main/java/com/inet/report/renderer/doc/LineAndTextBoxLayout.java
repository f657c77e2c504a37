package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

/**
 * The drawing of lines and text boxes of a styled layout.
 */
@InternalApi
public interface LineAndTextBoxLayout {

    /**
     * Draws a line or a box border.
     * @param x the left position
     * @param y the top position
     * @param width the width, 0 for a vertical line
     * @param height the height, 0 for a horizontal line
     * @param adornment the line style
     * @param flag true for a line drawn inside an element or in the underlay
     * @throws ReportException if writing fails
     */
    void drawLine( int x, int y, int width, int height, Adornment adornment, boolean flag ) throws ReportException;

    /**
     * Starts a text box; the text follows as chunks or values until the box is ended.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param canGrow true if the box can grow
     * @param adornment the border and background
     * @param verticalAlign the vertical alignment
     * @param rotation the text rotation
     * @param glyphOrientation the glyph orientation
     * @param url the hyperlink or null
     * @param tooltip the tooltip or null
     * @param html true if the content is HTML
     * @throws ReportException if writing fails
     */
    void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int verticalAlign, int rotation,
                       int glyphOrientation, String url, String tooltip, boolean html ) throws ReportException;
}
