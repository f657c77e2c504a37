package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A flowing text layout whose text arrives as chunks, separated by tabs and line breaks.
 */
@InternalApi
public interface e extends Layout {

    /**
     * Writes a piece of text.
     * @param chunk the text with its font
     * @param alignment the alignment of the line
     * @param backColor the background color
     * @throws ReportException if writing fails
     */
    void drawChunk( Chunk chunk, int alignment, int backColor ) throws ReportException;

    /**
     * Sets the tab stops of the following lines.
     * @param tabs the tab stops
     */
    void tabs( @Nonnull List<? extends TabInfo> tabs );

    /**
     * Moves to the next tab stop.
     * @param x the position of the tab stop
     * @param alignment the alignment at the tab stop
     * @throws ReportException if writing fails
     */
    void tab( int x, int alignment ) throws ReportException;

    /**
     * Starts a new line.
     * @throws ReportException if writing fails
     */
    void newline() throws ReportException;
}
