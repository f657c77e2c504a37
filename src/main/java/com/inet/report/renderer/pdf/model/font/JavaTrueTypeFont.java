package com.inet.report.renderer.pdf.model.font;

import com.inet.font.CharMetricsProvider;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontEncoder;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.report.renderer.pdf.model.ObjectFactory;
import com.inet.report.renderer.pdf.model.PdfContext;

/**
 *  class for java fonts.
 */
public class JavaTrueTypeFont extends TrueTypeFont
{

    private final int size;

    /**
     * Creates a new TrueType font.
     *
     * @param ctx the ctx
     * @param objectId the id of the font
     * @param fontFlags {@link java.awt.Font}
     * @param fontName the font name
     * @param size font size in points
     * @param fs the fs
     */
    public JavaTrueTypeFont( PdfContext ctx, long objectId, int fontFlags, String fontName, int size, ObjectFactory fs )
    {
        // Type 7 identifies Java fonts; init runs after size is set because createEncoder reads
        // it.
        super( ctx, objectId, fontFlags, 7, fontName );
        this.size = size;
        init( fs );
    }

    @Override
    public FontLayout getLayout( String text, int size )
    {
        return FontCacheLocator.get().getFontCache().getFontLayout( text, this.getFontFlags(), size, true );
    }

    @Override
    protected FontDescriptor createFontDescriptor()
    {
        return new FontDescriptor( getDocument(), getNameBytes(), this );
    }

    @Override
    protected FontEncoder createEncoder()
    {
        // The layout is cast through Object to CharMetricsProvider, so it fails at runtime if the
        // layout does not implement it.
        return new FontEncoder( (CharMetricsProvider)(Object)getLayout( getFontName(), size ) );
    }

    /**
     * @return the size
     */
    public int getSize()
    {
        return size;
    }

    @Override
    protected byte[] buildWidths()
    {
        // return the stream for widths
        return ( (JavaFontLayout)getLayout( getFontName(), size ) ).getWidthsStream().toByteArray();
    }

}
