package com.inet.report.renderer;

import com.inet.report.AbstractFontElement;

import java.awt.Font;

/**
 * Reads the font settings of an element for the text layout.
 */
public final class FontUtils {

    private FontUtils() {
    }

    /**
     * @param element the element
     * @return the font name
     */
    public static String getFontName( AbstractFontElement element ) {
        return element.getFontName();
    }

    /**
     * @param element the element
     * @return the font style, a combination of bold (1), italic (2), underline (4) and strikeout (8)
     */
    public static int getFontStyle( AbstractFontElement element ) {
        return element.getFontStyle();
    }

    /**
     * @param element the element
     * @return the font size in twips
     */
    public static int getFontSize( AbstractFontElement element ) {
        return element.getFontSizeTwips();
    }

    /**
     * @param element the element
     * @return the font color
     */
    public static int getFontColor( AbstractFontElement element ) {
        return element.getFontColor();
    }

    /**
     * @param element the element
     * @return the font color
     */
    public static int getForeColor( AbstractFontElement element ) {
        // Same value as getFontColor.
        return element.getFontColor();
    }

    /**
     * Creates the AWT font of the element, bold and italic only.
     * @param element the element
     * @return the font with the size in points
     */
    public static Font getFont( AbstractFontElement element ) {
        // Underline and strikeout bits are masked off, as an AWT font style holds only BOLD and
        // ITALIC; e.g. style 5 (bold and underline) becomes Font.BOLD. The size here is in points,
        // unlike getFontSize, which returns twips.
        return new Font( element.getFontName(), element.getFontStyle() & (Font.BOLD | Font.ITALIC), element.getFontSize() );
    }
}
