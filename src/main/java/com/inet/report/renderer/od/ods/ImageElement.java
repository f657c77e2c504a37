/*
 * Embeds a raster image in the drawing layer. The constructor hands the image bytes and anchor to
 * the render context and keeps the reference it returns. writeImage then writes a draw:image
 * element pointing at that reference before the superclass adds its own output.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ImageElement extends DrawElement
{
    private final String href;

    ImageElement( OdsRenderContext renderContext, GraphicStyle graphicStyle, String id, byte[] imageData, Rectangle2D clip, AffineTransform transform, String href,
                  int localFormattingIndex, @Nullable String anchor )
    {
        super( renderContext, graphicStyle, id, clip, transform, href, localFormattingIndex );
        // The href argument goes only to the superclass; this field holds the value returned by
        // addPngImage for the stored bytes.
        this.href = renderContext.addPngImage( anchor, imageData );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        super.writeContent( writer );
    }

    @Override
    void writeImage( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:image" );
        writer.writeAttribute( "xlink:href", href );
        writer.writeAttribute( "xlink:type", "simple" );//$NON-NLS-1$//$NON-NLS-2$
        writer.writeAttribute( "xlink:show", "embed" );//$NON-NLS-1$//$NON-NLS-2$
        writer.writeAttribute( "xlink:actuate", "onLoad" );//$NON-NLS-1$//$NON-NLS-2$
        writer.writeEndElement();
        // Called after the draw:image element is closed, so the superclass output follows it
        // instead of nesting inside it.
        super.writeImage( writer );
    }
}
