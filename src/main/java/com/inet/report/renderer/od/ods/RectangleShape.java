package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A rectangle, filled and/or stroked as its graphic style says.
 */
class RectangleShape extends AbstractFramedShape
{

    /**
     * @param context The render context.
     * @param style The shape style.
     * @param shape The rectangle.
     * @param clip The clipping of the shape.
     * @param transform The transformation of the shape, can be null.
     */
    RectangleShape( OdsRenderContext context, GraphicStyle style, Rectangle2D shape, Rectangle2D clip, AffineTransform transform )
    {
        super( context, style, shape, clip, transform );
    }

    /**
     * Opens draw:rect and leaves it open; writeXml writes the content and closes it, so this must
     * run first.
     */
    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:rect" );
        writer.writeAttribute( "draw:style-name", getStyle().getName() );
        RectangularShape shape = getShape();
        // All four values go through formatLength, so they share one unit.
        writer.writeAttribute( "svg:x", ColorBlend.formatLength( shape.getX() ) );
        writer.writeAttribute( "svg:y", ColorBlend.formatLength( shape.getY() ) );
        writer.writeAttribute( "svg:width", ColorBlend.formatLength( shape.getWidth() ) );
        writer.writeAttribute( "svg:height", ColorBlend.formatLength( shape.getHeight() ) );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The content belongs inside draw:rect, so it is written before the element is closed.
        writeContent( writer );
        writer.writeEndElement();
    }
}
