/*
 * Writes DrawingML fill, outline and shadow fragments for drawing shapes, plus helpers that format
 * RGB colors as upper-case hex digits. Each writer appends to the XmlWriter passed in, so it must
 * be called while the element that should hold the fragment is open. A color of -1 means "no
 * color", and alpha is a 0..255 value that is turned into a DrawingML percentage.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

class ShapeStyles
{
    static void writeFill( int colorRGB, int alpha, XmlWriter writer ) throws ReportException {
        // A color of -1 or an alpha of 0 writes an explicit noFill element instead of a solid
        // fill.
        if( colorRGB == -1 || alpha == 0 ) {
            writer.emptyElement( "a:noFill" );
        } else {
            writeSolidFill( colorRGB, alpha, writer );
        }
    }

    /**
     * Writes nothing when there is no adornment, no border color, a zero line width or line style
     * 0. Otherwise the style picks the dash preset: 3 gives "dash", 4 gives "sysDot" and any other
     * value gives "solid".
     */
    static void writeLine( int borderStyle, int borderColor, Adornment adornment, XmlWriter writer ) throws ReportException {
        if( adornment == null ) {
            return;
        }
        int borderWidth = adornment.getLineWidth();
        if( borderColor == -1 || borderWidth == 0 || borderStyle == 0 ) {
            return;
        }

        String dash = "solid";

        switch( borderStyle ) {
            case 3: // dashed
                dash = "dash";
                break;
            case 4: // dotted
                dash = "sysDot";
                break;
            default:
                break;
        }

        // Alpha is read from the full ARGB value before the top byte is masked off, so the solid
        // fill gets the RGB part and the alpha separately.
        int alpha = ColorUtils.getAlpha( borderColor );
        borderColor = borderColor & 0x00ffffff;
        // double line
        if( borderStyle == 2 )
            borderWidth = borderWidth * 3;
        // Style 2 triples the width and adds cmpd="dbl". Pixels become EMU at 635 per pixel, so a
        // double line of width 2 becomes 6 and is written as 3810.
        String borderWidthStr = String.valueOf( (long)( borderWidth * 635 ) );

        /*
         * border
         */
        writer.startElement( "a:ln" );
        writer.attribute( "w", borderWidthStr );

        writer.attribute( "cap", "flat" );

        if( borderStyle == 2 ) {
            writer.attribute( "cmpd", "dbl" );
        }

        writeSolidFill( borderColor, alpha, writer );

        // The attribute calls after each emptyElement set that element's attributes.
        writer.emptyElement( "a:prstDash" );
        writer.attribute( "val", dash );
        writer.emptyElement( "a:miter" );
        writer.attribute( "lim", "800000" );

        writer.endElement(); // ln
    }

    static void writeSolidFill( int colorRGB, int alpha, XmlWriter writer ) throws ReportException {
        // full alpha is the default
        writer.startElement( "a:solidFill" );
        writer.startElement( "a:srgbClr" );
        // fill color hex value
        writer.attribute( "val", colorToHex( colorRGB ) );

        if( alpha != 255 ) {
            writer.emptyElement( "a:alpha" );
            // The 0..255 alpha is cut to a whole percent before it is scaled by 1000, so 128 gives
            // 50.19%, truncated to 50 and written as 50000.
            writer.attribute( "val", String.valueOf( (int)( ( alpha / 255.0 ) * 100 ) * 1000 ) );
        }
        writer.endElement(); // srgbClr
        writer.endElement(); // solidFill

    }

    /**
     * Runs only for a visible border color. The shadow reuses that color at a fixed alpha of
     * 75000, with fixed direction, distance and blur values.
     */
    static void writeOuterShadow( int borderColor, XmlWriter writer ) throws ReportException {
        if( borderColor == -1 ) {
            return;
        }
        writer.startElement( "a:effectLst" );
        writer.startElement( "a:outerShdw" );
        // shadow related values
        writer.attribute( "dir", "2700000" );
        writer.attribute( "rotWithShape", "0" );
        writer.attribute( "algn", "tl" );
        writer.attribute( "dist", "38100" );
        writer.attribute( "blurRad", "50800" );
        // shadow color uses border color
        writer.startElement( "a:srgbClr" );
        writer.attribute( "val", colorToHex( borderColor ) );
        writer.emptyElement( "a:alpha" );
        writer.attribute( "val", "75000" );
        writer.endElement(); // srgbClr
        writer.endElement(); // outerShdw
        writer.endElement(); // effectLst
    }

    /**
     * Any alpha byte is ignored, and red, green and blue each become two hex digits, so red 255,
     * green 128, blue 0 gives "FF8000".
     */
    static String colorToHex( int color ) {
        int blue = ColorUtils.getBlue( color );
        int green = ColorUtils.getGreen( color );
        int red = ColorUtils.getRed( color );
        // buffer müsste reichen, sonst wird automatisch verdoppelt
        StringBuilder buffer = new StringBuilder( 6 );
        appendHexByte( red, buffer );
        appendHexByte( green, buffer );
        appendHexByte( blue, buffer );
        return buffer.toString();
    }

    static String byteToHex( int color ) {
        // buffer needs to be at least 2
        StringBuilder buffer = new StringBuilder( 2 );
        appendHexByte( color, buffer );
        return buffer.toString();
    }

    /**
     * Values above 255 are written as "00". Otherwise the high and low nibble each become one
     * digit, so 200 gives "C8".
     */
    private static void appendHexByte( int color, StringBuilder buffer ) {
        if( color > 255 ) {
            buffer.append( "00" );
            return;
        }
        int upper = ( color >> 4 ) & 0x0F;
        int lower = color & 0x0F;
        appendHexDigit( upper, buffer );
        appendHexDigit( lower, buffer );
    }

    /**
     * Digits 10 to 15 map to the upper-case letters 'A' to 'F'.
     */
    private static void appendHexDigit( int digit, StringBuilder buffer ) {
        if( digit < 10 ) {
            buffer.append( (char)( '0' + digit ) );
        } else {
            buffer.append( (char)( 'A' + ( digit - 10 ) ) );
        }
    }
}
