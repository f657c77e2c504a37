package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * The root of the layout of the rows of a band: it spans all its children.
 */
public class RootOperation extends LayoutElement {

    /**
     * Creates the root.
     */
    public RootOperation() {
        super( null, false, false );
    }

    @Override
    public int getLeft() {
        int left = 0;
        for( LayoutElement child : getChildren() ) {
            left = Math.min( left, child.getLeft() );
        }
        return left;
    }

    @Override
    public int getTop() {
        return 0;
    }

    @Override
    public int getX2() {
        int x2 = 0;
        for( LayoutElement child : getChildren() ) {
            x2 = Math.max( x2, child.getX2() );
        }
        return x2;
    }

    @Override
    public int getY2() {
        int y2 = 0;
        for( LayoutElement child : getChildren() ) {
            y2 = Math.max( y2, child.getY2() );
        }
        return y2;
    }
}
