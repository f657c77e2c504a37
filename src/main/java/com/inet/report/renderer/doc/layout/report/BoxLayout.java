/*
 * Adapts a report Box to the layout tree, so layout passes read and move its edges directly on the
 * box. X and Y are set through ReportUtils helpers, while X2 and Y2 are set on the box itself.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Box;
import com.inet.report.ReportUtils;
import com.inet.report.renderer.doc.layout.LayoutNode;

public class BoxLayout extends LayoutNode {

    private final Box box;

    public BoxLayout(LayoutNode parent, Box box) {
        // Passes applyX2 true and applyY2 false, in the same order in which ElementLayout forwards
        // its own flags to LayoutNode.
        super(parent, true, false);
        this.box = box;
    }

    @Override
    public int getX() {
        return box.getX();
    }

    @Override
    public void setX(int x) {
        ReportUtils.setComponentX(box, x);
    }

    @Override
    public int getY() {
        return box.getY();
    }

    @Override
    public void setY(int y) {
        ReportUtils.setComponentY(box, y);
    }

    @Override
    public int getX2() {
        return box.getX2();
    }

    @Override
    public void setX2(int x2) {
        box.setX2(x2);
    }

    @Override
    public int getY2() {
        return box.getY2();
    }

    @Override
    public void setY2(int y2) {
        box.setY2(y2);
    }
}
