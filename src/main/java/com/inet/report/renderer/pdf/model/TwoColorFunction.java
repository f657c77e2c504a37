/*
 * Writes a PDF type 2 interpolation function over the domain [0,1] that blends from one RGB colour
 * to another. The C0 and C1 colours are written after the shared header.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

public class TwoColorFunction extends ColorStop
{

    private Color[] colors;

    public TwoColorFunction( PdfContext context, Color minColor, Color maxColor )
    {
        super( context, 2, 0, 1 );
        colors = new Color[] { minColor, maxColor };
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        super.writeDictBody( stream );
        stream.writeASCII( "/N 1\n" ); //$NON-NLS-1$ Linear interpolation.
        for( int i = 0; i < colors.length; i++ )
        {
            stream.writeASCII( " /C" + i + " [" ); //$NON-NLS-1$ //$NON-NLS-2$
            // Each channel is scaled from 0-255 to 0-1; for example, a blue of 51 is written as
            // 0.2.
            stream.writeFloatAsString( ((float)colors[i].getRed()) / 255.0f );
            stream.write( ' ' );
            stream.writeFloatAsString( ((float)colors[i].getGreen()) / 255.0f );
            stream.write( ' ' );
            stream.writeFloatAsString( ((float)colors[i].getBlue()) / 255.0f );
            stream.write( ']' );
            stream.write( '\n' );
        }
    }
}
