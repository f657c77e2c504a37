// Addition to JFreeChart 1.0.19 used by the charts: paints the sections of a doughnut with a
// radial gradient that is lightest in the middle of the ring.
package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

/**
 * Radial gradient across the ring of a doughnut.
 */
public class GradientDoughnutPainter {

    /**
     * Returns the paint of a section.
     * @param base the section color
     * @param center the center of the doughnut
     * @param radius the outer radius
     * @param innerFraction the inner radius as a fraction of the outer radius
     * @return the gradient paint, or the base paint if it is no color
     */
    public Paint getPaint( Paint base, Point2D center, float radius, double innerFraction ) {
        if( !( base instanceof Color ) || radius <= 0 ) {
            return base;
        }
        Color color = (Color)base;
        float inner = (float)Math.max( 0, Math.min( 0.98, innerFraction ) );
        float middle = inner + ( 1f - inner ) / 2f;
        return new RadialGradientPaint( center, radius, new float[] { 0f, inner, middle, 1f },
                                        new Color[] { color, color, GradientPiePainter.brighter( color ), color } );
    }
}
