/*
 * Adapts a report Element to the layout tree by mapping layout edges onto the element's position
 * and size. Moving the left or top edge keeps the opposite edge where it was by growing or
 * shrinking the width or height by the same amount. Setting X2 or Y2 changes only the size.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Element;
import com.inet.report.ReportUtils;
import com.inet.report.renderer.doc.layout.LayoutNode;

public class ElementLayout extends LayoutNode {

    private final Element element;

    public ElementLayout(LayoutNode parent, Element element, boolean applyX2, boolean applyY2) {
        super(parent, applyX2, applyY2);
        this.element = element;
    }

    @Override
    public int getX() {
        return element.getX();
    }

    @Override
    public void setX(int x) {
        // The diff is positive when moving left. For example, x 100 and width 50 with setX(80)
        // give diff 20 and width 70, so the right edge stays at 150.
        int diff = element.getX() - x;
        // avoid a negative width
        if (element.getWidth() + diff < 0) {
            diff = -element.getWidth();
        }
        ReportUtils.setComponentX(element, x);
        ReportUtils.growComponentWidth(element, diff);
    }

    @Override
    public int getY() {
        return element.getY();
    }

    @Override
    public void setY(int y) {
        // The top edge moves the same way as in setX: for example, y 200, height 40 and setY(180)
        // give diff 20 and height 60.
        int diff = element.getY() - y;
        ReportUtils.setComponentY(element, y);
        ReportUtils.growComponentHeight(element, diff);
    }

    @Override
    public int getX2() {
        return element.getX() + element.getWidth();
    }

    @Override
    public void setX2(int x2) {
        // The diff is the distance from the current right edge to x2. For example, x 10, width 40
        // and x2 60 give a growth of 10.
        int diff = x2 - element.getX() - element.getWidth();
        ReportUtils.growComponentWidth(element, diff);
    }

    @Override
    public int getY2() {
        return element.getY() + element.getHeight();
    }

    @Override
    public void setY2(int y2) {
        int diff = y2 - element.getY() - element.getHeight();
        ReportUtils.growComponentHeight(element, diff);
    }
}
