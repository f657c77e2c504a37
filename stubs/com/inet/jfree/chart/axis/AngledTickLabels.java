// Addition to JFreeChart 1.0.19 used by the charts: value axes whose rotated tick labels can be
// turned by any angle, not only by 90 degrees.
package com.inet.jfree.chart.axis;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;

/**
 * A value axis with an angle for its rotated tick labels.
 */
public interface AngledTickLabels {

    /**
     * Sets the angle of the tick labels when they are rotated (vertical tick labels).
     * @param angle the angle in radians, e.g. PI/2 for vertical labels
     */
    void setVerticalTickLabelAngle( double angle );

    /**
     * Returns the ticks with the rotated ones turned by an angle.
     * @param ticks the ticks of the axis
     * @param angle the angle in radians, null to keep the ticks
     * @return the ticks
     */
    static List rotate( List ticks, Double angle ) {
        if( angle == null ) {
            return ticks;
        }
        List result = new ArrayList( ticks.size() );
        for( Object o : ticks ) {
            Tick tick = (Tick)o;
            if( tick.getAngle() == 0 ) {
                result.add( tick );
            } else {
                double a = Math.signum( tick.getAngle() ) * angle.doubleValue();
                if( tick instanceof DateTick ) {
                    DateTick d = (DateTick)tick;
                    result.add( new DateTick( d.getTickType(), d.getDate(), d.getText(), d.getTextAnchor(), d.getRotationAnchor(), a ) );
                } else if( tick instanceof NumberTick ) {
                    NumberTick n = (NumberTick)tick;
                    result.add( new NumberTick( n.getTickType(), n.getValue(), n.getText(), n.getTextAnchor(), n.getRotationAnchor(), a ) );
                } else {
                    result.add( tick );
                }
            }
        }
        return result;
    }
}
