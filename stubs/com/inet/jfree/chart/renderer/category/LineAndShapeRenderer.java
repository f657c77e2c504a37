// Addition to JFreeChart 1.0.19 used by the charts: the line renderer with two settings of
// the charts: lines that bridge missing (null) values, and the handling of values out of the
// axis range; it draws a stacked dataset stacked.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.data.category.StackedCategoryDataset;

/**
 * Line and shape renderer of the charts.
 */
public class LineAndShapeRenderer extends org.jfree.chart.renderer.category.LineAndShapeRenderer {

    private boolean linesIncludeNull;

    private Boolean drawOutOfRange;

    /**
     * Creates a renderer that draws lines and shapes.
     */
    public LineAndShapeRenderer() {
        super();
    }

    /**
     * @param lines draw lines
     * @param shapes draw shapes
     */
    public LineAndShapeRenderer( boolean lines, boolean shapes ) {
        super( lines, shapes );
    }

    /**
     * Sets whether a line bridges null values to the next value.
     * @param include true to bridge nulls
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
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        CategoryDataset data = dataset instanceof StackedCategoryDataset ? ( (StackedCategoryDataset)dataset ).getStackedValues() : dataset;
        if( drawOutOfRange != null ) {
            data = new RangeLimitedCategoryDataset( data, rangeAxis.getRange(), drawOutOfRange.booleanValue() );
        }
        if( linesIncludeNull && pass == 0 && column > 1 && getItemLineVisible( row, column ) && getItemVisible( row, column ) ) {
            Number value = data.getValue( row, column );
            if( value != null && data.getValue( row, column - 1 ) == null ) {
                int prev = column - 2;
                while( prev >= 0 && data.getValue( row, prev ) == null ) {
                    prev--;
                }
                if( prev >= 0 ) {
                    drawBridge( g2, dataArea, plot, domainAxis, rangeAxis, data, row, prev, column );
                }
            }
        }
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, data, row, column, pass );
    }

    @Override
    public Range findRangeBounds( CategoryDataset dataset ) {
        return super.findRangeBounds( dataset instanceof StackedCategoryDataset ? ( (StackedCategoryDataset)dataset ).getStackedValues() : dataset );
    }

    private void drawBridge( Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                             CategoryDataset data, int row, int from, int to ) {
        int count = data.getColumnCount();
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double x0 = domainAxis.getCategoryMiddle( from, count, dataArea, domainEdge );
        double x1 = domainAxis.getCategoryMiddle( to, count, dataArea, domainEdge );
        double y0 = rangeAxis.valueToJava2D( data.getValue( row, from ).doubleValue(), dataArea, rangeEdge );
        double y1 = rangeAxis.valueToJava2D( data.getValue( row, to ).doubleValue(), dataArea, rangeEdge );
        Line2D line = plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( y0, x0, y1, x1 )
                        : new Line2D.Double( x0, y0, x1, y1 );
        g2.setPaint( getItemPaint( row, to ) );
        g2.setStroke( getItemStroke( row, to ) );
        g2.draw( line );
    }
}
