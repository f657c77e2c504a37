package com.inet.report;

/**
 * The line processor of the element layouts created by {@link ReportElementLayouter}: it positions the chunks of
 * each line and passes them to the renderer for painting. Right to left text follows the text direction, the
 * element rotation is applied and bullets are shown.
 */
public class TextChunkPainter extends TextLayoutBuilder {

    /**
     * Creates a painter with the default settings of the element layouts.
     */
    public TextChunkPainter() {
        // Keeps the settings of the parent's no-argument constructor without any change.
        super();
    }
}
