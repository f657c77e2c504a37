/*
 * Turns renderer-doc values (box and cell adornments, element sizes, paragraph and font settings)
 * into CSS declarations, appended as ASCII bytes to a MemoryStream. Every declaration is built as
 * "name:value;" by one of the small writers near the end, most of them followed by a newline from
 * HtmlDocumentWriter. Lengths arrive in twips and are mostly turned into pixels with
 * HtmlUtils.twipsToPixel. Colors are ints with an alpha part, and -1 means no color. writeClassID
 * emits a selector and an opening brace, after which the declaration writers append into the same
 * stream. The only shared state is a few constant lookup tables.
 */
package com.inet.report.renderer.html;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for writing html style-attributes based on our renderer-doc content.
 */
@InternalApi
public class HtmlStyleWriter
{

    /**
     * Unit suffix that writeTwipsValue appends when a value is written in points rather than
     * pixels.
     */
    private static final byte[] PT_BYTES = BaseUtils.getBytes( "pt" );

    /**
     * Indexed by an adornment's border style code. Code 0 is never looked up by writeBorderStyles,
     * and code 2 ("double") is also the code that triples border widths further down.
     */
    private static final String[] BORDER_STYLES;
    static
    {
        BORDER_STYLES = new String[5];
        BORDER_STYLES[0] = "none";
        BORDER_STYLES[1] = "solid";
        BORDER_STYLES[2] = "double";
        BORDER_STYLES[3] = "dashed";
        BORDER_STYLES[4] = "dotted";
    }

    /**
     * Indexed by a paragraph's alignment type; type 0 is never written, so index 0 is not emitted.
     */
    private static final String[] TEXT_ALIGNS;
    static
    {
        TEXT_ALIGNS = new String[5];
        TEXT_ALIGNS[0] = "none";
        TEXT_ALIGNS[1] = "left";
        TEXT_ALIGNS[2] = "center";
        TEXT_ALIGNS[3] = "right";
        TEXT_ALIGNS[4] = "justify";
    }

    /**
     * Emits border-*-style only for sides whose code is nonzero and inside BORDER_STYLES, so a
     * side with code 0 or 5 gets no style declaration at all. It then emits background-color
     * unless backColor is -1, in which case no background is written.
     */
    private static void writeBorderStyles( int leftStyle, int rightStyle, int topStyle, int bottomStyle, int backColor, MemoryStream targetStream )
    {
        if( leftStyle != 0 && leftStyle < BORDER_STYLES.length )
        {
            writeStyleProperty( "border-left-style", BORDER_STYLES[leftStyle], targetStream );
        }
        if( rightStyle != 0 && rightStyle < BORDER_STYLES.length )
        {
            writeStyleProperty( "border-right-style", BORDER_STYLES[rightStyle], targetStream );
        }
        if( topStyle != 0 && topStyle < BORDER_STYLES.length )
        {
            writeStyleProperty( "border-top-style", BORDER_STYLES[topStyle], targetStream );
        }
        if( bottomStyle != 0 && bottomStyle < BORDER_STYLES.length )
        {
            writeStyleProperty( "border-bottom-style", BORDER_STYLES[bottomStyle], targetStream );
        }
        if( backColor != -1 )
        {
            writeStyleProperty( "background-color", toCssColor( backColor ), targetStream );
        }
    }

