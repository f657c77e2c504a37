// Addition to JFreeChart 1.0.19 used by the charts: the bubble renderer of the charts, with a
// choice of bubble shapes, a size coefficient for the z values and optional outlines.
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Bubble renderer with shapes.
 */
public class BubbleItemRenderer extends XYBubbleRenderer {

    /** Round bubbles. */
    public static final int SHAPE_CIRCLE = 0;

    /** Square bubbles. */
    public static final int SHAPE_SQUARE = 1;

    /** Diamond bubbles. */
    public static final int SHAPE_DIAMOND = 2;

    /** Triangle bubbles. */
    public static final int SHAPE_TRIANGLE = 3;

    private final int shapeType;

    private final double sizeCoefficient;

    private boolean drawOutlines = true;

    /** the width and height in pixels of a bubble per unit of the z values, set for each drawing of the plot */
    private double sizeScale;

    /**
     * @param shapeType one of the SHAPE constants
     * @param sizeCoefficient the factor applied to the z values
     */
    public BubbleItemRenderer( int shapeType, double sizeCoefficient ) {
        super( SCALE_ON_BOTH_AXES );
        this.shapeType = shapeType;
        this.sizeCoefficient = sizeCoefficient <= 0 ? 1 : sizeCoefficient;
    }

    /**
     * Sets whether the bubbles get an outline.
     * @param draw true to draw outlines
     */
    public void setDrawOutlines( boolean draw ) {
        drawOutlines = draw;
        fireChangeEvent();
    }

    /**
     * Creates the shape of a bubble.
     * @param cx the center x
     * @param cy the center y
     * @param w the width
     * @param h the height
     * @return the shape
     */
    protected Shape createBubble( double cx, double cy, double w, double h ) {
        switch( shapeType ) {
            case SHAPE_SQUARE:
                return new Rectangle2D.Double( cx - w / 2, cy - h / 2, w, h );
            case SHAPE_DIAMOND: {
                GeneralPath p = new GeneralPath();
                p.moveTo( (float)cx, (float)( cy - h / 2 ) );
                p.lineTo( (float)( cx + w / 2 ), (float)cy );
                p.lineTo( (float)cx, (float)( cy + h / 2 ) );
                p.lineTo( (float)( cx - w / 2 ), (float)cy );
                p.closePath();
                return p;
            }
            case SHAPE_TRIANGLE: {
                GeneralPath p = new GeneralPath();
                p.moveTo( (float)cx, (float)( cy - h / 2 ) );
                p.lineTo( (float)( cx + w / 2 ), (float)( cy + h / 2 ) );
                p.lineTo( (float)( cx - w / 2 ), (float)( cy + h / 2 ) );
                p.closePath();
                return p;
            }
            default:
                return new Ellipse2D.Double( cx - w / 2, cy - h / 2, w, h );
        }
    }

    /**
     * Takes the scale of the bubble sizes for this drawing: the largest z value, times the size coefficient, gives a
     * twelfth of the shorter side of the data area, so that with the coefficient 1 a bubble at the edge stays within
     * the margins of 5% that the axes keep around the values.
     */
    @Override
    public XYItemRendererState initialise( Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset, PlotRenderingInfo info ) {
        Range z = dataset instanceof XYZDataset ? DatasetUtilities.findZBounds( (XYZDataset)dataset ) : null;
        if( z != null ) {
            double maxZ = Math.max( Math.abs( z.getLowerBound() ), Math.abs( z.getUpperBound() ) );
            sizeScale = sizeCoefficient * Math.min( dataArea.getWidth(), dataArea.getHeight() ) / 12 / maxZ;
        }
        return super.initialise( g2, dataArea, plot, dataset, info );
    }

    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
                          ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState,
                          int pass ) {
        if( !getItemVisible( series, item ) || !( dataset instanceof XYZDataset ) ) {
            return;
        }
        double x = dataset.getXValue( series, item );
        double y = dataset.getYValue( series, item );
        // the size in pixels, the same on both axes; NaN where all z values are 0
        double size = Math.abs( ( (XYZDataset)dataset ).getZValue( series, item ) ) * sizeScale;
        if( Double.isNaN( x ) || Double.isNaN( y ) || Double.isNaN( size ) ) {
            return;
        }
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double transX = domainAxis.valueToJava2D( x, dataArea, domainEdge );
        double transY = rangeAxis.valueToJava2D( y, dataArea, rangeEdge );
        Shape bubble;
        if( plot.getOrientation() == PlotOrientation.HORIZONTAL ) {
            bubble = createBubble( transY, transX, size, size );
        } else {
            bubble = createBubble( transX, transY, size, size );
        }
        g2.setPaint( getItemPaint( series, item ) );
        g2.fill( bubble );
        if( drawOutlines ) {
            g2.setStroke( getItemOutlineStroke( series, item ) );
            g2.setPaint( getItemOutlinePaint( series, item ) );
            g2.draw( bubble );
        }
        if( isItemLabelVisible( series, item ) ) {
            boolean vertical = plot.getOrientation() == PlotOrientation.VERTICAL;
            drawItemLabel( g2, plot.getOrientation(), dataset, series, item, vertical ? transX : transY, vertical ? transY : transX, false );
        }
        if( info != null ) {
            EntityCollection entities = info.getOwner().getEntityCollection();
            if( entities != null && bubble.intersects( dataArea ) ) {
                addEntity( entities, bubble, dataset, series, item, bubble.getBounds2D().getCenterX(), bubble.getBounds2D().getCenterY() );
            }
        }
    }
}
