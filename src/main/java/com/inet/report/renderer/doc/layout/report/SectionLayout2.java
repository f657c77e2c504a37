package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.LayoutNode;

/**
 * Layout positions that are configured by a section.
 */
public class SectionLayout2 extends LayoutNode {

    private final Section section;

    private final int x1, y1, x2, y2;

    /**
     * Create a new layout.
     * 
     * @param parent the parent layout
     * @param section the section
     * @param x the absolute starting x-position
     * @param y the absolute starting y-position
     * @param width the width
     * @param height the height
     */
    public SectionLayout2(LayoutNode parent, Section section, int x, int y, int width, int height) {
        super(parent, false, true);
        this.section = section;
        this.x1 = x;
        this.y1 = y;

        // Right and bottom edges are fixed at construction and no setter is overridden here, so
        // x=100 and width=50 always give x2=150.
        this.x2 = x + width;
        this.y2 = y + height;
    }

    /**
     * @return the left absolute x-position
     */
    @Override
    public int getX() {
        return x1;
    }

    /**
     * @return the starting absolute y-position
     */
    @Override
    public int getY() {
        return y1;
    }

    /**
     * @return the right absolute x-position
     */
    @Override
    public int getX2() {
        return x2;
    }

    /**
     * @return the ending absolute y-position
     */
    @Override
    public int getY2() {
        return y2;
    }
}
