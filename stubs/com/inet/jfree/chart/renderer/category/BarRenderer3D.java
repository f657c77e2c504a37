// Addition to JFreeChart 1.0.19 used by the charts: the 3D bar renderer whose left and bottom
// walls can have colors of their own.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * 3D bar renderer with separately colored walls. With a {@link GradientBarPainter3D} the front of
 * each bar gets a gradient across the bar.
 */
public class BarRenderer3D extends org.jfree.chart.renderer.category.BarRenderer3D {

    private final Walls3D walls = new Walls3D();

    private transient Rectangle2D currentBar;

    /**
     * Creates a renderer with the default offsets.
     */
    public BarRenderer3D() {
        super();
    }

    /**
     * @param xOffset the x offset of the 3D effect
     * @param yOffset the y offset of the 3D effect
     */
    public BarRenderer3D( double xOffset, double yOffset ) {
        super( xOffset, yOffset );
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
    public Paint getItemPaint( int row, int column ) {
        Paint paint = super.getItemPaint( row, column );
        if( currentBar != null && getBarPainter() instanceof GradientBarPainter3D ) {
            return ( (GradientBarPainter3D)getBarPainter() ).getPaint( paint, currentBar );
        }
        return paint;
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        Number value = dataset.getValue( row, column );
        if( value != null && getBarPainter() instanceof GradientBarPainter3D ) {
            // the bar spans its category slot and the values from the base to the item value
            double x0 = domainAxis.getCategoryStart( column, getColumnCount(), dataArea, plot.getDomainAxisEdge() );
            double x1 = domainAxis.getCategoryEnd( column, getColumnCount(), dataArea, plot.getDomainAxisEdge() );
            double y0 = rangeAxis.valueToJava2D( getBase(), dataArea, plot.getRangeAxisEdge() );
            double y1 = rangeAxis.valueToJava2D( value.doubleValue(), dataArea, plot.getRangeAxisEdge() );
            currentBar = plot.getOrientation() == PlotOrientation.HORIZONTAL
                            ? new Rectangle2D.Double( Math.min( y0, y1 ), x0, Math.abs( y1 - y0 ), x1 - x0 )
                            : new Rectangle2D.Double( x0, Math.min( y0, y1 ), x1 - x0, Math.abs( y1 - y0 ) );
        }
        try {
            super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        } finally {
            currentBar = null;
        }
    }
}
