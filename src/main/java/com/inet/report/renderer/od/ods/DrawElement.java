package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A draw:frame with a content, for example an image or a text box.
 */
abstract class DrawElement extends AbstractDrawElement
{

    private final String name;

    private final String href;

    private final int zIndex;

    /**
     * Creates a frame.
     *
     * @param context the render context
     * @param style the graphic style of the frame
     * @param name the name of the frame, can be null
     * @param bounds the position and size of the frame
     * @param transform the transformation of the frame, can be null
     * @param href the target of a hyperlink, can be null
     * @param zIndex the z order of the frame
     */
    DrawElement( OdsRenderContext context, GraphicStyle style, String name, Rectangle2D bounds, AffineTransform transform, String href,
                 int zIndex )
    {
        super( context, style, bounds, transform );
        this.name = name;
        this.href = href;
        this.zIndex = zIndex;
    }

    @Override
    void writeHeader( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The frame stays open after the header; writeBody closes it.
        writer.writeStartElement( "draw:frame" );
        NamedStyle style = getStyle();
        if( style != null )
        {
            writer.writeAttribute( "draw:style-name", style.getName() );
        }
        if( name != null )
        {
            writer.writeAttribute( "draw:name", name );
        }
        // The z-index is always written, even if it is 0.
        writer.writeAttribute( "draw:z-index", ColorBlend.formatInteger( zIndex ) );
        // The bounds must not be null here, because all four svg attributes are read from them.
        Rectangle2D bounds = getBounds();
        writer.writeAttribute( "svg:x", ColorBlend.formatLength( bounds.getX() ) );
        writer.writeAttribute( "svg:y", ColorBlend.formatLength( bounds.getY() ) );
        writer.writeAttribute( "svg:width", ColorBlend.formatLength( bounds.getWidth() ) );
        writer.writeAttribute( "svg:height", ColorBlend.formatLength( bounds.getHeight() ) );
        // The transformation is written last in the header, while the start tag of the frame is
        // still open.
        writeTransform( writer );
    }

    /**
     * The content of the frame is followed by the image part and the frame is closed.
     */
    @Override
    void writeBody( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The order matters: subclass content first, then the image and the click action, and only
        // then is the frame closed.
        writeContent( writer );
        writeImage( writer );
        // Closes the draw:frame opened in writeHeader.
        writer.writeEndElement();
    }

    /**
     * The frame itself has no content; subclasses write theirs before calling this method.
     */
    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // the frame has no content of its own
    }

    /**
     * Writes the click action of the frame if it has a hyperlink. Subclasses write their image before.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeImage( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // An empty href counts as no hyperlink, so no event-listeners element is written.
        if( href != null && !href.isEmpty() )
        {
            // One click listener is nested in the listener list, and both elements are closed
            // again before the frame ends.
            writer.writeStartElement( "office:event-listeners" );
            writer.writeStartElement( "presentation:event-listener" );
            writer.writeAttribute( "script:event-name", "dom:click" );
            writer.writeAttribute( "presentation:action", "show" );
            writer.writeAttribute( "xlink:href", href );
            writer.writeAttribute( "xlink:type", "simple" );
            writer.writeEndElement();
            writer.writeEndElement();
        }
    }
}