    /**
     * Writes the border styles, a single border color, border widths, rounding, shadow and paddings of the adornment.
     * 
     * @param adornment the adornment to write
     * @param targetStream stream to write into
     */
    public static void writeAllAdornmentAttributes( Adornment adornment, MemoryStream targetStream )
    {
        int leftStyle = adornment.getLeftStyle();
        int rightStyle = adornment.getRightStyle();
        int topStyle = adornment.getTopStyle();
        int bottomStyle = adornment.getBottomStyle();

        writeBorderStyles( leftStyle, rightStyle, topStyle, bottomStyle, adornment.getBackColor(), targetStream );

        // Kept in a local because the shadow below reuses the border color, converted to rgba
        // form.
        int borderColor = adornment.getBorderColor();
        writeColorOrTransparent( adornment.getBorderColor(), "border-color", targetStream );

        // width-styles are skipped only if all border styles are 0
        if( !( leftStyle == topStyle && topStyle == rightStyle && rightStyle == bottomStyle ) || leftStyle != 0 )
        {
            // The line width is first mapped to a border width in twips by
            // HtmlUtils.getBorderWidth and only then converted to pixels, so one width covers all
            // four sides.
            int borderWidth = HtmlUtils.twipsToPixel( HtmlUtils.getBorderWidth( adornment.getLineWidth(), 1 ) );
            writeIntStyle( "border-width", borderWidth, true, targetStream, true );
            // The per-side widths come after the border-width shorthand, so they override it for
            // that side. A double border gets three times the width, e.g. 1px becomes 3px, which
            // leaves room for two lines and a gap.
            if( leftStyle == 2 )
            {
                writeIntStyle( "border-left-width", 3 * borderWidth, true, targetStream, true );
            }
            if( rightStyle == 2 )
            {
                writeIntStyle( "border-right-width", 3 * borderWidth, true, targetStream, true );
            }
            if( topStyle == 2 )
            {
                writeIntStyle( "border-top-width", 3 * borderWidth, true, targetStream, true );
            }
            if( bottomStyle == 2 )
            {
                writeIntStyle( "border-bottom-width", 3 * borderWidth, true, targetStream, true );
            }
        }
        // The rounding values are halved to get corner radii, so a rounding width of 600 twips
        // gives a 300-twip radius before pixel conversion.
        int radiusWidth = adornment.getRoundingWidth() / 2;
        int radiusHeight = adornment.getRoundingHeight() / 2;
        int roundingPos = adornment.getRoundingPosition();
        // Nothing is written when the rounding position is 0 or both radii are 0.
        if( roundingPos != 0 && ( ( radiusWidth != 0 ) || ( radiusHeight != 0 ) ) )
        {
            if( radiusWidth == radiusHeight )
            {
                radiusWidth = HtmlUtils.twipsToPixel( radiusWidth );

                // Position 3 rounds all corners, so one value is written, both with the -moz-
                // prefix and as the standard property.
                if( roundingPos == 3 )
                {
                    writeIntStyle( "-moz-border-radius", radiusWidth, true, targetStream, true );
                    writeIntStyle( "border-radius", radiusWidth, true, targetStream, true );
                }
                else
                {
                    // CSS orders corners top-left, top-right, bottom-right, bottom-left. Case 1
                    // fills corners 0 and 1 (the top), case 2 fills corners 2 and 3 (the bottom),
                    // and any other position leaves all four at 0.
                    int[] radiusArray = new int[4];
                    switch( roundingPos )
                    {
                        case 1:
                            radiusArray[1] = radiusArray[0] = radiusWidth;
                            break;
                        case 2:
                            radiusArray[2] = radiusArray[3] = radiusWidth;
                            break;
                    }

                    // Passing false means no '/' between the values, so four corner radii are
                    // written, e.g. radius 5 with position 1 gives "5px 5px 0px 0px".
                    writeIntArrayStyle( "-moz-border-radius", radiusArray, true, targetStream, false );
                    writeIntArrayStyle( "border-radius", radiusArray, true, targetStream, false );
                }
            }
            else
            {
                radiusWidth = HtmlUtils.twipsToPixel( radiusWidth );
                radiusHeight = HtmlUtils.twipsToPixel( radiusHeight );

                if( roundingPos == 3 )
                {
                    // With true, writeIntArrayStyle puts " /" between the two values, giving the
                    // horizontal/vertical form, e.g. "border-radius:4px /2px;" for all four
                    // corners.
                    int[] radiusArray = new int[] { radiusWidth, radiusHeight };
                    writeIntArrayStyle( "-moz-border-radius", radiusArray, true, targetStream, true );
                    writeIntArrayStyle( "border-radius", radiusArray, true, targetStream, true );
                }
                else
                {
                    // Each row is one corner in CSS order, with [0] the horizontal and [1] the
                    // vertical radius; rows the switch leaves untouched stay 0.
                    int[][] radiusArray = new int[4][2];
                    switch( roundingPos )
                    {
                        case 1:
                            radiusArray[1][0] = radiusArray[0][0] = radiusWidth;
                            radiusArray[1][1] = radiusArray[0][1] = radiusHeight;
                            break;
                        case 2:
                            radiusArray[3][0] = radiusArray[2][0] = radiusWidth;
                            radiusArray[3][1] = radiusArray[2][1] = radiusHeight;
                            break;
                    }
                    // Produces e.g. "4px 4px 0px 0px / 2px 2px 0px 0px" for top corners with radii
                    // 4 and 2.
                    writeCornerRadiusStyle( "-moz-border-radius", radiusArray, true, targetStream );
                    writeCornerRadiusStyle( "border-radius", radiusArray, true, targetStream );
                }
            }
        }

        // A box shadow is written only when the adornment has a shadow and hasMsoShadows is false.
        // It uses fixed 3px offsets and a 7px blur, mirrored by the shadow style.
        if( adornment.isShadow() && !adornment.hasMsoShadows() )
        {
            writeShadowStyle( "box-shadow", 3, 3, 7, -2, toRgbaColor( borderColor ), adornment.getShadowStyle(), targetStream );
        }
        int leftPadding, rightPadding, topPadding, bottomPadding;
        leftPadding = adornment.getLeftPadding();
        topPadding = adornment.getTopPadding();
        rightPadding = adornment.getRightPadding();
        bottomPadding = adornment.getBottomPadding();

        // Four equal paddings collapse into one "padding" declaration, or none when all are 0.
        // Otherwise each nonzero side is written alone, e.g. 2,0,2,0 yields only padding-left and
        // padding-right.
        if( leftPadding == topPadding && topPadding == rightPadding && rightPadding == bottomPadding )
        {
            if( leftPadding != 0 )
            {
                writeIntStyle( "padding", leftPadding, true, targetStream, true );
            }
        }
        else
        {
            if( leftPadding != 0 )
            {
                writeIntStyle( "padding-left", leftPadding, true, targetStream, true );
            }
            if( topPadding != 0 )
            {
                writeIntStyle( "padding-top", topPadding, true, targetStream, true );
            }
            if( rightPadding != 0 )
            {
                writeIntStyle( "padding-right", rightPadding, true, targetStream, true );
            }
            if( bottomPadding != 0 )
            {
                writeIntStyle( "padding-bottom", bottomPadding, true, targetStream, true );
            }
        }

    }

