package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element of the layout of the rows of a band. The coordinates are relative to the parent. The layout moves the
 * bottom of an element if {@link #isApplyY2()}.
 */
public abstract class LayoutElement {

    /**
     * Null only for the root; getAbsoluteTop stops there.
     */
    @Nullable
    private final LayoutElement parent;

    private final boolean applyX2;

    private final boolean applyY2;

    /**
     * Only grows through addChild; getChildren returns a read-only view, not a copy.
     */
    private final List<LayoutElement> children = new ArrayList<>();

    /**
     * @param parent the parent or null for the root
     * @param applyX2 true if a changed right edge is applied to the item
     * @param applyY2 true if a changed bottom is applied to the item
     */
    protected LayoutElement( @Nullable LayoutElement parent, boolean applyX2, boolean applyY2 ) {
        this.parent = parent;
        this.applyX2 = applyX2;
        this.applyY2 = applyY2;
    }

    /**
     * @return the left edge
     */
    public abstract int getLeft();

    /**
     * @return the top edge
     */
    public abstract int getTop();

    /**
     * @return the right edge
     */
    public abstract int getX2();

    /**
     * @return the bottom edge
     */
    public abstract int getY2();

    /**
     * Moves the left edge; the bounds of an element that does not override this stay.
     * @param left the new left edge
     */
    public void setLeft( int left ) {
        // the bounds of this element are fixed
    }

    /**
     * Moves the top edge; the bounds of an element that does not override this stay.
     * @param top the new top edge
     */
    public void setTop( int top ) {
        // the bounds of this element are fixed
    }

    /**
     * Moves the right edge; the bounds of an element that does not override this stay.
     * @param x2 the new right edge
     */
    public void setX2( int x2 ) {
        // the bounds of this element are fixed
    }

    /**
     * Moves the bottom edge; the bounds of an element that does not override this stay.
     * @param y2 the new bottom edge
     */
    public void setY2( int y2 ) {
        // the bounds of this element are fixed
    }

    /**
     * @return the smallest width of the element
     */
    public int getMinWidth() {
        // By default this is the current width, so the element may not end narrower than it is
        // now.
        return getX2() - getLeft();
    }

    /**
     * @return the smallest height of the element
     */
    public int getMinHeight() {
        // LayoutRunner keeps a moved bottom only if the height stays at least this value. By
        // default that is the current height.
        return getY2() - getTop();
    }

    /**
     * @return true if a changed right edge is applied to the item
     */
    public boolean isApplyX2() {
        return applyX2;
    }

    /**
     * @return true if a changed bottom is applied to the item
     */
    public boolean isApplyY2() {
        return applyY2;
    }

    /**
     * @return the parent or null for the root
     */
    @Nullable
    public LayoutElement getParent() {
        return parent;
    }

    /**
     * @param child a new child
     */
    public void addChild( @Nonnull LayoutElement child ) {
        children.add( child );
    }

    /**
     * @return the children
     */
    @Nonnull
    public List<LayoutElement> getChildren() {
        return Collections.unmodifiableList( children );
    }

    /**
     * @return the top edge in the band
     */
    public int getAbsoluteTop() {
        // Sums the tops up to the root, the root's own top included. A root at 0, a parent at 500
        // and a top of 120 give 620.
        return getTop() + ( parent == null ? 0 : parent.getAbsoluteTop() );
    }

    @Override
    public String toString() {
        // The bounds are relative to the parent, not to the band.
        return getClass().getSimpleName() + '[' + getLeft() + ',' + getTop() + ',' + getX2() + ',' + getY2() + ']';
    }
}
