package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A draw shape that writes its element itself in {@link #writeStart(FastXmlUtf8Writer)} and
 * {@link #writeXml(FastXmlUtf8Writer)}.
 */
abstract class AbstractShape extends AbstractDrawElement
{

    /**
     * Creates a shape without own style and bounds, for example a group.
     *
     * @param context the render context
     */
    AbstractShape( OdsRenderContext context )
    {
        // A group has no style, bounds or transformation of its own, so all three are passed as
        // null.
        super( context, null, null, null );
    }

    /**
     * Creates a shape.
     *
     * @param context the render context
     * @param style the graphic style
     * @param bounds the bounds
     * @param transform the transformation, can be null
     */
    AbstractShape( OdsRenderContext context, NamedStyle style, Rectangle2D bounds, AffineTransform transform )
    {
        super( context, style, bounds, transform );
    }

    /**
     * The content of a shape element is its transformation; the start tag is still open when this is called.
     */
    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The transformation is the only thing written here, so it must come before any child
        // element.
        writeTransform( writer );
    }

    /**
     * Writes the complete shape.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeTo( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // This is the entry point for shapes; the complete element comes from writeElement.
        writeElement( writer );
    }
}