    /**
     * Colors are written in this order: leftColor, topColor, rightColor, bottomColor.
     * 
     * @param adornment the cell adornment to write
     * @param targetStream stream to write into
     */
    public static void writeAllCellAdornmentAttributes( CellAdornment adornment, MemoryStream targetStream )
    {
        int leftStyle = adornment.getLeftStyle();
        int rightStyle = adornment.getRightStyle();
        int topStyle = adornment.getTopStyle();
        int bottomStyle = adornment.getBottomStyle();

        // Cells share the same style and background logic as plain adornments but carry a separate
        // color and width for each side.
        writeBorderStyles( leftStyle, rightStyle, topStyle, bottomStyle, adornment.getBackColor(), targetStream );

        // A side whose color is -1 becomes "transparent" rather than being left out.
        writeColorOrTransparent( adornment.getLeftBorderColor(), "border-left-color", targetStream );
        writeColorOrTransparent( adornment.getTopBorderColor(), "border-top-color", targetStream );

        writeColorOrTransparent( adornment.getRightBorderColor(), "border-right-color", targetStream );
        writeColorOrTransparent( adornment.getBottomBorderColor(), "border-bottom-color", targetStream );

        // set minimal line width in twips to prevent these from being switched off
        writeScaledWidth( "border-left-width", toMinLineWidth( adornment.getLeftLineWidth() ), leftStyle, targetStream );

        writeScaledWidth( "border-top-width", toMinLineWidth( adornment.getTopLineWidth() ), topStyle, targetStream );

        writeScaledWidth( "border-right-width", toMinLineWidth( adornment.getRightLineWidth() ), rightStyle, targetStream );

        writeScaledWidth( "border-bottom-width", toMinLineWidth( adornment.getBottomLineWidth() ), bottomStyle, targetStream );

        // set alignment fixed
        writeStyleProperty( "vertical-align", "top", targetStream );
    }

    /**
     * factor is the side's border style code, and code 2 (double) triples the pixel width. A width
     * of 0 twips writes nothing, which is why toMinLineWidth keeps 0 as 0.
     */
    private static void writeScaledWidth( String styleName, int twips, int factor, MemoryStream targetStream )
    {
        if( twips != 0 )
        {
            int width = HtmlUtils.twipsToPixel( twips );
            if( factor == 2 )
            {
                width = 3 * width;
            }
            writeIntStyle( styleName, width, true, targetStream, true );
        }
    }

