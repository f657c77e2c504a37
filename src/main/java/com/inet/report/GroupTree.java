package com.inet.report;

import java.io.Serializable;

/**
 * The group tree of a report: one node for each group instance, in the order of the rows. The renderer records for
 * each node on which page and at which position the group starts and ends.
 */
public class GroupTree implements Serializable
{
    private GroupTreeNode[] nodes;

    /** Start page, start y, end page and end y of each node, -1 if not known. */
    private int[][]         positions;

    /**
     * This equals the length of both arrays, and every index check compares against it.
     */
    private int             length;

    /** The number of nodes that were opened by the renderer, from index 0 on. */
    private int             opened;

    private final boolean   showSuppressed;

    /**
     * Creates an empty tree.
     *
     * @param size the number of nodes
     * @param showSuppressed true to keep nodes of groups whose sections are suppressed
     */
    private GroupTree( int size, boolean showSuppressed )
    {
        // A node slot stays null until setNode. A position entry stays null until its node is
        // opened or closed.
        nodes = new GroupTreeNode[size];
        positions = new int[size][];
        length = size;
        this.showSuppressed = showSuppressed;
    }

    /**
     * Creates an empty tree.
     *
     * @param size the number of nodes
     * @param showSuppressed true to keep nodes of groups whose sections are suppressed
     * @return the tree
     */
    static GroupTree create( int size, boolean showSuppressed )
    {
        return new GroupTree( size, showSuppressed );
    }

    /**
     * Returns the number of node slots.
     *
     * @return the length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Returns the number of nodes that the renderer has opened.
     *
     * @return the count
     */
    public int getNodeCount()
    {
        return opened;
    }

    /**
     * Sets a node.
     *
     * @param index the index
     * @param node the node
     */
    void setNode( int index, GroupTreeNode node )
    {
        nodes[index] = node;
    }

    /**
     * Returns a node.
     *
     * @param index the index
     * @return the node or null
     */
    public GroupTreeNode getNode( int index )
    {
        // An index out of range returns null instead of throwing.
        return index >= 0 && index < length ? nodes[index] : null;
    }

    /**
     * Records where the group of a node starts.
     *
     * @param index the index of the node
     * @param page the page
     * @param y the position on the page in twips
     * @param pageY the position counted over all pages in twips
     */
    void openNode( int index, int page, int y, int pageY )
    {
        // Indexes out of range are ignored instead of throwing.
        if( index < 0 || index >= length ) {
            return;
        }
        // Layout: start page, start y, end page, end y, pageY. The end values stay -1 until
        // closeNode.
        positions[index] = new int[] { page, y, -1, -1, pageY };
        // This only grows: opening index 4 and then index 2 leaves it at 5. It is the highest
        // opened index plus one, not the number of opened nodes.
        opened = Math.max( opened, index + 1 );
    }

    /**
     * Records where the group of a node ends.
     *
     * @param index the index of the node
     * @param page the page
     * @param y the position on the page in twips
     */
    void closeNode( int index, int page, int y )
    {
        if( index < 0 || index >= length ) {
            return;
        }
        if( positions[index] == null ) {
            // A node closed without an open record starts and ends at the same place, and its
            // pageY is the local y.
            positions[index] = new int[] { page, y, page, y, y };
            opened = Math.max( opened, index + 1 );
        } else {
            positions[index][2] = page;
            positions[index][3] = y;
        }
    }

    /**
     * Returns whether the renderer has not opened a node yet.
     *
     * @param index the index of the node
     * @return true if the node was not opened
     */
    public boolean isNodeEmpty( int index )
    {
        return index < 0 || index >= length || positions[index] == null;
    }

    /**
     * Returns whether nodes of groups whose sections are suppressed are shown.
     *
     * @return true to show them
     */
    public boolean isShowSuppressed()
    {
        return showSuppressed;
    }

    /**
     * Forgets the positions of the nodes from an index on, e.g. when the renderer goes back to an earlier state.
     *
     * @param count the number of opened nodes to keep
     */
    void truncate( int count )
    {
        // A negative count clears all positions, so truncate(-1) acts like truncate(0).
        for( int i = Math.max( 0, count ); i < length; i++ ) {
            positions[i] = null;
        }
        // This never grows here: truncate(10) with opened 3 keeps 3.
        opened = Math.min( opened, Math.max( 0, count ) );
    }
}
