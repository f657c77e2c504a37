package com.inet.report.renderer.doc.layout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A node of the layout tree of a report page: the page, its sections and their elements with their bounds. The
 * coordinates of a node are relative to its parent. The layout of the columns moves the edges of the nodes that
 * may change: the left edge and the right edge if {@link #isApplyX2()}, the bottom if {@link #isApplyY2()}.
 */
public abstract class LayoutNode {

    @Nullable
    private final LayoutNode parent;

    private final boolean applyX2;

    private final boolean applyY2;

    /**
     * Created on the first addChild; null means no children. getChildren returns this list itself,
     * so changes to it change the node.
     */
    @Nullable
    private List<LayoutNode> children;

    /**
     * Creates a node.
     * @param parent the parent node or null for the root
     * @param applyX2 true if a changed left or right edge is applied to the report
     * @param applyY2 true if a changed bottom is applied to the report
     */
    protected LayoutNode( @Nullable LayoutNode parent, boolean applyX2, boolean applyY2 ) {
        this.parent = parent;
        this.applyX2 = applyX2;
        this.applyY2 = applyY2;
    }

    /**
     * @return the left edge relative to the parent
     */
    public abstract int getX();

    /**
     * @return the top edge relative to the parent
     */
    public abstract int getY();

    /**
     * @return the right edge relative to the parent
     */
    public abstract int getX2();

    /**
     * @return the bottom edge relative to the parent
     */
    public abstract int getY2();

    /**
     * Moves the left edge; the bounds of a node that does not override this come from the report and stay.
     * @param x the new left edge relative to the parent
     */
    public void setX( int x ) {
        // the bounds of this node are fixed
    }

    /**
     * Moves the top edge; the bounds of a node that does not override this come from the report and stay.
     * @param y the new top edge relative to the parent
     */
    public void setY( int y ) {
        // the bounds of this node are fixed
    }

    /**
     * Moves the right edge; the bounds of a node that does not override this come from the report and stay.
     * @param x2 the new right edge relative to the parent
     */
    public void setX2( int x2 ) {
        // the bounds of this node are fixed
    }

    /**
     * Moves the bottom edge; the bounds of a node that does not override this come from the report and stay.
     * @param y2 the new bottom edge relative to the parent
     */
    public void setY2( int y2 ) {
        // the bounds of this node are fixed
    }

    /**
     * @return the width that the node takes in the layout
     */
    public int getLayoutWidth() {
        return getX2() - getX();
    }

    /**
     * @return the height that the node takes in the layout
     */
    public int getLayoutHeight() {
        return getY2() - getY();
    }

    /**
     * @return absolute column positions that the node adds to the grid, or null
     */
    @Nullable
    public int[] getColumnPositions() {
        // Null by default, so the node adds only its own left and right edges.
        return null;
    }

    /**
     * @return true if a changed left or right edge is applied to the report
     */
    public boolean isApplyX2() {
        // Unlike LayoutElement, this flag covers both the left and the right edge;
        // LayoutTree.moveBoundary skips nodes where it is false. moveBoundary counts a call to
        // setX or setX2 as a move, so a node with this flag should override them.
        return applyX2;
    }

    /**
     * @return true if a changed bottom is applied to the report
     */
    public boolean isApplyY2() {
        return applyY2;
    }

    /**
     * @return the parent or null for the root
     */
    @Nullable
    public LayoutNode getParent() {
        return parent;
    }

    /**
     * @return the root of the tree
     */
    public LayoutNode getRoot() {
        LayoutNode node = this;
        // Follows the parent fields, not the lists of children.
        while( node.parent != null ) {
            node = node.parent;
        }
        return node;
    }

    /**
     * @return the children or null if the node has none
     */
    @Nullable
    public List<LayoutNode> getChildren() {
        return children;
    }

    /**
     * @param children the children, may be null
     */
    public void setChildren( @Nullable List<LayoutNode> children ) {
        this.children = children;
    }

    /**
     * @param child a new child
     */
    public void addChild( LayoutNode child ) {
        if( children == null ) {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    /**
     * @return the left edge on the page
     */
    public int getAbsoluteX() {
        // Sums the left edges up to the root, the root's own left edge included.
        return getX() + ( parent == null ? 0 : parent.getAbsoluteX() );
    }

    /**
     * @return the right edge on the page
     */
    public int getAbsoluteX2() {
        // Adds the width to the absolute left edge. A parent at 1000 and a node from 200 to 700
        // give 1200 and 1700.
        return getAbsoluteX() + getX2() - getX();
    }

    /**
     * @return the top edge on the page
     */
    public int getAbsoluteY() {
        // Sums the tops up to the root, the root's own top included.
        return getY() + ( parent == null ? 0 : parent.getAbsoluteY() );
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + getX() + ',' + getY() + ',' + getX2() + ',' + getY2() + ']';
    }
}
