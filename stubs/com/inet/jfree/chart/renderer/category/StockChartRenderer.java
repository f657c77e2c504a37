// Addition to JFreeChart 1.0.19 used by the charts: the renderer of stock charts on a category
// plot. Each item is a high-low bar; the high-low-open-close form draws a thin high-low line
// with ticks for the open (left) and close (right) values.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.data.category.StockCategoryDataset;

/**
 * Stock chart renderer.
 */
public class StockChartRenderer extends IntervalBarRenderer {

    private final boolean openClose;

    /**
     * @param openClose true for the high-low-open-close form, false for high-low bars
     */
    public StockChartRenderer( boolean openClose ) {
        this.openClose = openClose;
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        if( !openClose || !( dataset instanceof StockCategoryDataset ) ) {
            super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
            return;
        }
        StockCategoryDataset data = (StockCategoryDataset)dataset;
        Number low = data.getStartValue( row, column );
        Number high = data.getEndValue( row, column );
        if( low == null || high == null || !getItemVisible( row, column ) ) {
            return;
        }
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double x = domainAxis.getCategoryMiddle( column, dataset.getColumnCount(), dataArea, domainEdge );
        double tick = Math.max( 2, Math.min( state.getBarWidth() / 4, 10 ) );
        boolean horizontal = plot.getOrientation() == PlotOrientation.HORIZONTAL;
        g2.setPaint( getItemPaint( row, column ) );
        g2.setStroke( getItemStroke( row, column ) );
        draw( g2, horizontal, x, rangeAxis.valueToJava2D( low.doubleValue(), dataArea, rangeEdge ), x,
              rangeAxis.valueToJava2D( high.doubleValue(), dataArea, rangeEdge ) );
        Number open = data.getOpenValue( row, column );
        if( open != null ) {
            double y = rangeAxis.valueToJava2D( open.doubleValue(), dataArea, rangeEdge );
            draw( g2, horizontal, x - tick, y, x, y );
        }
        Number close = data.getCloseValue( row, column );
        if( close != null ) {
            double y = rangeAxis.valueToJava2D( close.doubleValue(), dataArea, rangeEdge );
            draw( g2, horizontal, x, y, x + tick, y );
        }
    }

    private static void draw( Graphics2D g2, boolean horizontal, double x0, double y0, double x1, double y1 ) {
        g2.draw( horizontal ? new Line2D.Double( y0, x0, y1, x1 ) : new Line2D.Double( x0, y0, x1, y1 ) );
    }
}
