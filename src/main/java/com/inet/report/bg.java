package com.inet.report;

import java.awt.FontMetrics;

/**
 * Text helpers, under the short name that some callers use.
 */
public class bg {

    /**
     * Breaks a text into lines that fit into a width.
     * @param text the text
     * @param fm the metrics of the font
     * @param width the width in pixels
     * @return the text with line breaks
     */
    public static String wrappingString( String text, FontMetrics fm, int width ) {
        return ReportBase.wrapText( text, fm, width );
    }
}