    /**
     * Height goes out as min-height, so the section can grow beyond it. The value from getBaseline
     * is written as the background color unless it is -1.
     */
    public static void writeMainSectionPropAsStyle( CellMetrics prop, MemoryStream pageStream )
    {
        int height = HtmlUtils.twipsToPixel( prop.getHeight() );
        int width = HtmlUtils.twipsToPixel( prop.getWidth() );
        int backColor = prop.getBaseline();

        writeIntStyle( "min-height", height, true, pageStream, true );
        writeIntStyle( "width", width, true, pageStream, true );
        if( backColor != -1 )
        {
            writeStyleProperty( "background-color", toCssColor( backColor ), pageStream );
        }
    }

    /**
     * Writes position, size, rotation and vertical alignment of the element as style properties.
     * 
     * @param elemSize the element properties
     * @param pageStream stream to write into
     */
    public static void writeElementSizeAsStyle( GroupSection elemSize, MemoryStream pageStream )
    {
        // the left position is written as margin-left
        int leftMargin = elemSize.getIndex();
        int width = elemSize.getWidth();
        int height = elemSize.getHeight();
        // The rotation in degrees comes from getTop, and the grow flag from isRewrite.
        int rotation = elemSize.getTop();
        boolean canGrow = elemSize.isRewrite();

        if( rotation != 0 )
        {
            // rotated elements are written with a fixed height
            canGrow = false;
            String transform;
            // Only 90, 180 and 270 degrees are supported; any other nonzero rotation throws
            // IllegalArgumentException before anything is written for this element.
            switch( rotation )
            {
                case 90:
                case 270:
                    // swap the dimensions
                    int diff = ( width + elemSize.getLeftPadding() + elemSize.getRightPadding() )
                        - ( height + elemSize.getTopPadding() + elemSize.getBottomPadding() );
                    // The box is laid out with swapped width and height, and CSS rotates it around
                    // its centre. The rotated box would therefore sit shifted by half the
                    // difference between the padded width and height. Translating by +offset in x
                    // and -offset in y, which is applied before the rotation, moves it back to the
                    // element's left and top. Example: padded sizes 3000 by 600 twips give a diff
                    // of 2400, so the offset is twipsToPixel(1200).
                    int offset = HtmlUtils.twipsToPixel( diff / 2 );

                    transform = "translate(" + offset + "px," + -offset + "px)";
                    // A 90-degree rotation is written as -90deg (counterclockwise) and 270 as
                    // 90deg.
                    transform += " rotate(" + ( rotation == 90 ? "-" : "" ) + "90deg)";

                    int swap = height;
                    height = width;
                    width = swap;
                    break;
                // A half turn keeps the box's size and centre, so no translation is needed.
                case 180:
                    transform = "rotate(180deg)";
                    break;
                default:
                    throw new IllegalArgumentException( "rotation on " + rotation + " degrees is not implemented." );
            }
            writeStyleProperty( "transform", transform, pageStream );
        }

        // Because canGrow was forced to false for rotated elements, they get a fixed height with
        // hidden overflow.
        writeMarginAndWidth( leftMargin, width, height, pageStream, canGrow );

        // add flexbox properties if needed
        switch( elemSize.getVerAlign() )
        {
            // Wrapping flex lines plus align-content moves the content to the vertical centre (2)
            // or bottom (3). Any other alignment writes no flex properties.
            case 2:
                writeStyleProperty( "display", "flex", pageStream );
                writeStyleProperty( "flex-wrap", "wrap", pageStream );
                writeStyleProperty( "align-content", "center", pageStream );
                break;
            case 3:
                writeStyleProperty( "display", "flex", pageStream );
                writeStyleProperty( "flex-wrap", "wrap", pageStream );
                writeStyleProperty( "align-content", "flex-end", pageStream );
                break;
        }
    }

    /**
     * The id of the row is treated as a top offset in twips and written as margin-top in pixels.
     */
    public static void writePositionAsStyle2( RowId position, MemoryStream pageStream )
    {
        int top = position.getId();
        writeMarginTop( top, pageStream );
    }

    /**
     * Writes "name:value;" and a newline, and does no escaping of the value.
     */
    private static void writeStyleProperty( String propertyName, String value, MemoryStream s )
    {
        s.writeASCII( propertyName );
        s.write( ':' );
        s.writeASCII( value );
        s.write( ';' );
        HtmlDocumentWriter.writeNewline( s );
    }

    /**
     * Opaque colors become "#RRGGBB", e.g. red 51, green 102, blue 153 gives "#336699". Any other
     * alpha goes through rgba().
     */
    private static String toCssColor( int rgb )
    {
        int alpha = ColorUtils.getAlpha( rgb );
        if( alpha == 255 )
        {
            return toHexColor( rgb, alpha );
        }
        return toCssRgbColor( rgb, alpha );
    }

