package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The font of a text: name, size, color and the styles. The font name is registered as font face when it is set.
 */
class OdsFontSettings
{

    /**
     * This is only needed to register font names as font faces.
     */
    private final OdsRenderContext context;

    private String fontName;

    private float fontSize;

    private int fontColor;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strikethrough;

    /**
     * Creates settings without a font name and size, these are taken from the default style.
     *
     * @param context the render context
     */
    OdsFontSettings( OdsRenderContext context )
    {
        this.context = context;
    }

    /**
     * Sets the font name and registers it as font face.
     *
     * @param fontName the font name
     */
    void setFontName( String fontName )
    {
        // The stored name is the value returned by registerFont, not necessarily the given one. A
        // null name clears the name and registers nothing.
        this.fontName = fontName == null ? null : context.registerFont( fontName );
    }

    /**
     * Sets the font size.
     *
     * @param fontSize the size in points
     */
    void setFontSize( float fontSize )
    {
        this.fontSize = fontSize;
    }

    /**
     * Sets the font color.
     *
     * @param fontColor the color as RGB value
     */
    void setFontColor( int fontColor )
    {
        this.fontColor = fontColor;
    }

    void setBold( boolean bold )
    {
        this.bold = bold;
    }

    void setItalic( boolean italic )
    {
        this.italic = italic;
    }

    void setUnderline( boolean underline )
    {
        this.underline = underline;
    }

    void setStrikethrough( boolean strikethrough )
    {
        this.strikethrough = strikethrough;
    }

    /**
     * Writes the attributes of a style:text-properties element.
     *
     * @param writer the XML writer with an open style:text-properties start tag
     * @throws IOException if writing fails
     */
    void writeAttributes( @Nonnull FastXmlUtf8Writer writer ) throws IOException
    {
        if( fontName != null )
        {
            writer.writeAttribute( "style:font-name", fontName );
        }
        // A size of 0 or less, the initial value, writes no size, so the size of the default style
        // applies.
        if( fontSize > 0 )
        {
            writer.writeAttribute( "fo:font-size", ColorBlend.formatPoints( fontSize ) );
        }
        // Color, weight and style are always written, even at their initial values, so these never
        // come from a parent style.
        writer.writeAttribute( "fo:color", ColorBlend.formatColor( fontColor ) );
        writer.writeAttribute( "fo:font-weight", bold ? "bold" : "normal" );
        writer.writeAttribute( "fo:font-style", italic ? "italic" : "normal" );
        // The underline color "font-color" makes the line follow the text color.
        if( underline )
        {
            writer.writeAttribute( "style:text-underline-style", "solid" );
            writer.writeAttribute( "style:text-underline-width", "auto" );
            writer.writeAttribute( "style:text-underline-color", "font-color" );
        }
        if( strikethrough )
        {
            writer.writeAttribute( "style:text-line-through-style", "solid" );
        }
    }

    @Override
    public int hashCode()
    {
        // This hashes the same fields that equals compares; Float.valueOf hashes by the same bits
        // that equals compares with floatToIntBits.
        return Objects.hash( fontName, Float.valueOf( fontSize ), Integer.valueOf( fontColor ), Boolean.valueOf( bold ), Boolean.valueOf( italic ),
                             Boolean.valueOf( underline ), Boolean.valueOf( strikethrough ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof OdsFontSettings ) )
        {
            return false;
        }
        OdsFontSettings other = (OdsFontSettings)obj;
        // Comparing bits treats NaN as equal to NaN and 0.0 as different from -0.0, consistent
        // with hashCode.
        return Objects.equals( fontName, other.fontName ) && Float.floatToIntBits( fontSize ) == Float.floatToIntBits( other.fontSize )
            && fontColor == other.fontColor && bold == other.bold && italic == other.italic && underline == other.underline
            && strikethrough == other.strikethrough;
    }
}
