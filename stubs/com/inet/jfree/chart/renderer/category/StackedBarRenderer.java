// Addition to JFreeChart 1.0.19 used by the charts: the stacked bar renderer that can print the
// total of each column beyond its stack.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * Stacked bar renderer with column totals.
 */
public class StackedBarRenderer extends org.jfree.chart.renderer.category.StackedBarRenderer {

    private CategoryItemLabelGenerator totalsGenerator;

    /**
     * Creates a renderer for stacked values.
     */
    public StackedBarRenderer() {
        super();
    }

    /**
     * @param renderAsPercentages true to stack the shares of the column total
     */
    public StackedBarRenderer( boolean renderAsPercentages ) {
        super( renderAsPercentages );
    }

    /**
     * Sets the generator of the column totals.
     * @param generator the generator, null for no totals
     */
    public void setTotalsGenerator( CategoryItemLabelGenerator generator ) {
        totalsGenerator = generator;
        fireChangeEvent();
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        if( totalsGenerator != null && !getRenderAsPercentages() && pass == getPassCount() - 1 && row == dataset.getRowCount() - 1 ) {
            StackTotals.draw( g2, this, totalsGenerator, dataArea, plot, domainAxis, rangeAxis, dataset, column, 0 );
        }
    }
}
