package com.inet.report.renderer.od.ods;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * A shape that is described by its frame, for example a rectangle or an ellipse.
 */
abstract class AbstractFramedShape extends AbstractShape
{

    private final RectangularShape shape;

    /**
     * Creates a shape.
     *
     * @param context the render context
     * @param style the graphic style
     * @param shape the frame of the shape
     * @param clip the clipping of the shape
     * @param transform the transformation, can be null
     */
    AbstractFramedShape( OdsRenderContext context, GraphicStyle style, RectangularShape shape, Rectangle2D clip, AffineTransform transform )
    {
        // The clip, not the frame, becomes the bounds of the element, so the frame kept here may
        // reach beyond the area that is shown.
        super( context, style, clip, transform );
        this.shape = shape;
    }

    /**
     * Returns the frame of the shape.
     *
     * @return the frame
     */
    RectangularShape getShape()
    {
        return shape;
    }
}
