// Addition to JFreeChart 1.0.19 used by the charts: the 3D stacked bar renderer that can print
// the total of each column beyond its stack and paint its walls in own colors.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * 3D stacked bar renderer with column totals.
 */
public class StackedBarRenderer3D extends org.jfree.chart.renderer.category.StackedBarRenderer3D {

    private CategoryItemLabelGenerator totalsGenerator;

    private final Walls3D walls = new Walls3D();

    /**
     * Creates a renderer for stacked values.
     */
    public StackedBarRenderer3D() {
        super();
    }

    /**
     * @param renderAsPercentages true to stack the shares of the column total
     */
    public StackedBarRenderer3D( boolean renderAsPercentages ) {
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

    /**
     * @param paint the paint of the left wall
     */
    public void setLeftWallPaint( Paint paint ) {
        walls.setLeftWallPaint( paint );
        fireChangeEvent();
    }

    /**
     * @param paint the paint of the bottom wall
     */
    public void setBottomWallPaint( Paint paint ) {
        walls.setBottomWallPaint( paint );
        fireChangeEvent();
    }

    @Override
    public void drawBackground( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea ) {
        super.drawBackground( g2, plot, dataArea );
        walls.paint( g2, dataArea, getXOffset(), getYOffset() );
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        if( totalsGenerator != null && !getRenderAsPercentages() && pass == getPassCount() - 1 && row == dataset.getRowCount() - 1 ) {
            Rectangle2D adjusted = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth() - getXOffset(),
                                                           dataArea.getHeight() - getYOffset() );
            StackTotals.draw( g2, this, totalsGenerator, adjusted, plot, domainAxis, rangeAxis, dataset, column, getYOffset() );
        }
    }
}
