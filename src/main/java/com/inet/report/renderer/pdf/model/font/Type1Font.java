package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.AdobeSymbolFontLayout;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfTokens;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * This class represents a Type1 PDF font.
 */
public class Type1Font extends PdfFont
{

    private String baseFontName;

    private String encodingName;

    /**
     * Creates a new PdfType1Font object.
     *
     * @param ctx {@link PdfContext}
     * @param objectId id of the font
     * @param fontFlags style flags for the font face
     * @param baseFontName name of the Type1 font
     * @param encoding font encoding name
     * @param fontBaseName the name of the font
     */
    public Type1Font( PdfContext ctx, long objectId, int fontFlags, String baseFontName, String encoding, String fontBaseName )
    {
        super( ctx, objectId, fontFlags, fontBaseName );
        this.baseFontName = baseFontName;
        // A Symbol font keeps SymbolEncoding only under font id 1; any other id writes no
        // encoding.
        if( "Symbol".equalsIgnoreCase( baseFontName ) && "Symbol".equalsIgnoreCase( fontBaseName ) )
        {
            if( objectId == 1 )
            {
                this.encodingName = "SymbolEncoding";
            }
            else
            {
                this.encodingName = null;
            }
        }
        else
        {
            this.encodingName = encoding;
        }
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        out.write( PdfTokens.baseFontKey );
        out.write( FontUtils.getBytes( baseFontName ) );
        // Fonts of the symbol family never get an Encoding entry, even when a name was given.
        if( encodingName != null && !isSymbolEncoded() )
        {
            out.write( PdfTokens.encodingKey );
            out.write( FontUtils.getBytes( encodingName ) );
        }
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public FontLayout getLayout( String text, int style )
    {
        return FontCacheLocator.get().getFontCache().getAdobeFontLayout( PdfFontUtils.getFamilyIndex( text, getFontId() ),
                text, getFontFlags(), style, getFontId() );
    }

    /**
     * Returns the font name.
     * 
     * @return Font name
     */
    public String getBaseFontName()
    {
        return baseFontName;
    }

    @Override
    public boolean canEncode( String text )
    {
        return true;
    }

    @Override
    public void encodeText( String text, MemoryStream out )
    {
        byte[] textBytes = null;
        if( isSymbolFont() )
        {
            // Symbol text is mapped through the symbol layout; the flag tells it whether
            // SymbolEncoding is not in use.
            textBytes = AdobeSymbolFontLayout.getBytes( text, !"SymbolEncoding".equals( encodingName ) );
        }
        else
        {
            // Text is converted first so Cp1252 can represent it; the platform default is only the
            // fallback.
            text = PdfFontUtils.convertText( text );
            try
            {
                textBytes = text.getBytes( "Cp1252" );
            }
            catch( Exception ex )
            {
                textBytes = text.getBytes();
            }
        }
        StreamWriter.writeBytes( textBytes, out );
    }

    /**
     * @return true if the text must be encoded with the symbol font layout
     */
    private boolean isSymbolFont()
    {
        // Font id 4, font id 2 with a symbol family base font, or the exact name "Symbol" select
        // symbol encoding.
        return getFontId() == 4L //
                || getFontId() == 2L && isSymbolEncoded()//
                || baseFontName.equals( "Symbol" );
    }

    /**
     * @return true if the base font belongs to the symbol family (index 3)
     */
    private boolean isSymbolEncoded()
    {
        return PdfFontUtils.getFamilyIndex( baseFontName, getFontId() ) == 3;
    }
}
