/*
 * Wraps a GraphicsItem as a LayoutElement and maps its four edges onto the item's x, y, width and
 * height. Moving the left or top edge keeps the opposite edge fixed by changing the size by the
 * same amount, while setting the right or bottom edge changes only the width or height.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.GraphicsItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement Wrapper to resize an GraphicsItem.
 */
public class ClippedBoxEdgeOperation extends LayoutElement {

    private final GraphicsItem box;

    /**
     * Create a new LayoutElement Wrapper for a GraphicsItem
     *
     * @param parent the parents LayoutElement
     * @param box    the GraphicsItem to wrap
     */
    public ClippedBoxEdgeOperation(LayoutElement parent, GraphicsItem box) {
        super(parent, true, true);
        this.box = box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeft() {
        return box.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeft(int left) {
        // Example: x 10, width 40, setLeft(4) gives delta 6 and width 46, so x + width stays 50.
        int delta = box.getX() - left;
        box.setX(left);
        box.setWidth(box.getWidth() + delta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTop() {
        return box.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTop(int top) {
        int delta = box.getY() - top;
        box.setY(top);
        box.setHeight(box.getHeight() + delta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getX2() {
        return box.getX() + box.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX2(int x2) {
        // delta is how far the right edge moves inward, and subtracting it leaves width equal to
        // x2 - x: with x 10, width 50 and x2 40, delta is 20 and the width becomes 30.
        int delta = box.getX() + box.getWidth() - x2;
        box.setWidth(box.getWidth() - delta);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY2() {
        return box.getY() + box.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY2(int y2) {
        int delta = box.getY() + box.getHeight() - y2;
        box.setHeight(box.getHeight() - delta);
    }

}
