// Addition to JFreeChart 1.0.19 used by the charts: the gradient paint of area renderers, from
// the series color to a lighter variant across the data area.
package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Gradient across the data area, horizontal or vertical.
 */
public class GradientAreaPainter {

    private final boolean horizontal;

    /**
     * @param horizontal true for a gradient from left to right, false for top to bottom
     */
    public GradientAreaPainter( boolean horizontal ) {
        this.horizontal = horizontal;
    }

    /**
     * Returns the paint of an area.
     * @param base the series paint
     * @param area the data area
     * @return the gradient, or the base paint if it is no color
     */
    public Paint getPaint( Paint base, Rectangle2D area ) {
        if( !( base instanceof Color ) || area == null ) {
            return base;
        }
        Color color = (Color)base;
        Color light = new Color( color.getRed() + ( 255 - color.getRed() ) / 2, color.getGreen() + ( 255 - color.getGreen() ) / 2,
                                 color.getBlue() + ( 255 - color.getBlue() ) / 2, color.getAlpha() );
        if( horizontal ) {
            return new GradientPaint( (float)area.getMinX(), 0f, light, (float)area.getMaxX(), 0f, color );
        }
        return new GradientPaint( 0f, (float)area.getMinY(), light, 0f, (float)area.getMaxY(), color );
    }
}
