package com.inet.report.renderer.doc.layout;

import javax.annotation.Nullable;

/**
 * A line of the layout of the rows of a band, for example the border between two rows of a cross tab.
 */
public class LayoutLine extends LayoutElement {

    private int left;

    private int top;

    private int x2;

    private int y2;

    /**
     * @param parent the parent
     * @param left the left edge
     * @param top the top edge
     * @param x2 the right edge
     * @param y2 the bottom edge
     * @param applyX2 true if a changed right edge is kept
     * @param applyY2 true if a changed bottom is kept
     */
    public LayoutLine( @Nullable LayoutElement parent, int left, int top, int x2, int y2, boolean applyX2, boolean applyY2 ) {
        // Unlike the base class this element keeps its bounds in fields, so the setters take
        // effect. The apply flags are checked by the callers, not here.
        super( parent, applyX2, applyY2 );
        this.left = left;
        this.top = top;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public int getLeft() {
        return left;
    }

    @Override
    public void setLeft( int left ) {
        // No check keeps left at or below x2.
        this.left = left;
    }

    @Override
    public int getTop() {
        return top;
    }

    @Override
    public void setTop( int top ) {
        this.top = top;
    }

    @Override
    public int getX2() {
        return x2;
    }

    @Override
    public void setX2( int x2 ) {
        this.x2 = x2;
    }

    @Override
    public int getY2() {
        return y2;
    }

    @Override
    public void setY2( int y2 ) {
        this.y2 = y2;
    }
}
