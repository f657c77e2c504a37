package com.inet.report.renderer.email;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * HTML utility methods for the email renderer.
 *
 */
public class HtmlUtils
{
    /**
     * Converts twips to pixels. 1 inch = 1440 twips, 96 DPI is assumed standard
     * for HTML: 96 px/inch = 1/15 px/twip.
     *
     * @param twips Measure in twips (1/1440 of an inch).
     * @return Pixels (rounded).
     */
    public static int twipsToPixels( int twips )
    {
        // Example: 1440 twips (one inch) gives 96 px, and 22 twips gives 1.47, which rounds to 1.
        return (int)Math.round( twips / 15d );
    }

    /**
     * Converts a row height in twips to the pixel height of an HTML row. A row that holds anything
     * is at least one pixel high, so thin lines are not lost.
     *
     * @param twips Height in twips (1/1440 of an inch).
     * @return Pixels (rounded), at least 1 for a height above 0.
     */
    public static int toHtmlHeight( int twips )
    {
        int pixels = twipsToPixels( twips );
        return twips > 0 ? Math.max( 1, pixels ) : 0;
    }

    /**
     * Writes a color to the stream as an HTML hex color ({@code #RRGGBB}).
     *
     * @param stream Target stream.
     * @param color  Color to write.
     */
    public static void writeColor( MemoryStream stream, int color )
    {
        // The color's own alpha is used, so a fully opaque color is written without blending.
        writeColorBlended( stream, ColorUtils.getAlpha( color ), color );
    }
    
    /**
     * Writes a color to the stream with blending with white (to simulate transparency).
     *
     * @param stream    Target stream.
     * @param color     Base color.
     * @param alpha     Factor applied to the alpha of the color.
     */
    public static void writeColorWithAlpha( MemoryStream stream, int color, float alpha )
    {
        // The product is truncated, so alpha 255 with factor 0.5 gives 127. A factor above 1 can
        // push alpha past 255, and then no blending happens.
        writeColorBlended( stream, (int)(ColorUtils.getAlpha( color ) * alpha), color );
    }

    /**
     * Writes a color to the stream and blends it with white (to simulate transparency) according to the specified alpha.
     *
     * @param stream    Target stream.
     * @param alpha     Alpha to blend with.
     * @param color     Base color.
     */
    private static void writeColorBlended( MemoryStream stream, int alpha, int color)
    {
        int red = ColorUtils.getRed( color );
        int green = ColorUtils.getGreen( color );
        int blue = ColorUtils.getBlue( color );
        
        if ( alpha < 255 )
        {
            // Each channel is mixed with white in the proportion of the missing alpha.
            // Example: alpha 128 gives blend 127, so red 200 becomes 227 and red 0 becomes 127.
            int blend = 255 - alpha;
            red = (red * alpha + 255 * blend) / 255;
            green = (green * alpha + 255 * blend) / 255;
            blue = (blue * alpha + 255 * blend) / 255;
        }
        stream.writeByte( '#' );
        stream.writeByteAsHexString( red );
        stream.writeByteAsHexString( green );
        stream.writeByteAsHexString( blue );
    }
}
