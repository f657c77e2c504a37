/*
 * Builds a PDF Type0 composite font dictionary. It sends text through one CID descendant font
 * using Identity-H encoding and a ToUnicode map, all backed by one SubFontTT subset. The public
 * constructor creates the font file stream, descendant font and ToUnicode map through initFonts.
 * deriveVariant uses the private constructor to reuse those same objects under a new base name and
 * flags. writeGlyphs turns text into a hex string of two-byte glyph IDs from the subset, applying
 * a Thai script conversion first when the subset requires it.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.PdfNameObject;
import com.inet.report.renderer.pdf.font.thai.ThaiConverter;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Type0 font that writes its glyphs as two-byte CIDs.
 * 
 */
public class Type0Font extends BaseFont
{
    private final static byte[] TYPE0_NAME = FontUtils.getBytes( "Type0" );

    private CidFont descendantFont;

    private ToUnicodeCMap toUnicode;

    private String baseName;

    private String fontName;

    private SubFontTT subFont;

    private FontFileStream descriptor;

    private ReplacingFontFinder fontFinder;

    /**
     * Create a new instance of this class
     * 
     * @param context the PdfContext
     * @param baseFontType the base font type
     * @param baseName the base name
     * @param fontName the font name
     * @param subFont the Subfont
     * @param fontFinder the FontFinder for replacement fonts
     */
    public Type0Font( PdfContext context, int baseFontType, String baseName, String fontName, SubFontTT subFont, ReplacingFontFinder fontFinder )
    {
        super( context, -1L, baseFontType, fontName );
        this.fontName = fontName;
        this.subFont = subFont;
        this.baseName = baseName;
        this.fontFinder = fontFinder;
        // initFonts reads subFont, baseName and fontName, so it must run after those fields are
        // assigned.
        initFonts( context );
    }

    private Type0Font( @Nonnull PdfContext context, long id, int baseFontType, @Nonnull String baseName, @Nonnull String fontName, @Nonnull SubFontTT subFont,
                       @Nonnull ReplacingFontFinder fontFinder, @Nonnull CidFont descendantFont, @Nonnull ToUnicodeCMap toUnicode,
                       @Nonnull FontFileStream descriptor )
    {
        super( context, id, baseFontType, fontName );
        this.fontName = fontName;
        this.subFont = subFont;
        this.baseName = baseName;
        this.descendantFont = descendantFont;
        this.descriptor = descriptor;
        this.toUnicode = toUnicode;
        this.fontFinder = fontFinder;
        initDictionary( context, descriptor, descendantFont, toUnicode );
    }

