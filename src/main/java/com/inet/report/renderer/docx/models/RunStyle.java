package com.inet.report.renderer.docx.models;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.DocxUtils;

import java.util.Objects;

/**
 * The character formatting of a text run. Equal run styles share one character style of the document.
 */
public class RunStyle
{
    private final String fontName;

    private final int fontSize;

    private final int color;

    private final boolean bold, italic, underline, strike;

    /**
     * new instance
     * 
     * @param fontContext the font of the text
     */
    public RunStyle( FontContext fontContext )
    {
        // The values are read once here; later changes to the font context do not reach this
        // style.
        FontLayout font = fontContext.getFontLayout();
        this.fontName = font.getName();
        this.fontSize = font.getSizePoints();
        this.color = fontContext.getColor();
        this.bold = fontContext.isBold();
        this.italic = fontContext.isItalic();
        this.underline = fontContext.isUnderline();
        this.strike = fontContext.isStrikethrough();
    }

    /**
     * copy with changes
     * 
     * @param src the source
     * @param fontSize the font size in points
     * @param color the color
     * @param underline underline flag
     */
    private RunStyle( RunStyle src, int fontSize, int color, boolean underline )
    {
        this.fontName = src.fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.bold = src.bold;
        this.italic = src.italic;
        this.underline = underline;
        this.strike = src.strike;
    }

    /**
     * @param size the new font size in points
     * @return a copy with the size
     */
    public RunStyle withSize( int size )
    {
        return new RunStyle( this, size, color, underline );
    }

    /**
     * @param linkColor the color of the link, -1 for the default link color
     * @return a copy formatted as hyperlink: underlined in the link color
     */
    public RunStyle forHyperlink( int linkColor )
    {
        // A link color of -1 becomes blue 0x0000FF. The copy is always underlined, whatever the
        // source had.
        return new RunStyle( this, fontSize, linkColor == -1 ? 0x0000FF : linkColor, true );
    }

    /**
     * @return the font size in points
     */
    public int getFontSize()
    {
        return fontSize;
    }

    /**
     * @return the font name
     */
    public String getFontName()
    {
        return fontName;
    }

    /**
     * @return the run properties of the style
     */
    public String toXml()
    {
        // The font name is XML encoded because it goes into attribute values. The same name is set
        // for ASCII, high ANSI and complex script text.
        String name = StringFunctions.encodeXML( fontName );
        StringBuilder xml = new StringBuilder( "<w:rPr>" );
        xml.append( "<w:rFonts w:ascii=\"" ).append( name ).append( "\" w:hAnsi=\"" ).append( name ).append( "\" w:cs=\"" ).append( name ).append( "\"/>" );
        // The children follow the order of the w:rPr schema sequence: rFonts, b, i, strike, color,
        // sz, u. Reordering them makes the part invalid.
        if( bold )
        {
            xml.append( "<w:b/>" );
        }
        if( italic )
        {
            xml.append( "<w:i/>" );
        }
        if( strike )
        {
            xml.append( "<w:strike/>" );
        }
        xml.append( "<w:color w:val=\"" ).append( DocxUtils.toHexColor( color ) ).append( "\"/>" );
        // w:sz counts half points, so 12 pt is written as 24.
        xml.append( "<w:sz w:val=\"" ).append( 2 * fontSize ).append( "\"/>" );
        if( underline )
        {
            xml.append( "<w:u w:val=\"single\"/>" );
        }
        xml.append( "</w:rPr>" );
        return xml.toString();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof RunStyle) )
        {
            return false;
        }
        RunStyle other = (RunStyle)obj;
        return fontName.equals( other.fontName ) && fontSize == other.fontSize && color == other.color && bold == other.bold
                        && italic == other.italic && underline == other.underline && strike == other.strike;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only fields that equals also compares, so equal styles always get equal
        // hashes.
        return Objects.hash( fontName, Integer.valueOf( fontSize ), Integer.valueOf( color ) );
    }
}
