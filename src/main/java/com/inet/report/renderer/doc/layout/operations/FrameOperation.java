package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.FrameItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement for an FrameItem. Can't be resized.
 */
public class FrameOperation extends LayoutElement {

    private final FrameItem element;

    /**
     * Create a new LayoutElement for a FrameItem
     *
     * @param parent the parent LayoutElement
     * @param element the FrameItem to wrap
     */
    public FrameOperation(LayoutElement parent, FrameItem element) {
        // Frames are never resized. Their children get a text offset of 0 from the builder,
        // because they are already relative to the frame.
        super(parent, false, false);
        this.element = element;
    }

    /**
     * @return element.x
     */
    @Override
    public int getLeft() {
        return element.getX();
    }

    /**
     * @return element.y
     */
    @Override
    public int getTop() {
        return element.getY();
    }

    /**
     * @return element.x + element.width
     */
    @Override
    public int getX2() {
        return element.getX() + element.getWidth();
    }

    /**
     * @return element.y + element.height
     */
    @Override
    public int getY2() {
        return element.getY() + element.getHeight();
    }
}
