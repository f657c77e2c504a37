package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.TexturePaint;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A fill image (draw:fill-image) of a texture paint. The image is stored in the package when the style is created.
 */
class TextureStyle extends ReferenceNode
{

    private final String href;

    /**
     * @param context the render context
     * @param tp the texture paint
     */
    TextureStyle( OdsRenderContext context, TexturePaint tp )
    {
        super( context );
        // The image is added to the package here, once for each created style, and the returned
        // href is the whole identity of the style.
        href = context.addImage( null, tp.getImage() );
    }

    @Override
    void applyIndex( int index )
    {
        // Index 4 gives the name "Bitmap_4".
        setName( "Bitmap_" + index );
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:fill-image" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "xlink:href", href );
        writer.writeAttribute( "xlink:type", "simple" );
        writer.writeAttribute( "xlink:show", "embed" );
        writer.writeAttribute( "xlink:actuate", "onLoad" );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // Two textures are one style only when addImage returned the same reference for them.
        return href.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof TextureStyle && href.equals( ( (TextureStyle)obj ).href );
    }
}
