// Addition to JFreeChart 1.0.19 used by the charts: the stacked XY area renderer with an
// optional outline and gradient painter.
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import java.awt.geom.Line2D;

import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.chart.renderer.category.GradientAreaPainter;

/**
 * Stacked XY area renderer of the charts.
 */
public class StackedXYAreaRenderer2D extends StackedXYAreaRenderer2 {

    private GradientAreaPainter painter;

    private transient Rectangle2D currentDataArea;

    /**
     * @param toolTipGenerator the tool tip generator, may be null
     * @param urlGenerator the URL generator, may be null
     */
    public StackedXYAreaRenderer2D( XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator ) {
        super( toolTipGenerator, urlGenerator );
    }

    private boolean drawOutlines;

    /**
     * Sets whether the top edges of the areas get an outline.
     * @param outline true to draw outlines
     */
    public void setOutline( boolean outline ) {
        drawOutlines = outline;
        fireChangeEvent();
    }

    /**
     * Sets the gradient painter.
     * @param painter the painter, null for plain colors
     */
    public void setPainter( GradientAreaPainter painter ) {
        this.painter = painter;
        fireChangeEvent();
    }

    @Override
    public Paint getItemPaint( int row, int column ) {
        Paint paint = super.getItemPaint( row, column );
        return painter == null || currentDataArea == null ? paint : painter.getPaint( paint, currentDataArea );
    }

    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
                          ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState,
                          int pass ) {
        currentDataArea = dataArea;
        try {
            super.drawItem( g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass );
        } finally {
            currentDataArea = null;
        }
        if( drawOutlines && pass == 0 && item > 0 && getItemVisible( series, item ) ) {
            RectangleEdge domainEdge = plot.getDomainAxisEdge();
            RectangleEdge rangeEdge = plot.getRangeAxisEdge();
            double x0 = domainAxis.valueToJava2D( dataset.getXValue( series, item - 1 ), dataArea, domainEdge );
            double x1 = domainAxis.valueToJava2D( dataset.getXValue( series, item ), dataArea, domainEdge );
            double y0 = rangeAxis.valueToJava2D( stacked( dataset, series, item - 1 ), dataArea, rangeEdge );
            double y1 = rangeAxis.valueToJava2D( stacked( dataset, series, item ), dataArea, rangeEdge );
            Line2D line = plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( y0, x0, y1, x1 )
                            : new Line2D.Double( x0, y0, x1, y1 );
            g2.setPaint( getItemOutlinePaint( series, item ) );
            g2.setStroke( getItemOutlineStroke( series, item ) );
            g2.draw( line );
        }
    }

    private static double stacked( XYDataset dataset, int series, int item ) {
        double sum = 0;
        for( int s = 0; s <= series; s++ ) {
            double y = dataset.getYValue( s, item );
            if( !Double.isNaN( y ) ) {
                sum += y;
            }
        }
        return sum;
    }
}
