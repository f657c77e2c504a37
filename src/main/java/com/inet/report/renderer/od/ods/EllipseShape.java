package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * An ellipse.
 *
 */
class EllipseShape extends AbstractFramedShape {

    /**
     * @param context The render context.
     * @param style The shape style.
     * @param shape The shape.
     * @param clip The clipping of the shape.
     * @param transform The transformation of the shape, can be null.
     */
    EllipseShape( OdsRenderContext context, GraphicStyle style, Ellipse2D shape, Rectangle2D clip,
            AffineTransform transform ) {
        // Only the ellipse's bounding frame is kept, because ODF describes an ellipse by its x, y,
        // width and height.
        super( context, style, shape.getFrame(), clip, transform );
    }

    @Override
    void writeStart( FastXmlUtf8Writer writer ) throws ReportException {
        // nothing to do
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        AbstractStyle style = getStyle();
        writer.writeStartElement( "draw:ellipse" );
        writer.writeAttribute( "draw:style-name", style.getName() );
        RectangularShape shape = getShape();
        // The frame is written as svg:x, svg:y, svg:width and svg:height, converted by
        // ColorBlend.formatLength.
        writer.writeAttribute( "svg:x", ColorBlend.formatLength( shape.getX() ) );
        writer.writeAttribute( "svg:y", ColorBlend.formatLength( shape.getY() ) );
        writer.writeAttribute( "svg:width", ColorBlend.formatLength( shape.getWidth() ) );
        writer.writeAttribute( "svg:height", ColorBlend.formatLength( shape.getHeight() ) );
        writeContent( writer );
        writer.writeEndElement();
    }
}
