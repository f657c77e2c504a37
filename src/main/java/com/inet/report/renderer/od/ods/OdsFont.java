package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A text style (family "text") for the spans of a cell text.
 */
class OdsFont extends NamedStyle
{

    private final OdsFontSettings settings;

    /**
     * Creates a text style from font settings.
     *
     * @param context the render context
     * @param settings the font settings
     */
    OdsFont( OdsRenderContext context, OdsFontSettings settings )
    {
        super( context, "text" );
        // A null argument is replaced by empty settings, so writeContent, hashCode and equals
        // never see a null settings object.
        this.settings = settings != null ? settings : new OdsFontSettings( context );
    }

    /**
     * Creates a text style.
     *
     * @param context the render context
     * @param family the font name
     * @param size the font size in points
     * @param iFontStyle the font style bits, 1 for bold and 2 for italic
     * @param bold true for a bold font
     * @param italic true for an italic font
     * @param underline true for an underlined text
     * @param strikeThrough true for a struck through text
     */
    OdsFont( OdsRenderContext context, String family, float size, int iFontStyle, boolean bold, boolean italic, boolean underline,
             boolean strikeThrough )
    {
        this( context, new OdsFontSettings( context ) );
        settings.setFontName( family );
        settings.setFontSize( size );
        // Bold comes from either the flag or bit 1 of iFontStyle. For example, iFontStyle 3 gives
        // a bold italic font even with both flags false.
        settings.setBold( bold || ( iFontStyle & 1 ) != 0 );
        settings.setItalic( italic || ( iFontStyle & 2 ) != 0 );
        settings.setUnderline( underline );
        settings.setStrikethrough( strikeThrough );
    }

    /**
     * Creates the default text style: Arial 10 pt, black.
     *
     * @param context the render context
     */
    OdsFont( OdsRenderContext context )
    {
        // The weight, style, underline and strike through flags all start off.
        this( context, "Arial", 10, 0, false, false, false, false );
    }

    @Override
    void applyIndex( int index )
    {
        // The name follows from the index, for example index 4 gives "T4".
        setName( "T" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        super.writeContent( writer );
        writer.writeStartElement( "style:text-properties" );
        settings.writeAttributes( writer );
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // This combines the same two parts that equals compares, so equal fonts hash alike.
        return super.hashCode() * 31 + settings.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        // The cast is only reached when super.equals returned true.
        return super.equals( obj ) && settings.equals( ( (OdsFont)obj ).settings );
    }
}