    /**
     * An alpha other than 255 would be put in front of red, giving "#AARRGGBB". The capacity of 7
     * fits the opaque "#RRGGBB" form.
     */
    private static String toHexColor( int rgb, int alpha )
    {
        int blue = ColorUtils.getBlue( rgb );
        int green = ColorUtils.getGreen( rgb );
        int red = ColorUtils.getRed( rgb );

        StringBuilder buf = new StringBuilder( 7 );
        buf.append( '#' );
        if( alpha != 0xFF )
        {
            appendHexByte( alpha, buf );
        }
        appendHexByte( red, buf );
        appendHexByte( green, buf );
        appendHexByte( blue, buf );
        return buf.toString();
    }

    /**
     * The alpha factor is formatted with one fractional digit in the default locale. Commas are
     * then replaced by dots, so locales that use a decimal comma still produce valid CSS.
     */
    private static String toCssRgbColor( int rgb, int alpha )
    {
        int blue = ColorUtils.getBlue( rgb );
        int green = ColorUtils.getGreen( rgb );
        int red = ColorUtils.getRed( rgb );

        StringBuilder buf = new StringBuilder();
        if( alpha == 255 )
        {
            buf.append( "rgb(" );
        }
        else
        {
            buf.append( "rgba(" );
        }
        buf.append( red );
        buf.append( ',' );
        buf.append( green );
        buf.append( ',' );
        buf.append( blue );
        if( alpha != 255 )
        {
            float alphaFactor = alpha / 255f;
            DecimalFormat df = new DecimalFormat( "#.#" );
            String str = df.format( alphaFactor ).replaceAll( ",", "." );
            buf.append( ',' );
            buf.append( str );
        }
        buf.append( ')' );
        return buf.toString();
    }

    /**
     * Writes two uppercase hex digits, high nibble first, e.g. 171 gives "AB". Values above 0xFF
     * are written as "00".
     */
    private static void appendHexByte( int byteValue, StringBuilder buf )
    {
        if( byteValue > 0xFF )
        {
            buf.append( "00" );
        }
        else
        {
            int h = ( byteValue >> 4 ) & 0xf;
            int l = byteValue & 0xf;

            appendHexDigit( h, buf );
            appendHexDigit( l, buf );
        }
    }

    /**
     * 0 to 9 map to the digits and 10 to 15 map to 'A' to 'F'.
     */
    private static void appendHexDigit( int valueFrom0to15, StringBuilder buf )
    {
        if( valueFrom0to15 < 10 )
        {
            buf.append( (char)( '0' + valueFrom0to15 ) );
        }
        else
        {
            buf.append( (char)( 'A' + valueFrom0to15 - 10 ) );
        }
    }

    /**
     * Like writeIntStyle, but the value is twips converted by writeTwipsValue to px or pt. format
     * is passed through to writeDoubleAsString.
     */
    static void writeTwipsStyle( MemoryStream s, String name, int value, int format, boolean inPx, boolean newlineAtEnd )
    {
        s.writeASCII( name );
        s.write( ':' );
        writeTwipsValue( value, format, inPx, s );
        s.write( ';' );
        if( newlineAtEnd )
        {
            HtmlDocumentWriter.writeNewline( s );
        }
    }

    /**
     * Example: name "width", value 12, inPx true gives "width:12px;", with a newline only if
     * newlineAtEnd is set.
     */
    static void writeIntStyle( String name, int value, boolean inPx, MemoryStream s, boolean newlineAtEnd )
    {
        s.writeASCII( name );
        s.write( ':' );
        s.writeIntAsString( value );
        if( inPx )
        {
            s.write( HtmlUtils.pxBytes );
        }
        s.write( ';' );
        if( newlineAtEnd )
        {
            HtmlDocumentWriter.writeNewline( s );
        }
    }

    /**
     * newlineAtEnd does not control the trailing newline here, which is always written. It selects
     * a '/' after each separating space, so {4,2} gives "4px /2px" instead of "4px 2px".
     */
    static void writeIntArrayStyle( String name, int[] value, boolean inPx, MemoryStream s, boolean newlineAtEnd )
    {
        s.writeASCII( name );
        s.write( ':' );
        for( int i = 0; i < value.length; i++ )
        {
            if( i != 0 )
            {
                s.write( ' ' );
                if( newlineAtEnd )
                {
                    s.write( '/' );
                }
            }
            s.writeIntAsString( value[i] );
            if( inPx )
            {
                s.write( HtmlUtils.pxBytes );
            }
        }
        s.write( ';' );
        HtmlDocumentWriter.writeNewline( s );
    }

