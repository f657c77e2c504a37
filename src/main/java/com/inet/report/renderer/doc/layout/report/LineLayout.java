/*
 * Adapts a report Line to the layout tree by reading and writing its end points directly. It
 * reports a layout size in which the line's thin dimension is widened to a minimum thickness
 * instead of its real extent.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Line;
import com.inet.report.ReportUtils;
import com.inet.report.renderer.doc.layout.LayoutNode;

public class LineLayout extends LayoutNode {

    private final Line participant;

    private final boolean horizontal;

    public LineLayout(LayoutNode parent, Line participant) {
        // applyX2 is true and applyY2 is false, as for BoxLayout.
        super(parent, true, false);
        this.participant = participant;
        // A line with equal Y and Y2 counts as horizontal; every other line, including a diagonal
        // one, is treated as vertical.
        if (participant.getY() == participant.getY2()) { // Line is horizontal line.

            horizontal = true;
        } else {
            horizontal = false;
        }
    }

    @Override
    public int getLayoutWidth() {
        // A vertical line reports thirty times its line width, but at least 30. For example, line
        // width 2 gives 60, and line width 0 gives 30.
        return horizontal ? participant.getX2() - participant.getX() : Math.max(participant.getLineWidth() * 30, 30);
    }

    @Override
    public int getLayoutHeight() {
        // Mirrors getLayoutWidth: a horizontal line gets the thickness-based height, and a
        // vertical line gets its Y span.
        return horizontal ? Math.max(participant.getLineWidth() * 30, 30) : participant.getY2() - participant.getY();
    }

    @Override
    public int getX() {
        return participant.getX();
    }

    @Override
    public void setX(int x) {
        ReportUtils.setComponentX(participant, x);
    }

    @Override
    public int getY() {
        return participant.getY();
    }

    @Override
    public void setY(int y) {
        ReportUtils.setComponentY(participant, y);
    }

    @Override
    public int getX2() {
        return participant.getX2();
    }

    @Override
    public void setX2(int x2) {
        participant.setX2(x2);
    }

    @Override
    public int getY2() {
        return participant.getY2();
    }

    @Override
    public void setY2(int y2) {
        participant.setY2(y2);
    }

}
