package com.inet.report.renderer.base;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * State of a report group in the rendering session
 *
 */
public class RenderItem {
    private final Group group;
    private final RenderNode headerState;
    private final RenderNode footerState;

    /**
     * Each group gets its own header and footer state. Every state keeps a back reference to this
     * item.
     */
    public RenderItem( Group group ) {
        this.group = group;

        Area header = group.getHeader();
        // A group without a header gets a null state, and callers of getHeaderState must check for
        // it. The footer is handled the same way.
        this.headerState = header == null ? null : new RenderNode( this, header );

        Area footer = group.getFooter();
        this.footerState = footer == null ? null : new RenderNode( this, footer );
    }

    /**
     * Get the report group that is referenced by this group state.
     * 
     * @return the report group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * Get the header state which may be null if the group has no header.
     * 
     * @return the optional header state.
     */
    public RenderNode getHeaderState() {
        return headerState;
    }

    /**
     * Get the footer state which may be null if the group has no footer.
     * 
     * @return the optional footer state.
     */
    public RenderNode getFooterState() {
        return footerState;
    }

    /**
     * Initiate a group breaking by resetting the event state of all underlying elements.
     */
    public void resetAreas() {
        // Either area may be missing, so each one is reset only when present.
        if( headerState != null ) {
            headerState.resetSections();
        }
        if( footerState != null ) {
            footerState.resetSections();
        }
    }

    /**
     * @return the render node of the group header
     */
    public RenderNode getHeader() {
        return headerState;
    }

    /**
     * @return the render node of the group footer
     */
    public RenderNode getFooter() {
        return footerState;
    }

    /**
     * @return the node where the group starts: the header, or the footer of a group without header
     */
    public RenderNode getStartNode() {
        return headerState != null ? headerState : footerState;
    }

    /**
     * @return the node where the group ends: the footer if the group has a header, else null
     */
    public RenderNode getEndNode() {
        return headerState != null ? footerState : null;
    }

    /**
     * Resets the areas of the group for a new group value.
     */
    public void reset() {
        resetAreas();
    }
}
