package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nullable;

/**
 * Creates the paths of the shapes that the PostScript output draws and writes them with the operators of the prolog.
 */
class PsShapes {

    /**
     * Twips per pixel at 96 dpi.
     */
    private static final double TWIPS_PER_PIXEL = 15;

    /**
     * No instances.
     */
    private PsShapes() {
    }

    /**
     * Creates a rectangle.
     *
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @return the path
     */
    static PsPath createRect( int x, int y, int width, int height ) {
        PsPath path = new PsPath();
        // The corners go top left, top right, bottom right, bottom left, and closePath joins the
        // last side.
        path.moveTo( x, y );
        path.lineTo( x + width, y );
        path.lineTo( x + width, y + height );
        path.lineTo( x, y + height );
        path.closePath();
        return path;
    }

    /**
     * Creates a rectangle, like {@link #createRect(int, int, int, int)}.
     *
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @return the path
     */
    static PsPath rect( int x, int y, int width, int height ) {
        return createRect( x, y, width, height );
    }

    /**
     * Creates a square bullet.
     *
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @return the path
     */
    static PsPath createSquare( int x, int y, int width, int height ) {
        return createRect( x, y, width, height );
    }

    /**
     * Creates a line.
     *
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @return the path
     */
    static PsPath createLine( int x1, int y1, int x2, int y2 ) {
        PsPath path = new PsPath();
        path.moveTo( x1, y1 );
        // The path is left open, so it only makes sense when stroked; a fill would cover no area.
        path.lineTo( x2, y2 );
        return path;
    }

