package com.inet.report.renderer.pdf.font;

import com.inet.font.layout.FontLayout;

import javax.annotation.Nonnull;

/**
 * The metrics of an {@link AsianFont}: ideographs and other wide characters are one em wide, Latin and half width
 * characters half an em, as the default widths of the descendant font give them.
 */
public class AsianFontLayout extends FontLayout
{
    private final AsianFont font;

    /**
     * Creates the layout.
     *
     * @param font the Asian font
     * @param name the name of the report font that the Asian font writes
     * @param style the style of {@link java.awt.Font}
     * @param sizeTwips the size in twips
     */
    public AsianFontLayout( @Nonnull AsianFont font, @Nonnull String name, int style, int sizeTwips )
    {
        super( name, style, sizeTwips );
        this.font = font;
    }

    /**
     * @return the Asian font
     */
    public AsianFont getAsianFont()
    {
        return font;
    }

    @Override
    public int charWidth( int c )
    {
        // At 240 twips a half width character is 120 twips wide and any other character 240.
        return isHalfWidth( c ) ? getSizeTwips() / 2 : getSizeTwips();
    }

    /**
     * Checks whether a character is written with half an em, like the CIDs 1 to 95 and the half width forms.
     *
     * @param c the character
     * @return true for half width
     */
    static boolean isHalfWidth( int c )
    {
        // Below 0x7F covers ASCII, including control characters but not DEL. U+FF61 to U+FFDC are
        // the half width Katakana and Hangul forms.
        return c < 0x7F || ( c >= 0xFF61 && c <= 0xFFDC );
    }

    @Override
    public int getAscent()
    {
        // Ascent and descent add up to about one em. At 240 twips they are 211 and 28, so
        // truncation can lose one twip.
        return getSizeTwips() * 880 / 1000;
    }

    @Override
    public int getDescent()
    {
        return getSizeTwips() * 120 / 1000;
    }

    @Override
    public int getLeading()
    {
        // There is no extra leading, so the line height is ascent plus descent.
        return 0;
    }
}
