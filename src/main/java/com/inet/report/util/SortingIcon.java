package com.inet.report.util;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * The icon of an interactive sorting: a triangle that points down for a descending and up for an ascending
 * sorting.
 */
public class SortingIcon {

    /**
     * Creates the icon.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @param color the color of the triangle
     * @param down true if the tip points down
     * @param alphaNumeric true if the sorting is alphanumeric, then a marker text is cut out of the triangle
     * @return the image
     * @see ImageUtils#createTriangleImage(int, int, Color, boolean, boolean)
     */
    public static BufferedImage create( int width, int height, Color color, boolean down, boolean alphaNumeric ) {
        // The sorting icon has no drawing of its own. Size, color, direction and the alphanumeric
        // marker all come from ImageUtils.createTriangleImage.
        return ImageUtils.createTriangleImage( width, height, color, down, alphaNumeric );
    }
}
