package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An open group of an HTML page: a div that encloses the content of the group. The layout tracks
 * the vertical extent of the content (y1 to y2, in twips) so that the group's style gets its size,
 * and places the content relative to the group's start.
 */
public class GroupNode {

    /**
     * Shared by all nodes in the process, across exports, so style names stay unique between
     * documents. It is guarded by the lock on GroupNode.class in the constructor.
     */
    private static int counter;

    private final DelayedHeader header;

    private final GroupNode previous;

    private final GroupNode delayedNode;

    private final boolean rewrite;

    private final String styleName;

    private GroupNode next;

    /**
     * -1 means nothing was placed yet. The checks below rely on real positions being 0 or more.
     */
    private int y1 = -1;

    private int y2 = -1;

    private int width;

    private int offsetY;

    /**
     * Creates a node.
     *
     * @param header the header the group was opened from
     * @param previous the enclosing group, null for a top level group
     * @param delayedNode the node of the same group in an earlier container, null if the group starts here
     * @param rewrite true if the group goes on from an earlier container
     */
    GroupNode( @Nonnull DelayedHeader header, @Nullable GroupNode previous, @Nullable GroupNode delayedNode, boolean rewrite ) {
        this.header = header;
        this.previous = previous;
        this.delayedNode = delayedNode;
        this.rewrite = rewrite;
        // The lock keeps two threads from reading the same counter value. Base 36 keeps names
        // short: the 36th node is "grp10". After Integer.MAX_VALUE nodes the counter wraps to
        // negative values and the names get a minus sign.
        synchronized( GroupNode.class ) {
            styleName = "grp" + Integer.toString( ++counter, 36 );
        }
    }

    /**
     * The header this group was opened from; queued again when the group's div is closed before its end.
     *
     * @return the header
     */
    public @Nonnull DelayedHeader getHeader() {
        return header;
    }

    /**
     * The anchor name of the group.
     *
     * @return the label
     */
    public @Nonnull String getLabel() {
        return header.getAnchorName();
    }

    /**
     * The CSS class of the group's div.
     *
     * @return the class name
     */
    public @Nonnull String getStyleName() {
        return styleName;
    }

    /**
     * The CSS class that carries the size of the group's div, the same as {@link #getStyleName()}.
     *
     * @return the class name
     */
    public @Nonnull String getGroupStyleName() {
        return styleName;
    }

    /**
     * Whether the group was opened again for a group that goes on from an earlier container.
     *
     * @return true for a continued group
     */
    public boolean isRewrite() {
        return rewrite;
    }

    /**
     * Whether the group's end is open: a continued group grows with the groups it encloses.
     *
     * @return true for a continued group
     */
    public boolean isOpenEnded() {
        // Same as isRewrite: a continued group is open ended, and a group that starts here is not.
        return rewrite;
    }

    /**
     * Whether content was placed in the group, so its div gets a size style.
     *
     * @return true if the group has a position
     */
    public boolean hasGroupStyle() {
        // Both ends must be set. After setY1 alone, y2 is still -1 and this stays false.
        return y1 != -1 && y2 >= y1;
    }

    /**
     * Whether the group needs a size style when its div is closed.
     *
     * @return true if the group has a position
     */
    public boolean needsGroupStyle() {
        return hasGroupStyle();
    }

    /**
     * The enclosing group.
     *
     * @return the group, null for a top level group
     */
    public @Nullable GroupNode getPrevious() {
        return previous;
    }

    /**
     * The group that was placed first inside this group.
     *
     * @return the group, null if none
     */
    public @Nullable GroupNode getNext() {
        return next;
    }

    /**
     * Sets the group that was placed inside this group.
     *
     * @param next the inner group
     */
    public void setNext( @Nullable GroupNode next ) {
        this.next = next;
    }

    /**
     * The node of the same group in an earlier container.
     *
     * @return the node, null if the group starts in this container
     */
    public @Nullable GroupNode getDelayedNode() {
        return delayedNode;
    }

    /**
     * The offset of the content below a continued group: the offset the group had in its earlier container.
     *
     * @return the offset in twips
     */
    public int getDelayedOffset() {
        // Reads the earlier node's offset at the time of the call, not when this node was made.
        // Without an earlier node, the group's own offset is used.
        return delayedNode != null ? delayedNode.offsetY : offsetY;
    }

    /**
     * The start of the group's content.
     *
     * @return the y position in twips, -1 if nothing was placed yet
     */
    public int getY1() {
        return y1;
    }

    /**
     * Sets the start of the group's content.
     *
     * @param y1 the y position in twips
     */
    public void setY1( int y1 ) {
        this.y1 = y1;
    }

    /**
     * The end of the group's content.
     *
     * @return the y position in twips, -1 if nothing was placed yet
     */
    public int getY2() {
        return y2;
    }

    /**
     * Sets the end of the group's content.
     *
     * @param y2 the y position in twips
     */
    public void setY2( int y2 ) {
        this.y2 = y2;
    }

    /**
     * Sets the offset of the group to its enclosing group.
     *
     * @param offsetY the offset in twips
     */
    public void setOffsetY( int offsetY ) {
        this.offsetY = offsetY;
    }

    /**
     * Adds to the offset of the group.
     *
     * @param offsetY the offset to add in twips
     */
    public void addOffsetY( int offsetY ) {
        // Adds to the offset, while setOffsetY replaces it.
        this.offsetY += offsetY;
    }

    /**
     * The offset of the group's div to where it stands in the flow.
     *
     * @return the offset in twips
     */
    public int getTop() {
        return offsetY;
    }

    /**
     * Whether the width of the group follows the width of its content.
     *
     * @return always true, the content sets the width
     */
    public boolean isWidthSet() {
        return true;
    }

    /**
     * Sets the width of the group's content.
     *
     * @param width the width in twips
     */
    public void setWidth( int width ) {
        // The width only grows: setting 3000 and then 2000 leaves 3000.
        this.width = Math.max( this.width, width );
    }

    /**
     * The width of the group's content.
     *
     * @return the width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height of the group's content.
     *
     * @return the height in twips
     */
    public int getHeight() {
        // The height is 0 before anything was placed and whenever y2 is below y1. y1 = 1440 and y2
        // = 2160 give 720.
        return y1 == -1 ? 0 : Math.max( 0, y2 - y1 );
    }
}
