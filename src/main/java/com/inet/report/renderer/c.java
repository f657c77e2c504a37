package com.inet.report.renderer;

import com.inet.report.AbstractFontElement;
import com.inet.report.TextPart;

import java.util.Objects;

/**
 * Font helpers of text parts and font elements.
 */
public final class c {

    private c() {
    }

    /**
     * Checks whether two neighbouring text parts have the same format, so that their texts can be joined.
     * @param part the first part
     * @param next the following part
     * @return true if font, size, style and color are equal
     */
    public static boolean a( TextPart part, TextPart next ) {
        return Objects.equals( part.getFontName(), next.getFontName() ) && part.getFontSizeTwips() == next.getFontSizeTwips()
                        && part.getFontStyle() == next.getFontStyle() && part.getFontColor() == next.getFontColor()
                        && Objects.equals( part.getHyperlinkUrl(), next.getHyperlinkUrl() );
    }

    /**
     * @param element the element
     * @return the font name of the element
     */
    public static String a( AbstractFontElement element ) {
        return element.getFontName();
    }

    /**
     * @param element the element
     * @return the font size of the element in twips
     */
    public static int c( AbstractFontElement element ) {
        return element.getFontSizeTwips();
    }
}