    private void initDictionary( PdfContext context, @Nullable FontFileStream descriptor, @Nullable CidFont descendantFont, @Nullable ToUnicodeCMap toUnicode )
    {
        // The name joins baseName and the font name with '+', for example ABCDEF+MyFont. A Type1
        // collection that has a PostScript name uses that name in place of fontName.
        String usedName = baseName + "+" + fontName;
        if( subFont.getTTFont().getFontCollection().isType1() )
        {
            // Type1 fonts use their PostScript name if there is one
            String cffFontName = subFont.getTTFont().getPSName();
            if( cffFontName != null )
            {
                usedName = baseName + "+" + cffFontName;
            }
        }
        putResource( "BaseFont", new PdfNameObject( usedName ) ); //$NON-NLS-1$

        // Parts passed in are reused, and each part passed as null is created fresh. The fields
        // set by the constructor are replaced only in the null case.
        if( descriptor == null )
        {
            this.descriptor = new FontFileStream( getDocument(), subFont );
        }
        if( descendantFont == null )
        {
            this.descendantFont = new CidFont( context, getId(), getStyle(), usedName, subFont, this.descriptor );
        }
        // The array writer reads the descendantFont field when it is written, not when it is
        // registered, so it picks up the object chosen just above.
        putResource( "DescendantFonts", new PdfWritable() //$NON-NLS-1$
        {
            @Override
            public void writeTo( MemoryStream stream )
            {
                stream.write( '[' );
                Type0Font.this.descendantFont.writeTo( stream );
                stream.write( ' ' );
                stream.write( ']' );
            }
        } );
        if( toUnicode == null )
        {
            this.toUnicode = new ToUnicodeCMap( getDocument(), subFont );
        }
        putResource( "ToUnicode", this.toUnicode ); //$NON-NLS-1$
        // Identity-H uses each two-byte code in the text directly as a CID, which is why
        // writeGlyphs emits every glyph ID high byte first.
        putResource( "Encoding", new PdfNameObject( "Identity-H" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void initFonts( PdfContext context )
    {
        String usedName = baseName + "+" + fontName;
        if( subFont.getTTFont().getFontCollection().isType1() )
        {
            // Type1 fonts use their PostScript name if there is one
            String cffFontName = subFont.getTTFont().getPSName();
            if( cffFontName != null )
            {
                usedName = baseName + "+" + cffFontName;
            }
        }
        putResource( "BaseFont", new PdfNameObject( usedName ) ); //$NON-NLS-1$

        descriptor = new FontFileStream( getDocument(), subFont );

        // Unlike initDictionary, this also stores the final name in the subset, so the subset and
        // the BaseFont entry carry the same name.
        subFont.setCidFontName( usedName );
        descendantFont = new CidFont( context, getId(), getStyle(), usedName, subFont, descriptor );

        putResource( "DescendantFonts", new PdfWritable() //$NON-NLS-1$
        {
            @Override
            public void writeTo( MemoryStream stream )
            {
                stream.write( '[' );
                Type0Font.this.descendantFont.writeTo( stream );
                stream.write( ' ' );
                stream.write( ']' );
            }
        } );

        toUnicode = new ToUnicodeCMap( getDocument(), subFont );
        putResource( "ToUnicode", toUnicode ); //$NON-NLS-1$

        putResource( "Encoding", new PdfNameObject( "Identity-H" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean isCompatible( String s )
    {
        return true;
    }

    /**
     * The descendant font is written by the writer of the DescendantFonts array, so it is collected here.
     */
    @Override
    public void collectReferences( Set<ObjectType> objects )
    {
        super.collectReferences( objects );
        collectObjects( objects, descendantFont );
    }

    @Override
    public int getType()
    {
        return 4;
    }

    @Override
    protected void writeProgram( MemoryStream stream )
    {
        stream.write( TYPE0_NAME );
    }

    @Override
    public FontLayout layoutText( String text, int size )
    {
        return FontCacheLocator.get().getFontCache().getTTFontLayout( text, getStyle(), size, fontFinder );
    }

    @Override
    public void writeGlyphs( String text, MemoryStream stream )
    {
        // A script index of -1 skips conversion; any other index rewrites the text through
        // ThaiConverter before the glyph lookup.
        byte scriptIndex = ThaiConverter.getScriptIndex( subFont );
        if( scriptIndex != -1 )
        {
            text = ThaiConverter.convert( text, scriptIndex );
        }

        stream.write( '<' );
        //write the available glyphs
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            char gid = 0;
            // A high surrogate that is not the last char is combined with the next char into one
            // code point, and both chars are consumed. A high surrogate at the very end falls
            // through to the single-char branch.
            if( i < text.length() - 1 && Character.isHighSurrogate( ch ) )
            {
                i++;
                int codePoint = Character.toCodePoint( ch, text.charAt( i ) );
                gid = subFont.getCharCID( codePoint );
            }
            else
            {
                // Tabs are drawn as spaces, and CR and LF produce no glyph at all.
                if( ch == '\t' )
                {
                    ch = ' ';
                }
                if( ch == '\n' || ch == '\r' )
                {
                    continue;
                }

                subFont.getCharFullWidthTT( ch, 0, 0 );
                gid = subFont.getCharCID( ch );
            }

            // Each glyph ID becomes four hex digits, high byte first; for example, gid 300
            // (0x012C) is written as 01 then 2C.
            byte h = (byte)(gid >> 8);
            byte l = (byte)(gid & 0xff);

            stream.writeByteAsHexString( h );
            stream.writeByteAsHexString( l );
        }
        stream.write( '>' );
    }

    @Override
    public boolean isSymbolic()
    {
        return true;
    }

    @Override
    public BaseFont deriveVariant( String baseName, int fontFlags )
    {
        // The variant shares the id, subset, descendant font, ToUnicode map and font file stream
        // with this font. Only the base name and flags differ, so initDictionary rebuilds the
        // BaseFont entry and keeps the shared parts.
        Type0Font newFont = new Type0Font( getDocument(), getId(), fontFlags, baseName, fontName, subFont, fontFinder, descendantFont, toUnicode, descriptor );
        newFont.setFlags( fontFlags );
        return newFont;
    }

    public SubFontTT getSubFont()
    {
        return subFont;
    }
}
