// Addition to JFreeChart 1.0.19 used by the charts: the category axis of 3D category charts,
// with the settings of the category axis of the charts; it places the categories on the front of
// the 3D effect like the chart library's CategoryAxis3D.
package com.inet.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

/**
 * 3D category axis of the charts.
 */
public class CategoryAxis3D extends CategoryAxis {

    /**
     * @param label the axis label, may be null
     */
    public CategoryAxis3D( String label ) {
        super( label );
    }

    /**
     * Returns the data area without the 3D effect of the renderer.
     */
    private Rectangle2D adjust( Rectangle2D area, RectangleEdge edge ) {
        CategoryPlot plot = (CategoryPlot)getPlot();
        if( plot == null || !( plot.getRenderer() instanceof Effect3D ) ) {
            return area;
        }
        Effect3D e3D = (Effect3D)plot.getRenderer();
        double x = area.getMinX();
        double y = area.getMinY();
        if( edge == RectangleEdge.LEFT || edge == RectangleEdge.BOTTOM ) {
            y += e3D.getYOffset();
        } else if( edge == RectangleEdge.RIGHT || edge == RectangleEdge.TOP ) {
            x += e3D.getXOffset();
        }
        return new Rectangle2D.Double( x, y, area.getWidth() - e3D.getXOffset(), area.getHeight() - e3D.getYOffset() );
    }

    @Override
    public AxisState draw( Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, PlotRenderingInfo plotState ) {
        if( !isVisible() ) {
            return new AxisState( cursor );
        }
        Rectangle2D adjusted = adjust( dataArea, edge );
        if( isAxisLineVisible() ) {
            drawAxisLine( g2, cursor, adjusted, edge );
        }
        AxisState state = new AxisState( cursor );
        if( isTickMarksVisible() ) {
            drawTickMarks( g2, cursor, adjusted, edge, state );
        }
        state = drawCategoryLabels( g2, plotArea, adjusted, edge, state, plotState );
        if( getAttributedLabel() != null ) {
            return drawAttributedLabel( getAttributedLabel(), g2, plotArea, dataArea, edge, state );
        }
        return drawLabel( getLabel(), g2, plotArea, dataArea, edge, state );
    }

    @Override
    public double getCategoryJava2DCoordinate( CategoryAnchor anchor, int category, int categoryCount, Rectangle2D area, RectangleEdge edge ) {
        Rectangle2D adjusted = adjust( area, edge );
        if( anchor == CategoryAnchor.START ) {
            return getCategoryStart( category, categoryCount, adjusted, edge );
        } else if( anchor == CategoryAnchor.END ) {
            return getCategoryEnd( category, categoryCount, adjusted, edge );
        }
        return getCategoryMiddle( category, categoryCount, adjusted, edge );
    }
}
