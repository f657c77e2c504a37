// Addition to JFreeChart 1.0.19 used by the charts: paints pie sections with a radial gradient
// from a light center to the section color.
package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

/**
 * Radial gradient for pie sections.
 */
public class GradientPiePainter {

    /**
     * Returns the paint of a section.
     * @param base the section color
     * @param center the center of the pie
     * @param radius the radius of the pie
     * @return the gradient paint, or the base paint if it is no color
     */
    public Paint getPaint( Paint base, Point2D center, float radius ) {
        if( !( base instanceof Color ) || radius <= 0 ) {
            return base;
        }
        Color color = (Color)base;
        return new RadialGradientPaint( center, radius, new float[] { 0f, 1f }, new Color[] { brighter( color ), color } );
    }

    /**
     * Returns a lighter variant of a color, keeping its alpha.
     * @param color the color
     * @return the lighter color
     */
    static Color brighter( Color color ) {
        int r = color.getRed() + ( 255 - color.getRed() ) / 2;
        int g = color.getGreen() + ( 255 - color.getGreen() ) / 2;
        int b = color.getBlue() + ( 255 - color.getBlue() ) / 2;
        return new Color( r, g, b, color.getAlpha() );
    }
}
