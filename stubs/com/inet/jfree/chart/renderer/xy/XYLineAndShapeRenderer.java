// Addition to JFreeChart 1.0.19 used by the charts: the XY line renderer with two settings of
// the charts: lines that bridge missing values, and the handling of values out of the axis
// range.
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * XY line and shape renderer of the charts.
 */
public class XYLineAndShapeRenderer extends org.jfree.chart.renderer.xy.XYLineAndShapeRenderer {

    private boolean linesIncludeNull;

    private Boolean drawOutOfRange;

    /**
     * Creates a renderer that draws lines and shapes.
     */
    public XYLineAndShapeRenderer() {
        super();
    }

    /**
     * @param lines draw lines
     * @param shapes draw shapes
     */
    public XYLineAndShapeRenderer( boolean lines, boolean shapes ) {
        super( lines, shapes );
    }

    /**
     * Sets whether a line bridges missing values to the next value.
     * @param include true to bridge missing values
     */
    public void setLinesIcludeNull( boolean include ) {
        linesIncludeNull = include;
        fireChangeEvent();
    }

    /**
     * Sets how values out of the axis range are drawn.
     * @param value null draws them out of scale, TRUE draws them on the bound, FALSE leaves them out
     */
    public void setDrawOutOfRange( Boolean value ) {
        drawOutOfRange = value;
        fireChangeEvent();
    }

    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
                          ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState,
                          int pass ) {
        XYDataset data = dataset;
        if( drawOutOfRange != null ) {
            data = new Limited( dataset, rangeAxis.getRange(), drawOutOfRange.booleanValue() );
        }
        if( linesIncludeNull && isLinePass( pass ) && item > 1 && getItemLineVisible( series, item ) ) {
            double y = data.getYValue( series, item );
            if( !Double.isNaN( y ) && Double.isNaN( data.getYValue( series, item - 1 ) ) ) {
                int prev = item - 2;
                while( prev >= 0 && Double.isNaN( data.getYValue( series, prev ) ) ) {
                    prev--;
                }
                if( prev >= 0 ) {
                    RectangleEdge domainEdge = plot.getDomainAxisEdge();
                    RectangleEdge rangeEdge = plot.getRangeAxisEdge();
                    double x0 = domainAxis.valueToJava2D( data.getXValue( series, prev ), dataArea, domainEdge );
                    double y0 = rangeAxis.valueToJava2D( data.getYValue( series, prev ), dataArea, rangeEdge );
                    double x1 = domainAxis.valueToJava2D( data.getXValue( series, item ), dataArea, domainEdge );
                    double y1 = rangeAxis.valueToJava2D( y, dataArea, rangeEdge );
                    Line2D line = plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( y0, x0, y1, x1 )
                                    : new Line2D.Double( x0, y0, x1, y1 );
                    g2.setPaint( getItemPaint( series, item ) );
                    g2.setStroke( getItemStroke( series, item ) );
                    g2.draw( line );
                }
            }
        }
        super.drawItem( g2, state, dataArea, info, plot, domainAxis, rangeAxis, data, series, item, crosshairState, pass );
    }

    /**
     * View of an XY dataset whose y values out of a range are moved onto the bounds or left out.
     */
    private static class Limited extends AbstractXYDataset {

        private final XYDataset data;

        private final Range range;

        private final boolean clamp;

        Limited( XYDataset data, Range range, boolean clamp ) {
            this.data = data;
            this.range = range;
            this.clamp = clamp;
        }

        @Override
        public int getSeriesCount() {
            return data.getSeriesCount();
        }

        @Override
        public Comparable getSeriesKey( int series ) {
            return data.getSeriesKey( series );
        }

        @Override
        public int getItemCount( int series ) {
            return data.getItemCount( series );
        }

        @Override
        public Number getX( int series, int item ) {
            return data.getX( series, item );
        }

        @Override
        public Number getY( int series, int item ) {
            Number y = data.getY( series, item );
            if( y == null || range.contains( y.doubleValue() ) ) {
                return y;
            }
            return clamp ? Double.valueOf( range.constrain( y.doubleValue() ) ) : null;
        }
    }
}
