/*
 * Adapts a BorderItem to the LayoutElement edge interface by reading and writing the item's x, y,
 * width and height directly. Setting the left or top edge keeps the opposite edge fixed, while
 * setting the right or bottom edge changes only the size. Minimum sizes depend on whether the
 * height was zero at construction: such a border keeps its width as minimum width and gets a
 * line-width-based minimum height, and any other border swaps the two.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.controller.BorderItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement representing a Border
 */
public class BorderOperation extends LayoutElement {

    private final BorderItem box;

    /**
     * Captured once, so later height changes through setTop or setY2 do not switch which
     * minimum-size branch applies.
     */
    private final boolean zeroHeight;
    /**
     * Zero when the item has no adornment, which makes the computed minimum fall back to 30.
     */
    private final int lineWidth;

    /**
     * Create a new LayoutElement for the given parms item
     *
     * @param parent the parent LayoutElement
     * @param box    the BorderItem to use
     */
    public BorderOperation(LayoutElement parent, BorderItem box) {
        super(parent, true, false);
        this.box = box;
        this.zeroHeight = box.getHeight() == 0;
        Adornment adornment = box.getAdornment();
        if (adornment != null) {
            this.lineWidth = adornment.getLineWidth();
        } else {
            this.lineWidth = 0;
        }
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
        // Width grows by the distance the left edge moves, so the right edge stays put: x 100,
        // width 50, setLeft(80) gives delta 20 and width 70, right edge still 150.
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
        box.setHeight(y2 - box.getY());
    }

    @Override
    public int getMinWidth() {
        if (this.zeroHeight) {
            return box.getWidth();
        } else {
            // For example, lineWidth 2 gives 60, and lineWidth 0 gives 30.
            return Math.max(this.lineWidth * 30, 30);
        }
    }

    @Override
    public int getMinHeight() {
        if (this.zeroHeight) {
            return Math.max(this.lineWidth * 30, 30);
        } else {
            return box.getHeight();
        }
    }

}
