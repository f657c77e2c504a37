package com.inet.report.renderer.java;

import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

/**
 * Holds three canvases with a shared origin. They are written out in the order primary, secondary (only if not
 * empty) and tertiary.
 */
public class RenderTarget {

    /**
     * All three canvases hold the same Point instance as origin, so moving it after construction
     * moves all of them.
     */
    private DocCanvas primaryBuffer;
    private DocCanvas secondaryBuffer;
    private DocCanvas tertiaryBuffer;
    private Point origin;

    public RenderTarget(FontCacheWriter renderer, Point origin) {
        this.origin = origin;
        primaryBuffer = new DocCanvas(renderer, origin);
        secondaryBuffer = new DocCanvas(renderer, origin);
        tertiaryBuffer = new DocCanvas(renderer, origin);
    }

    public Point getOffset() {
        return origin;
    }

    public DocCanvas getBackgroundCanvas() {
        return primaryBuffer;
    }

    public DocCanvas getCanvas() {
        return tertiaryBuffer;
    }

    public DocCanvas getMsoCanvas() {
        return secondaryBuffer;
    }

    /**
     * Writes all canvases to the stream.
     *
     * @param out the target stream
     */
    public void flushTo(MemoryStream out) {
        // Reset appends commands restoring fore color 0 and back color -1 where they differ; the
        // tertiary canvas is written without this.
        primaryBuffer.reset();
        primaryBuffer.flushTo(out);
        // An empty secondary canvas is skipped, so nothing at all is written for it.
        if (!secondaryBuffer.isEmpty()) {
            secondaryBuffer.reset();
            secondaryBuffer.flushTo(out);
        }
        tertiaryBuffer.flushTo(out);
    }

}
