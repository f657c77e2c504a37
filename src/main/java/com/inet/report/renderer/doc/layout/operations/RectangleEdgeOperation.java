/*
 * Wraps a RectangleItem whose primary Rectangle supplies the edges this LayoutElement reports.
 * Every setter edits that Rectangle's fields in place and then applies a matching change to the
 * item's secondary Rectangle, so the two are resized together. Moving the left or top edge keeps
 * the primary's opposite edge fixed, while setting the right or bottom edge changes only the width
 * or height of both rectangles, by the same delta.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.RectangleItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

import java.awt.Rectangle;

/**
 * A LayoutElement Wrapper to resize an RectangleItem
 */
public class RectangleEdgeOperation extends LayoutElement {

    private final RectangleItem rectangles;

    /**
     * Create a new LayoutElement Wrapper for a RectangleItem
     *
     * @param parent     the parent LayoutElement
     * @param rectangles the RectangleItem to wrap
     */
    public RectangleEdgeOperation(LayoutElement parent, RectangleItem rectangles) {
        super(parent, false, true);
        this.rectangles = rectangles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeft() {
        return rectangles.getRectangle().x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeft(int x) {
        Rectangle rectangle = rectangles.getRectangle();
        // Example: primary x 100, width 50, setLeft(90) gives delta 10 and width 60, which keeps
        // the primary's right edge at 150.
        int delta = rectangle.x - x;
        rectangle.x = x;
        rectangle.width += delta;
        rectangle = rectangles.getSecondaryRectangle();
        rectangle.x += delta;
        rectangle.width += delta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTop() {
        return rectangles.getRectangle().y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTop(int y) {
        Rectangle rectangle = rectangles.getRectangle();
        int delta = rectangle.y - y;
        rectangle.y = y;
        rectangle.height += delta;
        rectangle = rectangles.getSecondaryRectangle();
        rectangle.y += delta;
        rectangle.height += delta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getX2() {
        Rectangle rectangle = rectangles.getRectangle();
        return rectangle.x + rectangle.width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX2(int x2) {
        Rectangle rectangle = rectangles.getRectangle();
        // Positive when the right edge moves left: with x 0, width 100 and x2 80, delta is 20, so
        // both rectangles lose 20 of width.
        int delta = rectangle.x + rectangle.width - x2;
        rectangle.width -= delta;
        rectangle = rectangles.getSecondaryRectangle();
        rectangle.width -= delta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY2() {
        Rectangle rectangle = rectangles.getRectangle();
        return rectangle.y + rectangle.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY2(int y2) {
        Rectangle rectangle = rectangles.getRectangle();
        // Same rule as setX2, applied to heights: both rectangles shrink by delta, or grow when y2
        // lies below the current bottom.
        int delta = rectangle.y + rectangle.height - y2;
        rectangle.height -= delta;
        rectangle = rectangles.getSecondaryRectangle();
        rectangle.height -= delta;
    }

}
