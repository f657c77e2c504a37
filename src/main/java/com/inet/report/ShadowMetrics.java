package com.inet.report;

/**
 * The space that the border and the drop shadow of an element take below the element.
 */
class ShadowMetrics {

    /** the width of a drop shadow in twips */
    private static final int SHADOW = 75;

    /**
     * Returns the height that the border and the drop shadow add below an element.
     * @param borderStyle the style of the bottom border, 0 for none
     * @param shadow true if the element has a drop shadow
     * @return the height in twips
     */
    static int getExtraHeight( int borderStyle, boolean shadow ) {
        // Style 0 adds nothing, style 2 adds 60 twips, and every other nonzero style adds 20.
        int border = borderStyle == 0 ? 0 : borderStyle == 2 ? 60 : 20;
        // For style 2 with a shadow the result is 60 + 75 = 135 twips.
        return shadow ? border + SHADOW : border;
    }
}
