/*
 * Computes the column widths for a report. It builds a layout tree of the report's sections and
 * elements, dumps the tree in debug mode, and runs the snapping, aligning and merging passes that
 * the inherited settings enable. It then reads the widths from the resulting tree. The passes run
 * in that fixed order, and each one changes the same tree.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.BaseUtils;
import com.inet.report.ReportBase;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.layout.AbstractLayoutCalculator;
import com.inet.report.renderer.doc.layout.LayoutAligner;
import com.inet.report.renderer.doc.layout.LayoutMerger;
import com.inet.report.renderer.doc.layout.LayoutSnapper;
import com.inet.report.renderer.doc.layout.LayoutTree;

import javax.annotation.Nonnull;

public class ColumnWidthCalculator extends AbstractLayoutCalculator {

    public ColumnWidthCalculator(CellDistribution cellType, boolean verticalCrosstab) {
        super(cellType, verticalCrosstab);
    }

    public int[] computeColumnWidths(@Nonnull ReportBase report) {
        LayoutTree page = new ReportLayoutBuilder(report, getCellDistribution(), isIncludeLayoutNodes()).buildLayout();
        if (BaseUtils.isDebug()) {
            // The dump happens before any pass runs, so the log shows the tree as the builder
            // produced it.
            page.dump(BaseUtils.getLogStream());
        }
        if (isSnapColumns()) {
            new LayoutSnapper(page, 0.2).run();
        }
        if (isAlignColumns()) {
            new LayoutAligner(page).run();
        }
        // Merging is skipped when the cell distribution is singlecell, even if merging is enabled.
        if (isMergeColumns() && getCellDistribution() != CellDistribution.singlecell) {
            new LayoutMerger(page, 1024 + 256 + 4 + 1).run();
        }
        return page.getColumnWidths();
    }

}
