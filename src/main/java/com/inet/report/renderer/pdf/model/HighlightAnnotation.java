/*
 * Builds a PDF highlight annotation that covers one or more rectangles. The constructor unions the
 * rectangles into the annotation's /Rect. writeDictBody then appends the subtype, the contents
 * text, an optional title, a /QuadPoints list with four corners per rectangle, and an optional RGB
 * colour. Text and colour are set afterwards through the setters and are read only when the
 * dictionary is written.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;

public class HighlightAnnotation extends PdfAnnotation
{
    private String title;

    private String contents;

    private Color color;

    private Rectangle2D[] quadRects;

    /**
     * At least one rectangle is required, because rect[0] is read unconditionally and an empty
     * array throws ArrayIndexOutOfBoundsException. The array is kept as passed, so later changes
     * to it show up in the quad points.
     */
    public HighlightAnnotation( PdfContext context, Rectangle2D... rect )
    {
        super( context, ObjectType.StorageType.INDIRECT );
        this.quadRects = rect;
        Rectangle2D bounds = rect[0].getBounds2D();
        for( int i = 1; i < rect.length; i++ )
        {
            // Each union grows the running bounds. For example, (x 0, y 0, w 10, h 5) and (x 20, y
            // 0, w 10, h 5) give a /Rect from (0,0) to (30,5).
            bounds = rect[i].getBounds2D().createUnion( bounds );
        }
        setRect( bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY() );
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        super.writeDictBody( stream );
        stream.writeASCII( "/Subtype /Highlight\n" ); //$NON-NLS-1$

        stream.writeASCII( "/Contents " ); //$NON-NLS-1$
        // Contents is always written, so setText must be called before writing, because
        // writeTextString calls getBytes on the text.
        writeTextString( stream, contents );

        if( title != null )
        {
            stream.writeASCII( "/T " ); //$NON-NLS-1$
            writeTextString( stream, title );
        }

        stream.writeASCII( "/QuadPoints [ " ); //$NON-NLS-1$

        // four corners per rectangle: (minX,maxY) (maxX,maxY) (minX,minY) (maxX,minY)
        for( Rectangle2D rect : quadRects )
        {
            double x1 = rect.getMinX();
            double y1 = rect.getMinY();
            double x2 = rect.getMaxX();
            double y2 = rect.getMaxY();

            stream.writeDoubleAsString( x1, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( y2, 3, true );
            stream.write( ' ' );

            stream.writeDoubleAsString( x2, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( y2, 3, true );
            stream.write( ' ' );

            stream.writeDoubleAsString( x1, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( y1, 3, true );
            stream.write( ' ' );

            stream.writeDoubleAsString( x2, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( y1, 3, true );
            stream.write( ' ' );
        }
        stream.writeASCII( "]\n" ); //$NON-NLS-1$

        if( color != null )
        {
            stream.writeASCII( "/C [" ); //$NON-NLS-1$
            // Colour components are scaled from 0-255 to 0-1. For example, a red of 255 becomes 1
            // and a red of 128 becomes about 0.502.
            stream.writeDoubleAsString( color.getRed() / 255f, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( color.getGreen() / 255f, 3, true );
            stream.write( ' ' );
            stream.writeDoubleAsString( color.getBlue() / 255f, 3, true );
            stream.writeASCII( "]\n" ); //$NON-NLS-1$
        }
    }

    public void setText( String text )
    {
        this.contents = text;
    }

    public void setColor( Color color )
    {
        this.color = color;
    }

    private static void writeTextString( MemoryStream stream, String text )
    {
        try
        {
            // Java's UTF-16 encoder writes big-endian bytes with a leading byte-order mark, which
            // marks the hex string as Unicode text in PDF.
            byte[] encoded = text.getBytes( "UTF-16" ); //$NON-NLS-1$
            stream.writeByte( '<' );
            stream.writeBytesAsHexString( encoded );
            stream.writeByte( '>' );
        }
        catch( UnsupportedEncodingException e )
        {
            //do not happen as just utf-16 is used
            throw new RuntimeException( e );
        }
    }
}