    /**
     * Writes the horizontal radii of all corners, then " / ", then the vertical radii in the same
     * corner order. Each row of value must have at least two entries.
     */
    static void writeCornerRadiusStyle( String name, int[][] value, boolean inPx, MemoryStream s )
    {
        s.writeASCII( name );
        s.write( ':' );
        for( int i = 0; i < value.length; i++ )
        {
            if( i != 0 )
            {
                s.write( ' ' );
            }
            s.writeIntAsString( value[i][0] );
            if( inPx )
            {
                s.write( HtmlUtils.pxBytes );
            }
        }
        s.write( ' ' );
        s.write( '/' );
        s.write( ' ' );
        for( int i = 0; i < value.length; i++ )
        {
            if( i != 0 )
            {
                s.write( ' ' );
            }
            s.writeIntAsString( value[i][1] );
            if( inPx )
            {
                s.write( HtmlUtils.pxBytes );
            }
        }
        s.write( ';' );
        HtmlDocumentWriter.writeNewline( s );
    }

    private static void writeTwipsValue( int value, int format, boolean inPx, MemoryStream s )
    {
        // 15 twips per pixel, 20 twips per point
        s.writeDoubleAsString( value / ( inPx ? 15.0 : 20.0 ), format, true );

        s.write( inPx ? HtmlUtils.pxBytes : PT_BYTES );
    }

    /**
     * value is a factor and the percent is truncated by the int cast, so 1.2 gives "120%".
     */
    static void writePercentStyle( MemoryStream s, String name, double value )
    {
        s.write( BaseUtils.getBytes( name ) );
        s.write( ':' );
        s.writeIntAsString( (int)( value * 100 ) );
        s.write( '%' );
        s.write( ';' );
        HtmlDocumentWriter.writeNewline( s );
    }

    private static void writeShadowStyle( String name, int x, int y, int focus, int spread, String color, int orientation, MemoryStream s )
    {
        // mirror the offsets according to the shadow orientation
        switch( orientation )
        {
            case 3:
                x = -x; // fall through
            case 4:
                y = -y;
                break;
            case 2:
                x = -x;
                break;
        }

        s.write( BaseUtils.getBytes( name ) );
        s.write( ':' );
        writeTransformValue( x, y, focus, color, s );
        s.write( ';' );
        HtmlDocumentWriter.writeNewline( s );
    }

    /**
     * Writes " Xpx Ypx BLURpx color", with the leading space placed right after the colon.
     */
    private static void writeTransformValue( int x, int y, int focus, String color, MemoryStream s )
    {
        // add Spaces
        s.write( ' ' );
        // left-offset
        s.writeIntAsString( x );
        s.write( HtmlUtils.pxBytes );
        s.write( ' ' );
        // top-offset
        s.writeIntAsString( y );
        s.write( HtmlUtils.pxBytes );
        s.write( ' ' );
        // blur
        s.writeIntAsString( focus );
        s.write( HtmlUtils.pxBytes );
        s.write( ' ' );
        s.writeASCII( color );
    }

    /**
     * Unlike toCssColor, this always writes rgba. The alpha is formatted in US locale with at most
     * two fractional digits, so 255 gives "1" and the separator is always a dot.
     */
    private static String toRgbaColor( int rgb )
    {
        int alpha = ColorUtils.getAlpha( rgb );

        int blue = ColorUtils.getBlue( rgb );
        int green = ColorUtils.getGreen( rgb );
        int red = ColorUtils.getRed( rgb );

        StringBuilder buf = new StringBuilder();
        buf.append( "rgba(" );
        buf.append( String.valueOf( red ) );
        buf.append( ',' );
        buf.append( String.valueOf( green ) );
        buf.append( ',' );
        buf.append( String.valueOf( blue ) );
        buf.append( ',' );
        float alphaFactor = alpha / 255f;
        NumberFormat af = NumberFormat.getInstance( Locale.US );
        af.setMaximumFractionDigits( 2 );
        buf.append( String.valueOf( af.format( alphaFactor ) ) );
        buf.append( ')' );
        return buf.toString();
    }

