package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.LayoutBlock;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement Wrapper to resize an LayoutBlock
 */
public class BoxEdgeOperation extends LayoutElement {

    private final LayoutBlock box;

    /**
     * Create a new LayoutElement Wrapper for a LayoutBlock
     *
     * @param parent the parent LayoutElement
     * @param box    the LayoutBlock to wrap
     */
    public BoxEdgeOperation(LayoutElement parent, LayoutBlock box) {
        super(parent, true, false);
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
        // Moving the left edge keeps the right edge fixed: moving x from 100 to 80 gives delta 20,
        // so the width grows by 20 and x + width is unchanged.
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
        // Moving the top keeps the bottom edge fixed, so the height absorbs the difference; a top
        // below the old bottom gives a negative height.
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
        // Only the width changes; the left edge stays where it is.
        box.setWidth(x2 - box.getX());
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
        // Only the height changes; the top edge stays where it is.
        box.setHeight(y2 - box.getY());
    }

}
