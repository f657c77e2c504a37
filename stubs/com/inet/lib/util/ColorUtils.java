// Small working replacement for the utility library's ColorUtils: conversions of the report's color ints.
package com.inet.lib.util;

import java.awt.Color;

/**
 * Conversions of the report's color values. A report color is an int 0xTTBBGGRR: red in the low
 * byte, then green and blue, and in the top byte the transparency (the inverted alpha), so 0x00
 * means opaque and -1 means no color.
 */
public class ColorUtils {

    /**
     * Returns the red part.
     * @param color a report color
     * @return 0 to 255
     */
    public static int getRed( int color ) {
        return color & 0xFF;
    }

    /**
     * Returns the green part.
     * @param color a report color
     * @return 0 to 255
     */
    public static int getGreen( int color ) {
        return ( color >> 8 ) & 0xFF;
    }

    /**
     * Returns the blue part.
     * @param color a report color
     * @return 0 to 255
     */
    public static int getBlue( int color ) {
        return ( color >> 16 ) & 0xFF;
    }

    /**
     * Returns the alpha of a report color.
     * @param color a report color
     * @return 255 for opaque, 0 for fully transparent
     */
    public static int getAlpha( int color ) {
        return 255 - ( ( color >>> 24 ) & 0xFF );
    }

    private static int compose( int red, int green, int blue, int alpha ) {
        return ( red & 0xFF ) | ( ( green & 0xFF ) << 8 ) | ( ( blue & 0xFF ) << 16 ) | ( ( 255 - alpha ) << 24 );
    }

    /**
     * Converts a report color to a Java color.
     * @param color a report color
     * @return the Java color with the same alpha
     */
    public static Color toJavaColor( int color ) {
        return new Color( getRed( color ), getGreen( color ), getBlue( color ), getAlpha( color ) );
    }

    /**
     * Converts a Java color to a report color.
     * @param color the Java color, null for no color
     * @return the report color, -1 for null
     */
    public static int toCcColor( Color color ) {
        if( color == null ) {
            return -1;
        }
        return compose( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
    }

    /**
     * Blends a color over a background and returns the opaque result.
     * @param backColor the background, -1 for white
     * @param color the color to blend
     * @return an opaque report color
     */
    public static int getOpaqueColor( int backColor, int color ) {
        if( backColor == -1 || getAlpha( backColor ) == 0 ) {
            backColor = 0xFFFFFF;
        }
        double a = getAlpha( color ) / 255.0;
        int r = (int)Math.round( getRed( color ) * a + getRed( backColor ) * ( 1 - a ) );
        int g = (int)Math.round( getGreen( color ) * a + getGreen( backColor ) * ( 1 - a ) );
        int b = (int)Math.round( getBlue( color ) * a + getBlue( backColor ) * ( 1 - a ) );
        return compose( r, g, b, 255 );
    }

    /**
     * Returns the color of a shadow drawn for a border color: the border color made opaque over white.
     * @param borderColor the border color
     * @return the opaque shadow color
     */
    public static int getShadowColor( int borderColor ) {
        return getOpaqueColor( -1, borderColor );
    }

    /**
     * Makes a color at least the given amount transparent.
     * @param color a report color
     * @param minTransparence the minimal transparency, 0 to 1
     * @return the color with an alpha no higher than (1 - minTransparence)
     */
    public static int setMinTransparenceLevel( int color, float minTransparence ) {
        int maxAlpha = Math.round( 255 * ( 1 - minTransparence ) );
        if( getAlpha( color ) <= maxAlpha ) {
            return color;
        }
        return compose( getRed( color ), getGreen( color ), getBlue( color ), maxAlpha );
    }

    /**
     * Converts an HTML color such as "#RRGGBB", "#RGB", "RRGGBB" or "rgb(r,g,b)" to a report color.
     * @param html the HTML color
     * @return the report color
     * @throws IllegalArgumentException if the text is not a color
     */
    public static int convertHtmlColorToAbgr( String html ) {
        String s = html.trim();
        if( s.startsWith( "rgb" ) ) {
            String[] parts = s.substring( s.indexOf( '(' ) + 1, s.lastIndexOf( ')' ) ).split( "," );
            int alpha = parts.length > 3 ? Math.round( Float.parseFloat( parts[3].trim() ) * 255 ) : 255;
            return compose( Integer.parseInt( parts[0].trim() ), Integer.parseInt( parts[1].trim() ), Integer.parseInt( parts[2].trim() ), alpha );
        }
        if( s.startsWith( "#" ) ) {
            s = s.substring( 1 );
        }
        if( s.length() == 3 ) {
            s = "" + s.charAt( 0 ) + s.charAt( 0 ) + s.charAt( 1 ) + s.charAt( 1 ) + s.charAt( 2 ) + s.charAt( 2 );
        }
        if( s.length() != 6 ) {
            throw new IllegalArgumentException( "Not an HTML color: " + html );
        }
        int rgb = Integer.parseInt( s, 16 );
        return compose( rgb >> 16, rgb >> 8, rgb, 255 );
    }
}