    /**
     * Creates a rectangle with rounded corners.
     *
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @param transform a transform for the rectangle, can be null
     * @param roundingWidth the width of the corner ellipse
     * @param roundingHeight the height of the corner ellipse
     * @return the path
     */
    static PsPath roundedRect( int x1, int y1, int x2, int y2, @Nullable AffineTransform transform, int roundingWidth, int roundingHeight ) {
        // Corners may come in any order: x1 100 and x2 40 give left 40 and width 60.
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ),
                                                                     Math.abs( y2 - y1 ), roundingWidth, roundingHeight );
        // The transform is applied by the iterator, so the points arrive already transformed and
        // are copied unscaled.
        return toPath( shape.getPathIterator( transform ), 0, 0, 1 );
    }

    /**
     * Creates the path of an area.
     *
     * @param area the area
     * @param offsetX moves the area right
     * @param offsetY moves the area down
     * @param pixels true if area and offsets are in pixels, which are scaled to twips
     * @return the path
     */
    static PsPath areaToPath( Area area, double offsetX, double offsetY, boolean pixels ) {
        // The offsets are added before scaling, so they must be in the same unit as the area. With
        // pixels, a point at 10 plus offset 2 gives (10 + 2) * 15 = 180 twips.
        return toPath( area.getPathIterator( null ), offsetX, offsetY, pixels ? TWIPS_PER_PIXEL : 1 );
    }

    /**
     * Creates a path of a shape.
     *
     * @param shape the shape
     * @param transform the transform to apply, can be null
     * @return the path
     */
    static PsPath shapeToPath( Shape shape, @Nullable AffineTransform transform ) {
        return toPath( shape.getPathIterator( transform ), 0, 0, 1 );
    }

    /**
     * Copies the segments of an iterator into a path.
     */
    private static PsPath toPath( PathIterator iterator, double offsetX, double offsetY, double scale ) {
        PsPath path = new PsPath();
        double[] c = new double[6];
        // The conversion of a quadratic segment needs its start point, so the end of every segment
        // is tracked in output units.
        double lastX = 0;
        double lastY = 0;
        while( !iterator.isDone() ) {
            switch( iterator.currentSegment( c ) ) {
                case PathIterator.SEG_MOVETO:
                    lastX = ( c[0] + offsetX ) * scale;
                    lastY = ( c[1] + offsetY ) * scale;
                    path.moveTo( lastX, lastY );
                    break;
                case PathIterator.SEG_LINETO:
                    lastX = ( c[0] + offsetX ) * scale;
                    lastY = ( c[1] + offsetY ) * scale;
                    path.lineTo( lastX, lastY );
                    break;
                case PathIterator.SEG_QUADTO:
                    // The conversion is done on scaled points, which gives the same result since
                    // the scaling is linear. For example, start (0,0), control (30,60) and end
                    // (90,0) give control points (20,40) and (50,40).
                    double qx = ( c[0] + offsetX ) * scale;
                    double qy = ( c[1] + offsetY ) * scale;
                    double ex = ( c[2] + offsetX ) * scale;
                    double ey = ( c[3] + offsetY ) * scale;
                    // a quadratic curve as cubic one: the control points lie two thirds towards the quadratic control point
                    path.curveTo( lastX + 2 * ( qx - lastX ) / 3, lastY + 2 * ( qy - lastY ) / 3, ex + 2 * ( qx - ex ) / 3, ey + 2 * ( qy - ey ) / 3,
                                  ex, ey );
                    // The next segment starts at the end point, not at the control point.
                    lastX = ex;
                    lastY = ey;
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo( ( c[0] + offsetX ) * scale, ( c[1] + offsetY ) * scale, ( c[2] + offsetX ) * scale, ( c[3] + offsetY ) * scale,
                                  ( c[4] + offsetX ) * scale, ( c[5] + offsetY ) * scale );
                    // Only the end point becomes the current point; the two control points are not
                    // tracked.
                    lastX = ( c[4] + offsetX ) * scale;
                    lastY = ( c[5] + offsetY ) * scale;
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
            }
            iterator.next();
        }
        return path;
    }

    /**
     * Writes the operators that build the path: a new path, then m, l, c and h.
     *
     * @param stream the target
     * @param path the path
     */
    static void writePath( MemoryStream stream, PsPath path ) {
        // newpath drops any previous current path, so the operators that follow build only this
        // path.
        stream.writeASCII( "n\n" );
        double[] c = new double[6];
        PathIterator iterator = path.getPathIterator();
        while( !iterator.isDone() ) {
            switch( iterator.currentSegment( c ) ) {
                case PathIterator.SEG_MOVETO:
                    PsStreamUtils.writeDoublePair( stream, c[0], c[1], " m\n" );
                    break;
                case PathIterator.SEG_LINETO:
                    PsStreamUtils.writeDoublePair( stream, c[0], c[1], " l\n" );
                    break;
                // No SEG_QUADTO case is needed because PsPath never holds quadratic segments.
                case PathIterator.SEG_CUBICTO:
                    PsStreamUtils.writeDoublePair( stream, c[0], c[1], " " );
                    PsStreamUtils.writeDoublePair( stream, c[2], c[3], " " );
                    PsStreamUtils.writeDoublePair( stream, c[4], c[5], " c\n" );
                    break;
                case PathIterator.SEG_CLOSE:
                    stream.writeASCII( "h\n" );
                    break;
                default:
            }
            iterator.next();
        }
    }

    /**
     * Fills a path with a color. A fully transparent color writes nothing.
     *
     * @param stream the target
     * @param path the path
     * @param rule 1 for the non zero winding rule, else the even odd rule
     * @param color the color of the report, with inverted alpha
     */
    static void fillPath( MemoryStream stream, PsPath path, int rule, int color ) {
        // Returns before anything is written, so a transparent fill changes neither the color nor
        // the current path.
        if( ColorUtils.getAlpha( color ) == 0 ) {
            return;
        }
        PostScriptColor.writeFillColor( stream, -1, color );
        writePath( stream, path );
        // f is fill with the non-zero rule and f* is eofill; every rule value other than 1,
        // including 0, fills even odd.
        stream.writeASCII( rule == 1 ? "f\n" : "f*\n" );
    }
}
