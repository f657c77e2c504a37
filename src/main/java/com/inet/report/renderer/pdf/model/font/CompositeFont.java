/*
 * Writes a Type0 font dictionary whose descendant font, encoding and base font name all come from
 * the AsianFont chosen by the configured code page. Text is encoded as two-byte hex strings for
 * that font.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.pdf.font.AsianFont;
import com.inet.report.renderer.pdf.font.AsianFontLayout;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * An asian type0 font.
 */
public class CompositeFont extends PdfFont
{
    private DescendantFont descendantFont;

    /**
     * Field initializers run after the superclass constructor returns, so getDocument() is usable
     * here, and asianFont is already set when the constructor body builds the descendant font from
     * it.
     */
    private AsianFont asianFont = AsianFont.forCodePage( getDocument().getConfig().getAsianEncodingCodePage() );

    /**
     * Create a type0 font with its descendant font.
     * 
     * @param ctx {@link PdfContext}
     * @param objectId the id of the font
     * @param fontFlags style flags of the font
     * @param fontName the font name
     */
    public CompositeFont( PdfContext ctx, long objectId, int fontFlags, String fontName )
    {

        super( ctx, objectId, fontFlags, fontName );
        descendantFont = new DescendantFont( getDocument(), getFontId(), getFontFlags(), fontName, asianFont );
    }

    @Override
    public boolean canEncode( String s )
    {
        return true;
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        out.writeASCII( "/DescendantFonts [" );
        // The array holds a single element, namely whatever descendantFont.write emits at this
        // position.
        descendantFont.write( out );
        out.writeASCII( " ]\n" );
        out.writeASCII( "/Encoding /" );
        out.writeASCII( asianFont.getEncoding() );
        out.writeByte( '\n' );
        out.writeASCII( "/BaseFont /" );
        out.writeASCII( asianFont.getName() );
        out.writeByte( '\n' );
    }

    @Override
    protected void writeSubtype( @Nonnull MemoryStream out )
    {
        out.writeASCII( "Type0" );
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public FontLayout getLayout( String text, int size )
    {
        // Only the bold and italic bits (flags & 3) are passed to the layout.
        return new AsianFontLayout( asianFont, text, getFontFlags() & 3, size );
    }

    @Override
    public void encodeText( String text, MemoryStream out )
    {
        out.write( '<' );
        // Each char becomes four hex digits, high byte first. Tabs become spaces and CR or LF are
        // dropped, so A, tab, B gives <004100200042>. A character outside the BMP is written as
        // its two surrogate chars.
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '\t' )
            {
                c = ' ';
            }
            else if( c == '\n' || c == '\r' )
            {
                continue;
            }
            out.writeByteAsHexString( (byte)( c >> 8 ) );
            out.writeByteAsHexString( (byte)( c & 0xFF ) );
        }
        out.write( '>' );
    }

    @Override
    public boolean isSimulated()
    {
        return false;
    }

    @Override
    public boolean isItalic()
    {
        // Italic is bit value 2 of the style flags.
        return (getFontFlags() & 2) != 0;
    }

}
