// Addition to JFreeChart 1.0.19 used by the charts: the 3D bar renderer whose left and bottom
// walls can have colors of their own.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.CategoryPlot;

/**
 * 3D bar renderer with separately colored walls.
 */
public class BarRenderer3D extends org.jfree.chart.renderer.category.BarRenderer3D {

    private final Walls3D walls = new Walls3D();

    /**
     * Creates a renderer with the default offsets.
     */
    public BarRenderer3D() {
        super();
    }

    /**
     * @param xOffset the x offset of the 3D effect
     * @param yOffset the y offset of the 3D effect
     */
    public BarRenderer3D( double xOffset, double yOffset ) {
        super( xOffset, yOffset );
    }

    /**
     * @param paint the paint of the left wall
     */
    public void setLeftWallPaint( Paint paint ) {
        walls.setLeftWallPaint( paint );
        fireChangeEvent();
    }

    /**
     * @param paint the paint of the bottom wall
     */
    public void setBottomWallPaint( Paint paint ) {
        walls.setBottomWallPaint( paint );
        fireChangeEvent();
    }

    @Override
    public void drawBackground( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea ) {
        super.drawBackground( g2, plot, dataArea );
        walls.paint( g2, dataArea, getXOffset(), getYOffset() );
    }
}
