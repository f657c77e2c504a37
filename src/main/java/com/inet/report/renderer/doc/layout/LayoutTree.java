package com.inet.report.renderer.doc.layout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * The layout tree of a page, from which the widths of the columns of a table output are computed: every edge of a
 * node is a column boundary.
 */
public abstract class LayoutTree {

    @Nonnull
    private final LayoutNode root;

    /**
     * @param root the root node
     */
    protected LayoutTree( @Nonnull LayoutNode root ) {
        this.root = root;
    }

    /**
     * @return the root node
     */
    @Nonnull
    public LayoutNode getRoot() {
        return root;
    }

    /**
     * @return all nodes below the root in depth first order
     */
    @Nonnull
    public List<LayoutNode> getNodes() {
        // Builds a new list on every call, without the root; moveBoundary builds it again on each
        // call.
        List<LayoutNode> nodes = new ArrayList<>();
        collect( root, nodes );
        return nodes;
    }

    private static void collect( LayoutNode node, List<LayoutNode> nodes ) {
        List<LayoutNode> children = node.getChildren();
        if( children != null ) {
            for( LayoutNode child : children ) {
                nodes.add( child );
                collect( child, nodes );
            }
        }
    }

    /**
     * @return the sorted absolute column boundaries within the root
     */
    @Nonnull
    public int[] getColumnBoundaries() {
        // The root's edges always bound the columns, and edges outside them are dropped. A node
        // reaching to 10400 in a root ending at 10000 adds no boundary.
        int left = root.getAbsoluteX();
        int right = root.getAbsoluteX2();
        TreeSet<Integer> set = new TreeSet<>();
        set.add( left );
        set.add( right );
        for( LayoutNode node : getNodes() ) {
            add( set, node.getAbsoluteX(), left, right );
            add( set, node.getAbsoluteX2(), left, right );
            int[] positions = node.getColumnPositions();
            if( positions != null ) {
                for( int position : positions ) {
                    add( set, position, left, right );
                }
            }
        }
        return LayoutUtils.toIntArray( set );
    }

    private static void add( TreeSet<Integer> set, int value, int left, int right ) {
        if( value >= left && value <= right ) {
            set.add( value );
        }
    }

    /**
     * @return the widths of the columns
     */
    @Nonnull
    public int[] getColumnWidths() {
        int[] boundaries = getColumnBoundaries();
        // A root of zero width gives one boundary and no columns.
        int[] widths = new int[Math.max( 0, boundaries.length - 1 )];
        for( int i = 0; i < widths.length; i++ ) {
            widths[i] = boundaries[i + 1] - boundaries[i];
        }
        return widths;
    }

    /**
     * Prints the tree.
     * @param out the stream
     */
    public void dump( @Nonnull PrintStream out ) {
        dump( root, "", out );
    }

    private static void dump( LayoutNode node, String indent, PrintStream out ) {
        out.println( indent + node );
        List<LayoutNode> children = node.getChildren();
        if( children != null ) {
            for( LayoutNode child : children ) {
                dump( child, indent + "  ", out );
            }
        }
    }

    /**
     * Moves the edges of the nodes that lie on a column boundary to another position, where the nodes may change.
     * @param from the absolute position of the boundary
     * @param to the new absolute position
     * @param leftEdges true to move left edges
     * @param rightEdges true to move right edges
     * @return true if an edge was moved
     */
    public boolean moveBoundary( int from, int to, boolean leftEdges, boolean rightEdges ) {
        boolean moved = false;
        // Depth first, so a parent is moved before its children are checked. Children are
        // relative, so moving a parent's left edge shifts their absolute edges too.
        for( LayoutNode node : getNodes() ) {
            if( !node.isApplyX2() ) {
                continue;
            }
            LayoutNode parent = node.getParent();
            // setX and setX2 take positions relative to the parent. A parent at 1000 and a target
            // of 1500 set 500.
            int parentX = parent == null ? 0 : parent.getAbsoluteX();
            // An edge moves only if the node keeps a positive width, and only one edge of a node
            // moves per call.
            if( rightEdges && node.getAbsoluteX2() == from && to > node.getAbsoluteX() ) {
                node.setX2( to - parentX );
                moved = true;
            } else if( leftEdges && node.getAbsoluteX() == from && to < node.getAbsoluteX2() ) {
                node.setX( to - parentX );
                moved = true;
            }
        }
        return moved;
    }
}
