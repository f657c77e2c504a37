/*
 * Serves as the root of the layout tree for a report and is created without a parent. Its right
 * and bottom edges are the paper size minus the margins. These are computed once in the
 * constructor, so later changes to the report properties do not affect this layout.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.ReportBase;
import com.inet.report.ReportProperties;
import com.inet.report.renderer.doc.layout.LayoutNode;

/**
 * Root layout with the printable size of the report page. X and Y are always zero.
 */
public class ReportPageLayout extends LayoutNode {

    private final ReportBase report;

    private final int paperUsableWidth;

    private final int paperUsableHeight;

    public ReportPageLayout(ReportBase report) {
        // No parent, with applyX2 false and applyY2 true.
        super(null, false, true);
        this.report = report;
        ReportProperties prop = report.getReportProperties();
        // For example, paper width 12000 with left and right margins of 1000 each gives a usable
        // width of 10000.
        paperUsableWidth = prop.getPaperWidth() - prop.getMarginLeft() - prop.getMarginRight();
        paperUsableHeight = prop.getPaperHeight() - prop.getMarginTop() - prop.getMarginBottom();
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getX2() {
        return paperUsableWidth;
    }

    @Override
    public int getY2() {
        return paperUsableHeight;
    }
}
