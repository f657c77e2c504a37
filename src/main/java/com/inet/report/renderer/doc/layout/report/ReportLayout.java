package com.inet.report.renderer.doc.layout.report;

import com.inet.report.renderer.doc.CellDistribution;

import javax.annotation.Nullable;

/**
 * Computes the widths of the columns of a table output from the layout of a report.
 */
public class ReportLayout extends ColumnWidthCalculator {

    /**
     * @param cellDistribution the distribution of the elements into cells
     * @param gridWithImages true if pictures, charts and beans take part in the grid
     */
    public ReportLayout( @Nullable CellDistribution cellDistribution, boolean gridWithImages ) {
        super( cellDistribution, gridWithImages );
    }
}
