package com.inet.report.renderer.rtf;

/**
 * Color conversions shared by the writers of the office formats. Report colors keep red in the low
 * byte and an inverted alpha in the top byte (0 = opaque); -1 stands for "no color", which a font
 * shows as black.
 */
public class RtfColors {

    /**
     * No instances.
     */
    private RtfColors() {
    }

    /**
     * The color of a text with its transparency; "no color" gives opaque black.
     *
     * @param color the report color
     * @return the color in the report's layout, with the inverted alpha kept
     */
    public static int toArgb( int color ) {
        // -1 becomes 0, which is opaque black because a top byte of 0 means opaque. Any other
        // value keeps its alpha byte.
        return color == -1 ? 0 : color;
    }

    /**
     * The opaque color of a text; "no color" gives black.
     *
     * @param color the report color
     * @return the color in the report's layout without transparency
     */
    public static int toRgbInt( int color ) {
        // The mask drops the alpha byte, e.g. 0x800000FF gives 0x0000FF, red.
        return color == -1 ? 0 : color & 0xFFFFFF;
    }
}
