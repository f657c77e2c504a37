package com.inet.report.renderer.docx.models;

import java.util.Objects;

/**
 * The line spacing of a paragraph: either a fixed height or a multiple of the single line height.
 */
public class ParagraphProperties2
{
    private final boolean exact;

    /** twips for an exact spacing, 240th of a line for a multiple */
    private final int line;

    /**
     * new instance
     * 
     * @param exact true for a fixed height
     * @param line the value of w:line
     */
    private ParagraphProperties2( boolean exact, int line )
    {
        this.exact = exact;
        this.line = line;
    }

    /**
     * @param twips fixed line height in twips
     * @return the spacing
     */
    public static ParagraphProperties2 ofTwips( int twips )
    {
        return new ParagraphProperties2( true, twips );
    }

    /**
     * @param multiple factor of the single line height
     * @return the spacing
     */
    public static ParagraphProperties2 ofMultiple( double multiple )
    {
        // 240 is one single line under the auto rule: 1.5 gives 360, and 1.15 gives 276 after
        // rounding.
        return new ParagraphProperties2( false, (int)Math.round( multiple * 240 ) );
    }

    /**
     * @return the spacing element of the paragraph properties
     */
    public String toXml()
    {
        // Space before and after is always written as 0, so paragraphs differ only in line height.
        return "<w:spacing w:before=\"0\" w:after=\"0\" w:line=\"" + line + "\" w:lineRule=\"" + (exact ? "exact" : "auto") + "\"/>";
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ParagraphProperties2) )
        {
            return false;
        }
        ParagraphProperties2 other = (ParagraphProperties2)obj;
        // Equality and hash cover both fields, so an exact spacing and a multiple with the same
        // number stay distinct.
        return exact == other.exact && line == other.line;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Boolean.valueOf( exact ), Integer.valueOf( line ) );
    }
}
