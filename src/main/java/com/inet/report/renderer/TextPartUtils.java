package com.inet.report.renderer;

import com.inet.report.TextPart;

import java.util.Objects;

/**
 * Format helpers of text parts.
 */
public final class TextPartUtils {

    private TextPartUtils() {
    }

    /**
     * Checks whether two neighbouring text parts have the same format, so that their texts can be joined.
     * @param part the first part
     * @param next the following part
     * @return true if font, size, style and color are equal
     */
    public static boolean hasSameFormat( TextPart part, TextPart next ) {
        // Two null font names or URLs count as equal. The hyperlink must match as well, so joining
        // never moves a link onto text that had none.
        return Objects.equals( part.getFontName(), next.getFontName() ) && part.getFontSizeTwips() == next.getFontSizeTwips()
                        && part.getFontStyle() == next.getFontStyle() && part.getFontColor() == next.getFontColor()
                        && Objects.equals( part.getHyperlinkUrl(), next.getHyperlinkUrl() );
    }
}
