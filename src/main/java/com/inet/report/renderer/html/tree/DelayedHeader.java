package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group header whose div is not opened yet. The HTML layout queues the header at the start of a
 * group and opens the group's div before the next content of the container, so the group's div
 * encloses only content. A header is opened again when its group goes on in the next container.
 */
public class DelayedHeader {

    private final String anchorName;

    private final int level;

    /** The node opened last from this header, null before the first opening. */
    private GroupNode lastNode;

    /**
     * Creates a header.
     *
     * @param anchorName the anchor name of the group, from the group tree
     * @param level the group level
     */
    public DelayedHeader( @Nonnull String anchorName, int level ) {
        this.anchorName = anchorName;
        this.level = level;
    }

    /**
     * Opens the group of this header.
     *
     * @param rewrite true if the group goes on from an earlier container
     * @param current the innermost group that is open, the parent of the new one
     * @return the node of the opened group
     */
    public @Nonnull GroupNode openGroup( boolean rewrite, @Nullable GroupNode current ) {
        // Only a rewrite links the new node to the node opened last; a first opening gets no
        // delayed node. lastNode is replaced every time, so each continuation links to the node of
        // the container just before it.
        GroupNode node = new GroupNode( this, current, rewrite ? lastNode : null, rewrite );
        lastNode = node;
        return node;
    }

    /**
     * The anchor name that marks the start of the group.
     *
     * @return the name
     */
    public @Nonnull String getAnchorName() {
        return anchorName;
    }

    /**
     * The group level.
     *
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Whether a group was opened from this header.
     *
     * @return true after the first opening
     */
    public boolean isOpened() {
        // Once a group was opened this stays true, since nothing sets lastNode back to null.
        return lastNode != null;
    }
}
