package com.inet.report.renderer.doc.layout;

import javax.annotation.Nullable;

/**
 * A rectangular node of the layout tree with its own bounds.
 */
public class RectLayout extends LayoutNode {

    private int x;

    private int y;

    private int x2;

    private int y2;

    /**
     * Creates the node.
     * @param parent the parent
     * @param x the left edge relative to the parent
     * @param y the top edge relative to the parent
     * @param x2 the right edge relative to the parent
     * @param y2 the bottom edge relative to the parent
     * @param applyX2 true if changed left and right edges are kept
     * @param applyY2 true if a changed bottom is kept
     */
    public RectLayout( @Nullable LayoutNode parent, int x, int y, int x2, int y2, boolean applyX2, boolean applyY2 ) {
        super( parent, applyX2, applyY2 );
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX( int x ) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY( int y ) {
        this.y = y;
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
