package com.inet.report.renderer;

import com.inet.report.AbstractFontElement;

/**
 * Reads the font settings of an element for the HTML text layout.
 */
public final class ElementFontUtils {

    private ElementFontUtils() {
    }

    /**
     * @param element the element
     * @return the font size in points
     */
    public static int getFontSize( AbstractFontElement element ) {
        // Returns points; FontUtils.getFontSize and FontAttributes.getSize return twips, so the
        // two sizes must not be mixed.
        return element.getFontSize();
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
     * @return the font color
     */
    public static int getFontColor( AbstractFontElement element ) {
        return element.getFontColor();
    }
}
