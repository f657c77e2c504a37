package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * The shape of the data points and legend items of a plot, and its size factor.
 */
@PublicApi
public class ItemShape implements Serializable {

    /** The default shapes of the chart library. */
    public static final int DEFAULT = 0;

    /** A circle. */
    public static final int CIRCLE = 1;

    /** A square. */
    public static final int SQUARE = 2;

    /** A triangle pointing up. */
    public static final int TRIANGLE = 3;

    /** A diamond. */
    public static final int DIAMOND = 4;

    /** The edge length in points of a shape of size 1. */
    private static final double BASE_SIZE = 6.0;

    private final int shapeType;

    private final double shapeSize;

    /**
     * Creates a shape.
     *
     * @param shapeType one of the shape constants
     * @param shapeSize the size factor, 1 for the normal size
     */
    public ItemShape( int shapeType, double shapeSize ) {
        // The shape constants run without gaps from DEFAULT (0) to DIAMOND (4), so this range
        // check covers all of them. A new constant above DIAMOND must also move this upper bound.
        if( shapeType < DEFAULT || shapeType > DIAMOND ) {
            throw new IllegalArgumentException( "Unknown shape type: " + shapeType );
        }
        if( shapeSize <= 0 ) {
            throw new IllegalArgumentException( "The shape size must be greater than 0." );
        }
        this.shapeType = shapeType;
        this.shapeSize = shapeSize;
    }

    /**
     * @return the shape type, one of the shape constants
     */
    public int getShapeType() {
        return shapeType;
    }

    /**
     * @return the size factor
     */
    public double getShapeSize() {
        return shapeSize;
    }

    /**
     * Creates the shape centered at the origin.
     *
     * @return the shape, or null for {@link #DEFAULT}, which keeps the shapes of the chart library
     */
    @Nullable
    public Shape createShape() {
        // The shape is centered on the origin. For example, a size factor of 1 gives s = 6 and h =
        // 3, so the shape spans -3 to 3 on both axes. A factor of 2 gives a 12 point edge.
        double s = BASE_SIZE * shapeSize;
        double h = s / 2;
        switch( shapeType ) {
            case CIRCLE:
                return new Ellipse2D.Double( -h, -h, s, s );
            case SQUARE:
                return new Rectangle2D.Double( -h, -h, s, s );
            case TRIANGLE: {
                GeneralPath p = new GeneralPath();
                // In Java2D the y axis points down, so -h is the top and the apex points up. The
                // base runs from -h to h at y = h.
                p.moveTo( 0f, (float)-h );
                p.lineTo( (float)h, (float)h );
                p.lineTo( (float)-h, (float)h );
                p.closePath();
                return p;
            }
            case DIAMOND: {
                GeneralPath p = new GeneralPath();
                // The four corners lie on the axes at distance h, so the diamond has the same
                // bounding box as the square.
                p.moveTo( 0f, (float)-h );
                p.lineTo( (float)h, 0f );
                p.lineTo( 0f, (float)h );
                p.lineTo( (float)-h, 0f );
                p.closePath();
                return p;
            }
            // DEFAULT returns null so that the chart library keeps its own shapes.
            default:
                return null;
        }
    }

    @Override
    public boolean equals( Object obj ) {
        // equals and hashCode use the same two fields and must be kept in step.
        return obj instanceof ItemShape && ( (ItemShape)obj ).shapeType == shapeType && ( (ItemShape)obj ).shapeSize == shapeSize;
    }

    @Override
    public int hashCode() {
        return shapeType * 31 + Double.hashCode( shapeSize );
    }
}
