package com.inet.report.renderer.postscript;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * A path in the page coordinates of the PostScript output, in twips with y pointing down.
 */
class PsPath {

    /**
     * Double precision keeps the fractional coordinates that scaling and the quadratic conversion
     * produce.
     */
    private final Path2D.Double path = new Path2D.Double();

    /**
     * Starts a new sub path.
     *
     * @param x the x position
     * @param y the y position
     */
    void moveTo( double x, double y ) {
        path.moveTo( x, y );
    }

    /**
     * Adds a straight line.
     *
     * @param x the x position of the end
     * @param y the y position of the end
     */
    void lineTo( double x, double y ) {
        // Path2D throws IllegalPathStateException if a line or curve comes before the first
        // moveTo.
        path.lineTo( x, y );
    }

    /**
     * Adds a Bezier curve.
     *
     * @param x1 first control point x
     * @param y1 first control point y
     * @param x2 second control point x
     * @param y2 second control point y
     * @param x3 end point x
     * @param y3 end point y
     */
    void curveTo( double x1, double y1, double x2, double y2, double x3, double y3 ) {
        path.curveTo( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Closes the current sub path.
     */
    void closePath() {
        path.closePath();
    }

    /**
     * @return the segments of the path, quadratic curves already converted into cubic ones by the writer
     */
    PathIterator getPathIterator() {
        // PsPath only receives moveTo, lineTo, curveTo and closePath, so the iterator never yields
        // SEG_QUADTO.
        return path.getPathIterator( null );
    }
}
