// Addition to JFreeChart 1.0.19 used by the charts: the logarithmic axis, whose rotated tick labels can be
// turned by any angle.
package com.inet.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.ui.RectangleEdge;

/**
 * The logarithmic axis with an angle for rotated tick labels.
 */
public class LogarithmicAxis extends org.jfree.chart.axis.LogarithmicAxis implements AngledTickLabels {

    private Double verticalTickLabelAngle;

    /**
     * @param label the axis label, may be null
     */
    public LogarithmicAxis( String label ) {
        super( label );
    }

    @Override
    public void setVerticalTickLabelAngle( double angle ) {
        verticalTickLabelAngle = Double.valueOf( angle );
        fireChangeEvent();
    }

    @Override
    public List refreshTicks( Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge ) {
        return AngledTickLabels.rotate( super.refreshTicks( g2, state, dataArea, edge ), verticalTickLabelAngle );
    }
}
