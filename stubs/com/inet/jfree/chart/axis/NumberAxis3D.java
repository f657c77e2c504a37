// Addition to JFreeChart 1.0.19 used by the charts: the number axis of 3D category charts, with
// turned tick labels; it draws its ticks on the front of the 3D effect like the chart library's
// NumberAxis3D.
package com.inet.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

/**
 * 3D number axis of the charts.
 */
public class NumberAxis3D extends NumberAxis {

    /**
     * @param label the axis label, may be null
     */
    public NumberAxis3D( String label ) {
        super( label );
        setAxisLineVisible( false );
    }

    @Override
    public AxisState draw( Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, PlotRenderingInfo plotState ) {
        if( !isVisible() ) {
            AxisState state = new AxisState( cursor );
            state.setTicks( refreshTicks( g2, state, dataArea, edge ) );
            return state;
        }
        double xOffset = 0.0;
        double yOffset = 0.0;
        if( getPlot() instanceof CategoryPlot && ( (CategoryPlot)getPlot() ).getRenderer() instanceof Effect3D ) {
            Effect3D e3D = (Effect3D)( (CategoryPlot)getPlot() ).getRenderer();
            xOffset = e3D.getXOffset();
            yOffset = e3D.getYOffset();
        }
        double x = dataArea.getMinX();
        double y = dataArea.getMinY();
        if( edge == RectangleEdge.LEFT || edge == RectangleEdge.BOTTOM ) {
            y += yOffset;
        } else if( edge == RectangleEdge.RIGHT || edge == RectangleEdge.TOP ) {
            x += xOffset;
        }
        Rectangle2D adjusted = new Rectangle2D.Double( x, y, dataArea.getWidth() - xOffset, dataArea.getHeight() - yOffset );
        AxisState info = drawTickMarksAndLabels( g2, cursor, plotArea, adjusted, edge );
        if( getAttributedLabel() != null ) {
            return drawAttributedLabel( getAttributedLabel(), g2, plotArea, dataArea, edge, info );
        }
        return drawLabel( getLabel(), g2, plotArea, dataArea, edge, info );
    }
}
