package com.inet.report.renderer;

import com.inet.report.AbstractFontElement;
import com.inet.report.Subreport;

/**
 * Reads the font name, style and size of an element for the font layout lookup.
 */
public final class FontAttributes {

    private FontAttributes() {
    }

    /**
     * @param element the element
     * @return the font name
     */
    public static String getFontName( AbstractFontElement element ) {
        return element.getFontName();
    }

    /**
     * @param subreport the subreport whose placeholder text is drawn
     * @return the font name
     */
    public static String getFontName( Subreport subreport ) {
        return subreport.getFontName();
    }

    /**
     * @param element the element
     * @return the font style
     */
    public static int getStyle( AbstractFontElement element ) {
        return element.getFontStyle();
    }

    /**
     * @param element the element
     * @return the font size in twips
     */
    public static int getSize( AbstractFontElement element ) {
        // Twips, like getSize(Subreport), so both overloads give comparable values;
        // ElementFontUtils.getFontSize gives points.
        return element.getFontSizeTwips();
    }

    /**
     * @param subreport the subreport whose placeholder text is drawn
     * @return the font size in twips
     */
    public static int getSize( Subreport subreport ) {
        return subreport.getFontSizeTwips();
    }
}