    /**
     * Alpha is dropped, so even a translucent text color is written as fully opaque.
     */
    private static String toRgbColor( int rgb )
    {
        int blue = ColorUtils.getBlue( rgb );
        int green = ColorUtils.getGreen( rgb );
        int red = ColorUtils.getRed( rgb );

        StringBuilder buf = new StringBuilder();
        buf.append( "rgb(" );
        buf.append( String.valueOf( red ) );
        buf.append( ',' );
        buf.append( String.valueOf( green ) );
        buf.append( ',' );
        buf.append( String.valueOf( blue ) );
        buf.append( ')' );
        return buf.toString();
    }

    /**
     * Same as the four-argument form without a leading tag name.
     */
    public static void writeClassID( @Nullable String mainSelector, @Nonnull String subSelector, @Nonnull MemoryStream pageStream )
    {
        writeClassID( null, mainSelector, subSelector, pageStream );
    }

    /**
     * Write a class selector and the opening brace of its style block into the stream.
     * 
     * @param typeSelector html tag name (optional) or null
     * @param mainSelector class name (optional) or null
     * @param subSelector class id string
     * @param pageStream stream to write into
     */
    public static void writeClassID( @Nullable String typeSelector, @Nullable String mainSelector, @Nonnull String subSelector, @Nonnull MemoryStream pageStream )
    {
        // The leading newline separates the selector from the previous block. Example: "td", "x",
        // "y" gives "td.x.y{".
        HtmlDocumentWriter.writeNewline( pageStream );
        if( typeSelector != null )
            pageStream.writeASCII( typeSelector );
        if( mainSelector != null )
        {
            pageStream.write( '.' );
            pageStream.writeASCII( mainSelector );
        }
        pageStream.write( '.' );
        pageStream.writeASCII( subSelector );
        pageStream.write( '{' );
        HtmlDocumentWriter.writeNewline( pageStream );
    }

    public static void writeParagaraphPropertyAsStyle( ParagraphStyle pp, MemoryStream pageStream )
    {
        // Indents are twips converted to pixels. The first-line indent becomes text-indent, the
        // side indents become paddings, and zero values are omitted.
        int firstLineIndent = pp.getFirstLineIndent();
        if( firstLineIndent != 0 )
        {
            writeIntStyle( "text-indent", HtmlUtils.twipsToPixel( firstLineIndent ), true, pageStream, true );
        }
        int leftIndent = pp.getLeftIndent();
        if( leftIndent != 0 )
        {
            writeIntStyle( "padding-left", HtmlUtils.twipsToPixel( leftIndent ), true, pageStream, true );
        }
        int rightIndent = pp.getRightIndent();
        if( rightIndent != 0 )
        {
            writeIntStyle( "padding-right", HtmlUtils.twipsToPixel( rightIndent ), true, pageStream, true );
        }

        // 1 = relative line spacing, 2 = absolute line spacing
        int lineSpacingType = pp.getSpacingType();
        String lineHeight = "line-height";
        switch( lineSpacingType )
        {
            case 1:
            {
                double lineSpacingRelative = pp.getLineSpacingRelative();
                // A relative spacing that rounds to 1 is written as is, and any other is scaled by
                // 1.2. So 1.4 gives 140%, 1.5 rounds to 2 and gives 180%, and 2.0 gives 240%.
                // Spacing types other than 1 and 2 write no line-height.
                if( Math.round( lineSpacingRelative ) != 1L )
                {
                    lineSpacingRelative = pp.getLineSpacingRelative() * 1.2;
                }
                writePercentStyle( pageStream, lineHeight, lineSpacingRelative );
                break;
            }
            case 2:
                writeIntStyle( lineHeight, HtmlUtils.twipsToPixel( pp.getLineSpacingAbsolute() ), true, pageStream, true );
                break;
            default:
                break;
        }

        int alignment = pp.getType();
        // Nonzero types index TEXT_ALIGNS directly, so 1 to 4 map to left, center, right and
        // justify.
        if( alignment != 0 )
        {
            writeStyleProperty( "text-align", TEXT_ALIGNS[alignment], pageStream );
        }
    }

