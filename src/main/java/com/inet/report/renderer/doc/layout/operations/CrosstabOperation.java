/*
 * Wraps a CrosstabItem as a LayoutElement whose size is fixed at construction. Width and height
 * are the sums of the item's column widths and row heights, and the right and bottom edges are the
 * item's current x and y plus those sums. The constructor also adds one LayoutLine child at each
 * row's lower boundary.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.crosstab.CrosstabUtils;
import com.inet.report.renderer.doc.controller.CrosstabItem;
import com.inet.report.renderer.doc.layout.LayoutElement;
import com.inet.report.renderer.doc.layout.LayoutLine;

/**
 * A LayoutElement for an CrosstabItem.
 */
public class CrosstabOperation extends LayoutElement {

    private final CrosstabItem element;
    private final int width;
    private final int height;
    private int[] columnWidths;
    private int[] rowHeights;

    /**
     * Create a new LayoutElement for a CrosstabItem
     *
     * @param parent the parent LayoutElement
     * @param element the element to wrap
     */
    public CrosstabOperation(LayoutElement parent, CrosstabItem element) {
        super(parent, false, true);
        this.element = element;
        columnWidths = element.getColumnWidths();
        rowHeights = element.getRowHeights();
        // Must be computed before addRows runs, because each added line spans from 0 to width.
        width = CrosstabUtils.sum(columnWidths, 0, columnWidths.length);
        height = CrosstabUtils.sum(rowHeights, 0, rowHeights.length);
        addRows();
    }

    private void addRows() {
        int y = 0;
        for(int i=0; i < rowHeights.length; i++) {
            // Running total of row heights, so rows [20, 30] produce lines at y 20 and y 50, and
            // an empty array adds no children.
            y += rowHeights[i];
            this.addChild(new LayoutLine(this, 0, y, width, y, false, false));
        }
    }

    /**
     * @return element.x
     */
    @Override
    public int getLeft() {
        return element.getX();
    }

    /**
     * @return element.y
     */
    @Override
    public int getTop() {
        return element.getY();
    }

    /**
     * @return element.x + width
     */
    @Override
    public int getX2() {
        return element.getX() + width;
    }

    /**
     * @return element.y + height
     */
    @Override
    public int getY2() {
        return element.getY() + height;
    }
}
