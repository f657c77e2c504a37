package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Subreport;
import com.inet.report.renderer.doc.layout.LayoutNode;

/**
 * Layout positions that are configured by a subreport.
 */
public class SubreportLayout extends LayoutNode {

    private final Subreport subreport;

    /**
     * Create a new layout.
     * 
     * @param parent the parent layout
     * @param subreport the subreport
     */
    public SubreportLayout(LayoutNode parent, Subreport subreport) {
        super(parent, false, true);
        this.subreport = subreport;
    }

    /**
     * @return the left absolute x-position
     */
    @Override
    public int getX() {
        return subreport.getX();
    }

    /**
     * @return the starting absolute y-position
     */
    @Override
    public int getY() {
        return subreport.getY();
    }

    /**
     * @return the right absolute x-position
     */
    @Override
    public int getX2() {
        // Computed from the subreport on every call, so moving or resizing it moves this edge,
        // e.g. x=100 and width=50 give 150.
        return subreport.getX() + subreport.getWidth();
    }

    /**
     * @return the ending absolute y-position
     */
    @Override
    public int getY2() {
        return subreport.getY() + subreport.getHeight();
    }
}
