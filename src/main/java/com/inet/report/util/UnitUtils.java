package com.inet.report.util;

import com.inet.annotations.InternalApi;

/**
 * A helper for different Java2D compatible unit converts.
 */
@InternalApi
public class UnitUtils {

    /**
     * Convert point to twip
     *
     * @param points to convert
     * @return number of twip
     */
    public static int pointsToTwips( double points ) {
        // 20 twips per point. The cast truncates toward zero: 10.57 pt gives 211.
        return (int)(points * 20.0);
    }

    /**
     * Convert pixel to twip
     *
     * @param pixels to convert
     * @return number of twip
     */
    public static int pixelToTwips( double pixels ) {
        // 15 twips per pixel, i.e. 96 pixels per inch at 1440 twips per inch. Truncates toward
        // zero.
        return (int)(pixels * 15.0);
    }

    /**
     * Convert twip to postscript point
     *
     * @param twips to convert
     * @return number of point
     */
    public static double twipsToPoints( int twips ) {
        return twips / 20.0;
    }

    /**
     * Convert twip to pixel
     *
     * @param twips to convert
     * @return number of pixel
     */
    public static double twipsToPixels( int twips ) {
        return twips / 15.0;
    }

}
