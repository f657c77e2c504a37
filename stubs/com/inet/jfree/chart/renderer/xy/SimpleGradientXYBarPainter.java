// Addition to JFreeChart 1.0.19 used by the charts: an XY bar painter that fills each bar with
// a linear gradient from a lighter variant to the bar color.
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter;

/**
 * XY bar painter with a simple two-color gradient.
 */
public class SimpleGradientXYBarPainter extends StandardXYBarPainter {

    private final boolean horizontal;

    /**
     * @param horizontal true for a gradient from left to right, false for top to bottom
     */
    public SimpleGradientXYBarPainter( boolean horizontal ) {
        this.horizontal = horizontal;
    }

    @Override
    public void paintBar( Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base ) {
        g2.setPaint( SimpleGradientBarPainter.gradient( renderer.getItemPaint( row, column ), bar, horizontal ) );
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
