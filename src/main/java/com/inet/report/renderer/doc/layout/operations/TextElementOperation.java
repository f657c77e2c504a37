package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.ElementItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement to represent a TextElement.
 */
public class TextElementOperation extends LayoutElement {

    private final ElementItem element;
    private final int offset;

    /**
     * Create a LayoutElement for a TextElement
     *
     * @param parent  the parent LayoutElement
     * @param element the TextElement to wrap
     * @param offset  the vertical offset that is subtracted from the y value of the element
     */
    public TextElementOperation(LayoutElement parent, ElementItem element, int offset) {
        // Text elements are fixed in both directions, so they only report positions and are never
        // resized.
        super(parent, false, false);
        this.element = element;
        this.offset = offset;
    }

    /**
     * @return the x value of the TextElement
     */
    @Override
    public int getLeft() {
        return element.getX();
    }

    /**
     * @return the y value of the TextElement minus the offset
     */
    @Override
    public int getTop() {
        // The offset moves the element into coordinates relative to its row; with y=500 and offset
        // 120, the top is 380.
        return element.getY() - offset;
    }

    /**
     * @return the x + width value of the TextElement
     */
    @Override
    public int getX2() {
        return element.getX() + element.getWidth();
    }

    /**
     * @return the y + height value of the TextElement minus the offset
     */
    @Override
    public int getY2() {
        // The same offset applies here, so the height is kept: the bottom is the shifted top plus
        // the height.
        return element.getY() - offset + element.getHeight();
    }

}
