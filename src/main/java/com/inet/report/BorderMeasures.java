package com.inet.report;

/**
 * Border measures.
 */
public class BorderMeasures {

    /** the width of a single border line in twips */
    private static final int SINGLE_LINE = 20;

    /** the width of a drop shadow in twips */
    private static final int SHADOW = 75;

    /**
     * Returns the thickness of a border.
     * @param style the line style, 0 for none, 2 for a double line
     * @param shadow true if the element has a drop shadow
     * @return the thickness in twips
     */
    public static int getBorderThickness( int style, boolean shadow ) {
        // A double line (style 2) is three single lines thick, 60 twips. Every other nonzero style
        // is 20 twips.
        int width = style == 0 ? 0 : style == 2 ? 3 * SINGLE_LINE : SINGLE_LINE;
        // A shadow adds 75 twips. For example, a double line with a shadow gives 60 + 75 = 135.
        return shadow ? width + SHADOW : width;
    }
}
