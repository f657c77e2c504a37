// Addition to JFreeChart 1.0.19 used by the charts: a bar painter that fills each bar with a
// linear gradient from a lighter variant to the bar color.
package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.category.BarPainter;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.ui.RectangleEdge;

/**
 * Bar painter with a simple two-color gradient.
 */
public class SimpleGradientBarPainter extends StandardBarPainter implements BarPainter {

    private final boolean horizontal;

    /**
     * @param horizontal true for a gradient from left to right, false for top to bottom
     */
    public SimpleGradientBarPainter( boolean horizontal ) {
        this.horizontal = horizontal;
    }

    /**
     * Returns the gradient of a bar.
     * @param paint the bar paint
     * @param bar the bar
     * @param horizontal the gradient direction
     * @return the gradient, or the paint if it is no color
     */
    public static Paint gradient( Paint paint, RectangularShape bar, boolean horizontal ) {
        if( !( paint instanceof Color ) ) {
            return paint;
        }
        Color c = (Color)paint;
        Color light = new Color( c.getRed() + ( 255 - c.getRed() ) / 2, c.getGreen() + ( 255 - c.getGreen() ) / 2,
                                 c.getBlue() + ( 255 - c.getBlue() ) / 2, c.getAlpha() );
        if( horizontal ) {
            return new GradientPaint( (float)bar.getMinX(), 0f, light, (float)bar.getMaxX(), 0f, c );
        }
        return new GradientPaint( 0f, (float)bar.getMinY(), light, 0f, (float)bar.getMaxY(), c );
    }

    @Override
    public void paintBar( Graphics2D g2, BarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base ) {
        g2.setPaint( gradient( renderer.getItemPaint( row, column ), bar, horizontal ) );
        g2.fill( bar );
        if( renderer.isDrawBarOutline() ) {
            g2.setStroke( renderer.getItemOutlineStroke( row, column ) );
            Paint paint = renderer.getItemOutlinePaint( row, column );
            if( paint != null ) {
                g2.setPaint( paint );
                g2.draw( bar );
            }
        }
    }
}
