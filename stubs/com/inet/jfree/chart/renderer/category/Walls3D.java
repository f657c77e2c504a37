// Addition to JFreeChart 1.0.19 used by the charts: paints the left and the bottom wall of a 3D
// category plot in their own colors, over the walls that the renderer drew with one color.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * The two walls of a 3D plot.
 */
public class Walls3D {

    private Paint leftWallPaint;

    private Paint bottomWallPaint;

    /**
     * @param paint the paint of the left wall, null for the renderer's wall paint
     */
    public void setLeftWallPaint( Paint paint ) {
        leftWallPaint = paint;
    }

    /**
     * @param paint the paint of the bottom wall, null for the renderer's wall paint
     */
    public void setBottomWallPaint( Paint paint ) {
        bottomWallPaint = paint;
    }

    /**
     * Paints the walls that have a paint of their own.
     * @param g2 the graphics
     * @param dataArea the data area
     * @param xOffset the x offset of the 3D effect
     * @param yOffset the y offset of the 3D effect
     */
    public void paint( Graphics2D g2, Rectangle2D dataArea, double xOffset, double yOffset ) {
        float x0 = (float)dataArea.getX();
        float x1 = x0 + (float)Math.abs( xOffset );
        float x3 = (float)dataArea.getMaxX();
        float x2 = x3 - (float)Math.abs( xOffset );
        float y0 = (float)dataArea.getMaxY();
        float y1 = y0 - (float)Math.abs( yOffset );
        float y3 = (float)dataArea.getMinY();
        float y2 = y3 + (float)Math.abs( yOffset );
        if( leftWallPaint != null ) {
            GeneralPath leftWall = new GeneralPath();
            leftWall.moveTo( x0, y0 );
            leftWall.lineTo( x0, y2 );
            leftWall.lineTo( x1, y3 );
            leftWall.lineTo( x1, y1 );
            leftWall.closePath();
            g2.setPaint( leftWallPaint );
            g2.fill( leftWall );
        }
        if( bottomWallPaint != null ) {
            GeneralPath bottomWall = new GeneralPath();
            bottomWall.moveTo( x0, y0 );
            bottomWall.lineTo( x1, y1 );
            bottomWall.lineTo( x3, y1 );
            bottomWall.lineTo( x2, y0 );
            bottomWall.closePath();
            g2.setPaint( bottomWallPaint );
            g2.fill( bottomWall );
        }
    }
}
