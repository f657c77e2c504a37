/*
 * Wraps a crosstab's description section as a rectangle layout at local origin 0,0, sized to the
 * section's width and height, so that its elements can be added as children.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.doc.layout.LayoutNode;
import com.inet.report.renderer.doc.layout.RectLayout;

public class CrossTabDescriptionLayout extends RectLayout {

    private final CrossTabDescriptionSection section;

    public CrossTabDescriptionLayout(LayoutNode parent, CrossTabDescriptionSection section) {
        super(parent, 0, 0, section.getWidth(), section.getHeight(), true, true);
        this.section = section;
    }
}