    public static void writeTextPropertyAsStyle( FontContext context, MemoryStream pageStream )
    {
        FontLayout layout = context.getFontLayout();
        writeStyleProperty( "font-family", layout.getName(), pageStream );

        // The font size in twips is written in points using format 1, e.g. 240 twips becomes 12pt.
        writeTwipsStyle( pageStream, "font-size", layout.getSizeTwips(), 1, false, true );

        if( context.isBold() )
        {
            writeStyleProperty( "font-weight", "bold", pageStream );
        }
        if( context.isItalic() )
        {
            writeStyleProperty( "font-style", "italic", pageStream );
        }
        // Underline and strikethrough are combined into one declaration, because a second
        // text-decoration would override the first.
        if( context.isUnderline() )
        {
            if( context.isStrikethrough() )
            {
                writeStyleProperty( "text-decoration", "underline line-through", pageStream );
            }
            else
            {
                writeStyleProperty( "text-decoration", "underline", pageStream );
            }
        }
        else if( context.isStrikethrough() )
        {
            writeStyleProperty( "text-decoration", "line-through", pageStream );
        }
        writeStyleProperty( "color", toRgbColor( context.getColor() ), pageStream );
    }

    /**
     * All three values are twips; the height goes through writeHeightOrMinHeight.
     */
    static void writeMarginAndWidth( int margin, int width, int height, MemoryStream pageStream, boolean canGrow )
    {
        writeIntStyle( "margin-left", HtmlUtils.twipsToPixel( margin ), true, pageStream, true );
        writeIntStyle( "width", HtmlUtils.twipsToPixel( width ), true, pageStream, true );
        writeHeightOrMinHeight( height, pageStream, canGrow );
    }

    static void writeMarginTop( int topMargin, MemoryStream pageStream )
    {
        writeIntStyle( "margin-top", HtmlUtils.twipsToPixel( topMargin ), true, pageStream, true );
    }

    /**
     * -1 means no color and is written as "transparent", so the property is always emitted.
     */
    private static void writeColorOrTransparent( int color, String styleName, MemoryStream targetStream )
    {
        if( color != -1 )
        {
            writeStyleProperty( styleName, toCssColor( color ), targetStream );
        }
        else
        {
            writeStyleProperty( styleName, "transparent", targetStream );
        }
    }

    /**
     * Writes a fixed height in pixels whatever the grow flag is.
     */
    public static void writeHeightAsStyle( int heightTwips, MemoryStream pageStream, boolean canGrow )
    {
        writeIntStyle( "height", HtmlUtils.twipsToPixel( heightTwips ), true, pageStream, true );
    }

    /**
     * Nonzero widths under 15 twips are raised to 15, e.g. 5 becomes 15 while 0 and 30 stay
     * unchanged. A zero width is left at 0 so the side stays off.
     */
    private static int toMinLineWidth( int lineWidth )
    {
        return lineWidth == 0 || lineWidth >= 15 ? lineWidth : 15;
    }

    public static void writeGlyphPropertyAsStyle( int width, int height, int angle, MemoryStream pageStream2 )
    {
        // Written raw, so this line and the final text-align line carry no newline from
        // writeStyleProperty.
        pageStream2.writeASCII( "display:inline-block;" );
        HtmlDocumentWriter.writeNewline( pageStream2 );
        writeIntStyle( "width", HtmlUtils.twipsToPixel( width ), true, pageStream2, true );
        writeIntStyle( "height", HtmlUtils.twipsToPixel( height ), true, pageStream2, true );

        // rotate the box by the glyph rotation
        String rotate = null;
        // A glyph angle of 90 rotates by -90deg, -90 or 270 by 90deg, and 180 by 180deg. Any other
        // angle writes no transform.
        if( angle == 90 )
        {
            rotate = "(-90deg)";
        }
        else if( angle == -90 || angle == 270 )
        {
            rotate = "(90deg)";
        }
        else if( angle == 180 )
        {
            rotate = "(180deg)";
        }
        if( rotate != null )
            writeStyleProperty( "transform", "rotate" + rotate, pageStream2 );

        pageStream2.writeASCII( "text-align:center;" ); // Positions in X.
    }

    /**
     * Writes a fixed height with hidden overflow, or only a minimal height if the element can grow.
     */
    static void writeHeightOrMinHeight( int height, MemoryStream pageStream, boolean canGrow )
    {
        if( canGrow )
        {
            writeIntStyle( "min-height", HtmlUtils.twipsToPixel( height ), true, pageStream, true );
        }
        else
        {
            writeIntStyle( "height", HtmlUtils.twipsToPixel( height ), true, pageStream, true );
            // The fixed height clips any content beyond it instead of letting the box grow.
            writeStyleProperty( "overflow", "hidden", pageStream );
        }
    }
}
