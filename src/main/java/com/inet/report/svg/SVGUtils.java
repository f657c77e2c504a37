package com.inet.report.svg;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Engine;
import com.inet.report.renderer.BorderMath;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.XmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This class contains utility methods to write SVG elements.
 *
 */
public class SVGUtils {

    private static final byte[] BOLD_FONT_WEIGHT;
    private static final byte[] STROKE_ATTR;
    private static final byte[] CLIP_PATH_ATTR;
    private static final byte[] CLIP_PATH_END;
    private static final byte[] CLIP_PATH_START;
    private static final byte[] SELF_CLOSE;
    private static final byte[] TAG_CLOSE;
    private static final byte[] PAREN_CLOSE;
    private static final byte[] CM_UNIT_QUOTE;
    private static final byte[] COMMA;
    private static final byte[] CURVE_TO;
    private static final byte[] CX_ATTR;
    private static final byte[] CY_ATTR;
    private static final int[] STYLE_DASH_LENGTHS;
    private static final int[] DOT_DASH_LENGTHS;
    private static final byte[] TEXT_DECORATION_ATTR;
    private static final byte[] DEFS_END;
    private static final byte[] DEFS_START;
    private static final byte[] DROP_SHADOW_FILTER;
    private static final byte[] FILTER_DROP_SHADOW_ATTR;
    private static final byte[] ELLIPSE_START;
    private static final byte[] EQUALS;
    private static final byte[] FILL_ATTR;
    private static final byte[] FONT_FAMILY_ATTR;
    private static final byte[] FONT_SIZE_ATTR;
    private static final byte[] FONT_STYLE_ATTR;
    private static final byte[] FONT_WEIGHT_ATTR;
    private static final byte[] GROUP_END;
    private static final byte[] GROUP_START;
    private static final byte[] HASH;
    private static final byte[] HEIGHT_ATTR;
    private static final byte[] ID_ATTR;
    private static final byte[] IMAGE_DATA_HREF_ATTR;
    private static final byte[] IMAGE_START;
    private static final byte[] ITALIC;
    private static final byte[] LINE_START;
    private static final byte[] LINE_THROUGH;
    private static final byte[] LINE_TO;
    private static final byte[] RELATIVE_LINE_TO;
    private static final byte[] STROKE_WIDTH_ATTR;
    private static final byte[] URL_REF_START;
    private static final byte[] MOVE_TO;
    private static final byte[] NONE;
    private static final byte[] OPACITY_ATTR;
    private static final byte[] SVG_END;
    private static final byte[] SVG_HEADER;
    private static final byte[] METADATA_START;
    private static final byte[] METADATA_END;
    private static final byte[] CLOSE_PATH;
    private static final byte[] PATH_START;
    private static final byte[] PRESERVE_ASPECT_RATIO_ATTR;
    private static final byte[] QUAD_TO;
    private static final byte[] QUOTE;
    private static final byte[] RECT_START;
    private static final byte[] ROTATE_START;
    private static final byte[] RX_ATTR;
    private static final byte[] RY_ATTR;
    private static final byte[] SPACE;
    private static final byte[] DASH_ARRAY_ATTR;
    private static final byte[] STYLE_ATTR;
    private static final byte[] TEXT_END;
    private static final byte[] TEXT_START;
    private static final byte[] TRANSFORM_ATTR;
    private static final byte[] TRANSLATE_START;
    private static final byte[] TRANSPARENCY_SUFFIX;
    private static final byte[] TSPAN_END;
    private static final byte[] TSPAN_START;
    private static final byte[] UNDERLINE;
    private static final byte[] WIDTH_ATTR;
    private static final byte[] X_ATTR;
    private static final byte[] X1_ATTR;
    private static final byte[] X2_ATTR;
    private static final byte[] SVG_DOCTYPE;
    private static final byte[] Y_ATTR;
    private static final byte[] Y1_ATTR;
    private static final byte[] Y2_ATTR;
    private static final byte[] ANCHOR_START;
    private static final byte[] ANCHOR_END;
    private static final byte[] SQUARE_CAP;
    private static final Class SELF_CLASS;
    @SuppressWarnings("rawtypes")
    private static final List<@Nonnull SvgMetadataProvider> METADATA_PROVIDERS;

    static {
        // Only execute this code once time even if this utility class is instantiated more than once.
        BOLD_FONT_WEIGHT = BaseUtils.getBytes( "bold" );
        STROKE_ATTR = BaseUtils.getBytes( " stroke" );
        CLIP_PATH_ATTR = BaseUtils.getBytes( " clip-path=" );
        CLIP_PATH_END = BaseUtils.getBytes( "\n</clipPath>" );
        CLIP_PATH_START = BaseUtils.getBytes( "\n<clipPath  clip-rule=\"evenodd\"" );
        SELF_CLOSE = BaseUtils.getBytes( "/>" );
        TAG_CLOSE = BaseUtils.getBytes( ">" );
        PAREN_CLOSE = BaseUtils.getBytes( ")" );
        CM_UNIT_QUOTE = BaseUtils.getBytes( "cm\"" );
        COMMA = BaseUtils.getBytes( "," );
        CURVE_TO = BaseUtils.getBytes( " C" );
        CX_ATTR = BaseUtils.getBytes( " cx=\"" );
        CY_ATTR = BaseUtils.getBytes( " cy=\"" );
        STYLE_DASH_LENGTHS = new int[] {
            160, 80
        };
        DOT_DASH_LENGTHS = new int[] {
            40, 40
        };
        TEXT_DECORATION_ATTR = BaseUtils.getBytes( " text-decoration=\"" );
        DEFS_END = BaseUtils.getBytes( "\n</defs>" );
        DEFS_START = BaseUtils.getBytes( "\n<defs>" );
        DROP_SHADOW_FILTER = BaseUtils.getBytes( "\n<filter id=\"dropShadow\">\n<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n</filter>" );
        FILTER_DROP_SHADOW_ATTR = BaseUtils.getBytes( " filter=\"url(#dropShadow)\" " );
        ELLIPSE_START = BaseUtils.getBytes( "\n<ellipse" );
        EQUALS = BaseUtils.getBytes( "=" );
        FILL_ATTR = BaseUtils.getBytes( " fill" );
        FONT_FAMILY_ATTR = BaseUtils.getBytes( " font-family=\"" );
        FONT_SIZE_ATTR = BaseUtils.getBytes( " font-size=\"" );
        FONT_STYLE_ATTR = BaseUtils.getBytes( " font-style=\"" );
        FONT_WEIGHT_ATTR = BaseUtils.getBytes( " font-weight=\"" );
        GROUP_END = BaseUtils.getBytes( "\n</g>" );
        GROUP_START = BaseUtils.getBytes( "\n<g" );
        HASH = BaseUtils.getBytes( "#" );
        HEIGHT_ATTR = BaseUtils.getBytes( " height=\"" );
        ID_ATTR = BaseUtils.getBytes( " id=\"" );
        IMAGE_DATA_HREF_ATTR = BaseUtils.getBytes( " xlink:href=\"data:image/png;base64," );
        IMAGE_START = BaseUtils.getBytes( "\n<image" );
        ITALIC = BaseUtils.getBytes( "italic" );
        LINE_START = BaseUtils.getBytes( "\n<line" );
        LINE_THROUGH = BaseUtils.getBytes( "line-through" );
        LINE_TO = BaseUtils.getBytes( " L" );
        RELATIVE_LINE_TO = BaseUtils.getBytes( " l" );
        STROKE_WIDTH_ATTR = BaseUtils.getBytes( " stroke-width=\"" );
        URL_REF_START = BaseUtils.getBytes( "\"url(#" );
        MOVE_TO = BaseUtils.getBytes( " M" );
        NONE = BaseUtils.getBytes( "none" );
        OPACITY_ATTR = BaseUtils.getBytes( " opacity" );
        SVG_END = BaseUtils.getBytes( "\n</svg>\n" );
        SVG_HEADER = BaseUtils.getBytes(
                                         "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" );
        METADATA_START = BaseUtils.getBytes( "\n<metadata>" );
        METADATA_END = BaseUtils.getBytes( "</metadata>" );
        CLOSE_PATH = BaseUtils.getBytes( "z" );
        PATH_START = BaseUtils.getBytes( "\n<path d=\"" );
        PRESERVE_ASPECT_RATIO_ATTR = BaseUtils.getBytes( " preserveAspectRatio=\"" );
        QUAD_TO = BaseUtils.getBytes( " Q" );
        QUOTE = BaseUtils.getBytes( "\"" );
        RECT_START = BaseUtils.getBytes( "\n<rect" );
        ROTATE_START = BaseUtils.getBytes( " rotate(" );
        RX_ATTR = BaseUtils.getBytes( " rx=\"" );
        RY_ATTR = BaseUtils.getBytes( " ry=\"" );
        SPACE = BaseUtils.getBytes( " " );
        DASH_ARRAY_ATTR = BaseUtils.getBytes( " stroke-dasharray:" );
        STYLE_ATTR = BaseUtils.getBytes( " style=\"" );
        TEXT_END = BaseUtils.getBytes( "</text>" );
        TEXT_START = BaseUtils.getBytes( "\n<text xml:space=\"preserve\"" );
        TRANSFORM_ATTR = BaseUtils.getBytes( " transform=\"" );
        TRANSLATE_START = BaseUtils.getBytes( " translate(" );
        TRANSPARENCY_SUFFIX = BaseUtils.getBytes( "-transparency" );
        TSPAN_END = BaseUtils.getBytes( "</tspan>" );
        TSPAN_START = BaseUtils.getBytes( "<tspan" );
        UNDERLINE = BaseUtils.getBytes( "underline" );
        WIDTH_ATTR = BaseUtils.getBytes( " width=\"" );
        X_ATTR = BaseUtils.getBytes( " x=\"" );
        X1_ATTR = BaseUtils.getBytes( " x1=\"" );
        X2_ATTR = BaseUtils.getBytes( " x2=\"" );
        SVG_DOCTYPE = BaseUtils.getBytes(
                                          "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" );
        Y_ATTR = BaseUtils.getBytes( " y=\"" );
        Y1_ATTR = BaseUtils.getBytes( " y1=\"" );
        Y2_ATTR = BaseUtils.getBytes( " y2=\"" );
        ANCHOR_START = BaseUtils.getBytes( "<a xlink:href=\"" );
        ANCHOR_END = BaseUtils.getBytes( "</a>" );

        SQUARE_CAP = BaseUtils.getBytes( "square" );
        SELF_CLASS = new SVGUtils().getClass();
        METADATA_PROVIDERS = ServerPluginManager.getInstance().get( SvgMetadataProvider.class );
    }

    /**
     * Returns the default svg viewer as byte[].
     * 
     * @return the default svg viewer as byte[]
     * @throws IOException
     *             if an I/O error occurs
     */
    public static byte[] getSvgViewer() throws IOException {
        InputStream input = SELF_CLASS.getResourceAsStream( "SVGViewer.htm" );
        if( input == null ) {
            throw new RuntimeException( "Resource SVGViewer.htm not found." );
        }
        try {
            return IOFunctions.readBytes( input );
        } finally {
            input.close();
        }

    }

    /**
     * Returns a package with the default svg viewer and the exportStream in it.
     * 
     * @param lastPage
     *            Number of report pages
     * @param useLocalHost
     *            True if the servlet and the report server are at the same server
     * @param fileName
     *            The export name
     * @param autoRefresh
     *            The autoRefresh attribute
     * @return A package with the default svg viewer and the exportStream in it
     * @throws IOException
     *             if an I/O error occurs
     */
    public static byte[] getSvgViewerPackage( int lastPage, boolean useLocalHost, String fileName, int autoRefresh ) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] searchForLastPage = "-1;//##LP##".getBytes();
        byte[] searchForUseLocalHost = "false;//##LH##".getBytes();
        byte[] searchForFileName = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] searchForRefresh = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();
        byte[] exportStreamBytes = getSvgViewer();
        int indexOfLastPage = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForLastPage );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfLastPage, searchForLastPage, String.valueOf( lastPage ).getBytes() );

        int indexOfUseLocalHost = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForUseLocalHost );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfUseLocalHost, searchForUseLocalHost, String.valueOf( useLocalHost ).getBytes() );

        // the name is placed into a JavaScript string literal
        String escapedFileName = fileName.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "<", "\\u003c" );
        int indexOfFileName = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForFileName );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfFileName, searchForFileName, ( "\"" + escapedFileName + "\"" ).getBytes() );

        String newRefresh = ( autoRefresh > 0 ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60", String.valueOf( autoRefresh ) ) : autoRefresh == 0
                ? "<meta http-equiv=\"refresh\" content=\"60\">" : "" );
        int indexOfRefresh = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForRefresh );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfRefresh, searchForRefresh, newRefresh.getBytes() );

        RenderDataUtils.writeFileData( bout, fileName + ".htm", exportStreamBytes );

        return bout.toByteArray();
    }

    public static byte[] getSvgViewer( String prompts, String fileName, int autoRefresh ) throws IOException {
        byte[] searchForPrompts = "\"\";//##PR##".getBytes();
        byte[] searchForRefresh = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();
        byte[] exportStreamBytes = getSvgViewer();
        prompts = prompts.replaceAll( "#", "%23" );
        int indexOfPrompts = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForPrompts );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfPrompts, searchForPrompts, prompts.getBytes() );

        String newRefresh = ( autoRefresh > 0 ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60", String.valueOf( autoRefresh ) ) : autoRefresh == 0
                ? "<meta http-equiv=\"refresh\" content=\"60\">" : "" );
        int indexOfRefresh = indexOfBytes( exportStreamBytes, 0, exportStreamBytes.length, searchForRefresh );
        exportStreamBytes = replaceBytes( exportStreamBytes, indexOfRefresh, searchForRefresh, newRefresh.getBytes() );

        return exportStreamBytes;
    }

    /**
     * Returns the index within this byte-sequence of the first occurrence of the specified byte-sequence, starting at
     * the specified index.
     * 
     * @param data
     *            the byte array to be searched within
     * @param startingOffset
     *            the index to start the search at
     * @param maxLength
     *            the end of the searched range
     * @param searchFor
     *            the byte sequence to search for
     * @return the index of the first occurrence or -1
     */
    private static int indexOfBytes( byte[] data, int startingOffset, int maxLength, byte[] searchFor ) {
        for( int i = startingOffset, n = maxLength - searchFor.length; i < n; i++ ) {
            if( data[i] != searchFor[0] ) {
                continue;
            }
            for( int i2 = 1;; i2++ ) {
                if( i2 >= searchFor.length ) {
                    //data is found
                    return i;
                }
                if( data[i + i2] != searchFor[i2] ) {
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces a byte sequence in the given array with another byte sequence.
     * 
     * @param data
     *            the byte array in which the replacement is to occur.
     * @param startingOffset
     *            the index of the sequence to replace
     * @param searchFor
     *            the sequence to replace
     * @param replaceWidth
     *            the replacement
     * @return the new byte array
     */
    private static byte[] replaceBytes( byte[] data, int startingOffset, byte[] searchFor, byte[] replaceWidth ) {
        byte[] b = new byte[data.length - searchFor.length + replaceWidth.length];
        int j = 0;
        for( int i = 0; i < data.length; i++ ) {
            if( i < startingOffset ) {
                b[j] = data[i];
                j++;
            }
            if( i == startingOffset ) {
                for( int k = 0; k < replaceWidth.length; k++ ) {
                    b[j] = replaceWidth[k];
                    j++;
                }
            }
            if( i >= startingOffset + searchFor.length ) {
                b[j] = data[i];
                j++;
            }
        }
        return b;
    }

    /**
     * Begins a group element, translated if a position is given. The returned bytes end the group.
     * 
     * @param out
     *            A MemoryStream to which the group start is written.
     * @param tx
     *            The X coordinate of the top-left corner of the grouping on the page.
     * @param ty
     *            The Y coordinate of the top-left corner of the grouping on the page.
     * @return the bytes that end the group
     */
    public static byte[] beginGrouping( MemoryStream out, int tx, int ty ) {
        out.write( GROUP_START );
        if( tx != 0 || ty != 0 ) {
            writeTranslateRotate( out, tx, ty, 0 );
        }
        out.write( TAG_CLOSE );
        return GROUP_END;
    }

    private static byte[] toUtf8Bytes( String str ) {
        str = XmlUtils.escapeXml( str );
        return str.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Maps a CC font name into an CSS names font family.
     * 
     * @param fontName
     *            The CC font name.
     * @return The CSS names font family name.
     */
    private static String mapFontFamily( String fontName ) {
        String fontFamily = "serif";
        String mappedFontName = FontUtils.getFontMapping( fontName );
        if( mappedFontName.equals( "MONOSPACED" ) ) {
            fontFamily = "monospace";
        } else if( mappedFontName.equals( "SANSSERIF" ) ) {
            fontFamily = "sans-serif";
        } else if( mappedFontName.equals( "SERIF" ) ) {
            fontFamily = "serif";
        }
        return fontFamily;
    }

    private static void writeAttribute( MemoryStream w, byte[] attrName, byte[] attr ) {
        w.write( attrName );
        w.write( attr );
        w.write( QUOTE );
    }

    /**
     * Writes an array of byte arrays to the given writer.
     * 
     * @param out the target stream
     * @param bytes An array of byte arrays.
     */
    public static void writeBytes( MemoryStream out, byte[][] bytes ) {
        for( int i = 0; i < bytes.length; i++ ) {
            out.write( bytes[i] );
        }
    }

    /**
     * Writes SVG elements to begin clipping at the specified rectangle. The returned byte array must be writen to
     * finish the clipping.
     * 
     * @param w
     *            A MemoryStream to which the SVG clip elements are written.
     * @param name
     *            A name for the ID of the clip path. When a SVG imagery is generated, this name for clipping must be
     *            unique.
     * @param href
     *            An optional hyperlink to be placed into the produced content when this clip is rendered.
     * @param x
     *            The left of the rectangle to clip.
     * @param y
     *            The top of the rectangle to clip.
     * @param width
     *            The width of the rectangle to clip.
     * @param height
     *            The height of the rectangle to clip.
     * @return A byte array containing the finishing byte array for this clip.
     */
    public static byte[][] writeClip( MemoryStream w, String name, String href, int x, int y, int width, int height ) {
        byte[][] result = writeClipPathDef( w, name, href );
        w.write( RECT_START );
        writeRectAttributes( w, x, y, width, height );
        w.write( SELF_CLOSE );

        writeBytes( w, result );

        byte[][] grStrtEnd;
        if( href != null && href.length() > 0 ) {
            grStrtEnd = new byte[2][1];
            grStrtEnd[1] = ANCHOR_END;
        } else {
            grStrtEnd = new byte[1][1];
        }
        grStrtEnd[0] = GROUP_END;
        return grStrtEnd;
    }

    /**
     * Writes SVG elements to begin clipping at the specified clip path.
     * 
     * <p>
     * This method must not be used directly. Use {@link #writeClip(MemoryStream, String, String, int, int, int, int)}
     * instead..
     * 
     * @param w
     *            A MemoryStream to which the SVG clip elements are written.
     * @param name
     *            A name for the ID of the clip path. When a SVG imagery is generated, this name for clipping must be
     *            unique.
     * @return A byte array containing the finishing byte array for this clip.
     */
    private static byte[][] writeClipPathStart( MemoryStream w, String name ) {
        return writeClipPathDef( w, name, null );
    }

    /**
     * Appends SVG clipPath definitions to the specified stream.
     * 
     * @param w
     *            the target stream
     * @param name
     *            the ID of the clip path
     * @param href
     *            an optional hyperlink
     * @return the parts to write after the clip path content
     */
    private static byte[][] writeClipPathDef( MemoryStream w, String name, String href ) {
        byte[] nodeName = BaseUtils.getBytes( name );
        w.write( DEFS_START );
        w.write( CLIP_PATH_START );
        writeAttribute( w, ID_ATTR, nodeName );
        w.write( TAG_CLOSE );
        byte[][] result;
        boolean hasHref = href != null && href.length() > 0;
        byte[] hrefBytes = null;
        int resultCount = 9;
        if( hasHref ) {
            hrefBytes = toUtf8Bytes( href );
            resultCount = 13;
        }
        result = new byte[resultCount][1];
        int i = 0;
        result[i++] = CLIP_PATH_END;
        result[i++] = DEFS_END;
        if( hasHref ) {
            result[i++] = ANCHOR_START;
            result[i++] = hrefBytes;
            result[i++] = QUOTE;
            result[i++] = TAG_CLOSE;
        }
        result[i++] = GROUP_START;
        result[i++] = CLIP_PATH_ATTR;
        result[i++] = URL_REF_START;
        result[i++] = nodeName;
        result[i++] = PAREN_CLOSE;
        result[i++] = QUOTE;
        result[i++] = TAG_CLOSE;
        return result;
    }

    private static void writeNamedInt( MemoryStream w, byte[] attrName, int value ) {
        w.write( attrName );
        w.writeIntAsString( value );
        w.write( QUOTE );
    }

    /**
     * Writes stroke for color and opacity. Opacity information, if needed, is appended to the color as an opacity
     * attribute.
     */
    private static void writeColorAttribute( MemoryStream w, byte[] attrName, int ccColor ) {
        w.write( attrName );
        w.write( EQUALS );
        w.write( QUOTE );
        if( ColorUtils.getAlpha( ccColor ) == 0 ) {
            w.write( NONE );
        } else {
            w.write( HASH );
            w.writeByteAsHexString( ccColor & 0x00FF );
            w.writeByteAsHexString( ( ccColor >> 8 ) & 0x00FF );
            w.writeByteAsHexString( ( ccColor >> 16 ) & 0x00FF );
            int alpha = ColorUtils.getAlpha( ccColor );
            if( alpha < 255 ) {
                w.write( QUOTE );
                w.write( OPACITY_ATTR );
                w.write( EQUALS );
                w.write( QUOTE );
                w.writeFloatAsString( alpha / 255F );
            }
        }
        w.write( QUOTE );
    }

    private static void writeAwtColorAttribute( MemoryStream w, byte[] attrName, Color color ) {
        writeColorAttribute( w, attrName, ColorUtils.toCcColor( color ) );
    }

    private static void writePoint( MemoryStream w, float x, float y ) {
        w.writeFloatAsString( x );
        w.write( COMMA );
        w.writeFloatAsString( y );
    }

    private static void writeIntPoint( MemoryStream w, int x, int y ) {
        w.writeIntAsString( x );
        w.write( COMMA );
        w.writeIntAsString( y );
    }

    /**
     * Writes a composite of four lines for the supplied rectangle.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the rectangles are written.
     * @param x
     *            The left of the rectangle to draw.
     * @param y
     *            The top of the rectangle to draw.
     * @param width
     *            The width of the rectangle to draw.
     * @param height
     *            The height of the rectangle to draw.
     * @param borderProps
     *            The border properties of the box.
     * @param inset
     *            Not used.
     */
    public static void writeCompositeRect( MemoryStream w, int x, int y, int width, int height, BorderProperties borderProps,
                                           boolean inset ) {

        int fc = borderProps.getForeColor();

        int lineStyleBottom = borderProps.getBottomLineStyle();
        int lineStyleTop = borderProps.getTopLineStyle();
        int lineStyleRight = borderProps.getRightLineStyle();
        int lineStyleLeft = borderProps.getLeftLineStyle();

        writeBoxLines( w, x, y, width, height, lineStyleLeft, lineStyleRight, lineStyleTop, lineStyleBottom, fc, borderProps.getBackColor(), inset );
    }

    /**
     * Writes the elements associated with the outline of a box or rectangle.
     * 
     * @param w
     *            the target stream
     * @param x
     *            The left position of the box.
     * @param y
     *            The top position of the box.
     * @param width
     *            The width of the box.
     * @param height
     *            The height of the box.
     * @param lStyle
     *            The style of the line on the left side of the box.
     * @param rStyle
     *            The style of the line on the right side of the box.
     * @param topStyle
     *            The style of the line on the top side of the box.
     * @param bStyle
     *            The style of the line on the bottom side of the box.
     * @param fc
     *            The foreground color for the border.
     * @param backColor
     *            The background color for the box.
     * @param inset
     *            Not used.
     */
    static void writeBoxLines( MemoryStream w, int x, int y, int width, int height, int lStyle, int rStyle, int topStyle,
                               int bStyle, int fc, int backColor, boolean inset ) {
        final int INT_TENTHS_FACTOR = 20;

        writeRect( w, x, y, width, height, -1, backColor );
        writeLine( w, x, y, x + width, y, topStyle, INT_TENTHS_FACTOR, fc );
        writeLine( w, x, y + height, x + width, y + height, bStyle, INT_TENTHS_FACTOR, fc );
        writeLine( w, x, y, x, y + height, lStyle, INT_TENTHS_FACTOR, fc );
        writeLine( w, x + width, y, x + width, y + height, rStyle, INT_TENTHS_FACTOR, fc );
    }

    /**
     * Writes a cubic curve in absolute coordinates.
     */
    private static void writeCurveTo( MemoryStream w, float[] values ) {
        w.write( CURVE_TO );
        writePoint( w, values[0], values[1] );

        w.write( SPACE );
        writePoint( w, values[2], values[3] );

        w.write( SPACE );
        writePoint( w, values[4], values[5] );
    }

    /**
     * Writes a drop shadow using the supplied color.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the shadow are written.
     * @param l
     *            The left of the rectangle of the box to receive the drop shadow.
     * @param t
     *            The top of the rectangle of the box to receive the drop shadow.
     * @param dX
     *            The width of the box to receive the drop shadow.
     * @param dY
     *            The height of the box to receive the drop shadow.
     * @param fc
     *            The color for the drop shadow.
     * @param rx
     *            Optional x-axis corner curvature.
     * @param ry
     *            Optional y-axis corner curvature.
     */
    public static void writeDropShadow( MemoryStream w, int l, int t, int dX, int dY, int fc, int rx, int ry ) {
        w.write( GROUP_START );
        w.write( FILTER_DROP_SHADOW_ATTR );
        w.write( TAG_CLOSE );
        int lineWidth = 20;
        int bc = -1;

        int shadowLevel = 75;
        writeRect( w, l + shadowLevel, t + shadowLevel, dX, dY, lineWidth, 1, bc, fc, rx, ry );

        w.write( GROUP_END );

    }

    private static void writeEllipseAttributes( MemoryStream w, int l, int t, int dX, int dY ) {
        int rx = dX / 2;
        int cx = l + rx;
        int ry = dY / 2;
        int cy = t + ry;

        writeNamedInt( w, CX_ATTR, cx );
        writeNamedInt( w, CY_ATTR, cy );
        writeNamedInt( w, RX_ATTR, rx );
        writeNamedInt( w, RY_ATTR, ry );
        writeNamedInt( w, STROKE_WIDTH_ATTR, 10 );
    }

    private static void writeFillAndStroke( MemoryStream w, int backColor, int fc ) {
        writeColorAttribute( w, FILL_ATTR, backColor );
        writeColorAttribute( w, STROKE_ATTR, fc );
    }

    private static void writePaintFillAndStroke( MemoryStream w, Paint paint, Paint fc ) {
        writePaintAttribute( w, FILL_ATTR, paint );
        writePaintAttribute( w, STROKE_ATTR, fc );
    }

    /**
     * Writes the elements required to render the supplied image.
     */
    public static void writeImage( MemoryStream w, byte[] imageData, String href, Rectangle2D bounds ) {
        writeImage( w, imageData, href, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight() );
    }

    /**
     * Writes the elements required to render the supplied image.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the image are written.
     * @param imageData
     *            The image data to draw.
     * @param href
     *            An optional hyperlink to be associated with this image.
     * @param l
     *            The left of the rectangle to draw for this image.
     * @param t
     *            The top of the rectangle to draw for this image.
     * @param dX
     *            The x-axis length of this image rectangle.
     * @param dY
     *            The y-axis length of this image rectangle.
     */
    public static void writeImage( MemoryStream w, byte[] imageData, String href, int l, int t, int dX, int dY ) {
        int r, b;
        r = l + dX;
        b = t + dY;

        String clipName = "image" + l + "," + t + "," + dX + "x" + dY;

        byte[][] grStrtEnd = writeClip( w, clipName, href, l, t, dX, dY );

        if( imageData != null && imageData.length > 0 ) {
            w.write( IMAGE_START );

            writeAttribute( w, PRESERVE_ASPECT_RATIO_ATTR, NONE );
            writeNamedInt( w, X_ATTR, l );
            writeNamedInt( w, Y_ATTR, t );
            writeNamedInt( w, WIDTH_ATTR, dX );
            writeNamedInt( w, HEIGHT_ATTR, dY );

            byte[] base64EncodedImageData = Base64.getEncoder().encode( imageData );

            writeAttribute( w, IMAGE_DATA_HREF_ATTR, base64EncodedImageData );
            w.write( SELF_CLOSE );
        } else {
            int border = 255;
            writeRect( w, l, t, dX, dY, border, -1 );
            writeLine( w, l, t, r, b, border );
            writeLine( w, l, b, r, t, border );
        }
        writeBytes( w, grStrtEnd );

    }

    public static void writeLine( MemoryStream w, int x1, int y1, int x2, int y2, int fc ) {
        writeLine( w, x1, y1, x2, y2, 1, 20, fc );
    }

    public static void writeLine( MemoryStream w, int x1, int y1, int x2, int y2, int lineStyle, int lineWeight,
                                  int fc ) {
        writeStyledLine( w, x1, y1, x2, y2, lineStyle, lineWeight, fc, true );
    }

    /**
     * Writes a line of the specified color, style, and weight.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the line are written.
     * @param x1
     *            The starting x-axis coordinate for the line.
     * @param y1
     *            The starting y-axis coordinate for the line.
     * @param x2
     *            The ending x-axis coordinate for the line.
     * @param y2
     *            The ending y-axis coordinate for the line.
     * @param lineStyle
     *            The line style. 0 writes nothing, 2 writes a double line, 3 and 4 write dashed lines.
     * @param lineWeight
     *            The weight (width) of the line drawn.
     * @param fc
     *            The foreground color for the line.
     * @param noDoubling
     *            Not used.
     */
    static void writeStyledLine( MemoryStream w, int x1, int y1, int x2, int y2, int lineStyle, int lineWeight,
                                 int fc, boolean noDoubling ) {
        if( lineWeight < 1 ) {
            lineWeight = 1;
        }
        if( lineStyle == 0 ) {
            // Not drawing lines is ok.
            return;
        } else if( lineStyle == 2 ) {
            if( x1 == x2 ) {
                writeLine( w, x1 - lineWeight, y1, x2 - lineWeight, y2, 1, lineWeight, fc );
                writeLine( w, x1 + lineWeight, y1, x2 + lineWeight, y2, 1, lineWeight, fc );
            } else {
                writeLine( w, x1, y1 - lineWeight, x2, y2 - lineWeight, 1, lineWeight, fc );
                writeLine( w, x1, y1 + lineWeight, x2, y2 + lineWeight, 1, lineWeight, fc );
            }
        } else {
            w.write( LINE_START );
            writeColorAttribute( w, STROKE_ATTR, fc );
            writeLineCoords( w, x1, y1, x2, y2 );
            writeNamedInt( w, STROKE_WIDTH_ATTR, lineWeight );
            writeDashStyle( w, lineStyle );
            writeColorAttribute( w, FILL_ATTR, -1 );
            writeAttribute( w, BaseUtils.getBytes( " stroke-linecap=\"" ), SQUARE_CAP );
            w.write( SELF_CLOSE );
        }
    }

    private static void writeLineCoords( MemoryStream w, int x1, int y1, int x2, int y2 ) {
        writeNamedInt( w, X1_ATTR, x1 );
        writeNamedInt( w, Y1_ATTR, y1 );
        writeNamedInt( w, X2_ATTR, x2 );
        writeNamedInt( w, Y2_ATTR, y2 );
    }

    private static void writeDashStyle( MemoryStream w, int lineStyle ) {
        if( lineStyle == 3 ) {
            writeDashArray( w, STYLE_DASH_LENGTHS[0], STYLE_DASH_LENGTHS[1] );
        } else if( lineStyle == 4 ) {
            writeDashArray( w, DOT_DASH_LENGTHS[0], DOT_DASH_LENGTHS[1] );
        }
    }

    private static void writeDashArray( MemoryStream w, int dash, int gap ) {
        w.write( STYLE_ATTR );
        w.write( DASH_ARRAY_ATTR );
        writeIntPoint( w, dash, gap );
        w.write( QUOTE );
    }

    private static void writeLineToPoint( MemoryStream w, float x, float y ) {
        w.write( LINE_TO );

        writePoint( w, x, y );
    }

    private static void writeMoveToPoint( MemoryStream w, float x, float y ) {
        w.write( MOVE_TO );
        writePoint( w, x, y );
    }

    /**
     * Writes the start of elements required to render the supplied string. The returned byte array must be writen to
     * finish the string.
     * 
     * <p>
     * This method must not be used directly. Use
     * {@link #writeRotateString(MemoryStream, String, int, int, int, String, int, int, int)} instead.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the string is written.
     * @param x
     *            The x-axis coordinate of the string.
     * @param y
     *            The y-axis coordinate of the string.
     * @param rotationDegrees
     *            The rotation in degrees of the string.
     * @param ztFaceName
     *            The font name.
     * @param fontStyleFlags
     *            A set of style flags for the string. Flags currently in use are strikethrough, underline, bold, and
     *            italics.
     * @param fontSizeTwips
     *            The point size of the font based on twips, twentieths of a printer's point. (1440 = 72 pt)
     * @param fc
     *            The foreground color for this string.
     * @return A byte array containing elements necessary to end this string.
     */
    private static byte[][] writeTextStart( MemoryStream w, int x, int y, int rotationDegrees, String ztFaceName,
                                            int fontStyleFlags, int fontSizeTwips, int fc ) {

        byte[][] result;
        w.write( GROUP_START );
        writeTranslateRotate( w, x, y, rotationDegrees );
        w.write( TAG_CLOSE );
        w.write( TEXT_START );
        if( ztFaceName != null ) {
            w.write( FONT_FAMILY_ATTR );
            if( !ztFaceName.equals( "SansSerif" ) ) {
                writeUtf8String( w, ztFaceName );
                w.write( COMMA );
            }
            writeUtf8String( w, mapFontFamily( ztFaceName ) );
            w.write( QUOTE );
        }
        if( fontSizeTwips >= 0 ) {
            writeNamedInt( w, FONT_SIZE_ATTR, fontSizeTwips );
        }
        writeColorAttribute( w, FILL_ATTR, fc );

        boolean b = ( fontStyleFlags & 1 ) > 0;
        boolean i = ( fontStyleFlags & 2 ) > 0;
        boolean uf = ( fontStyleFlags & 4 ) > 0;
        boolean sf = ( fontStyleFlags & 8 ) > 0;
        if( uf ) {
            writeAttribute( w, TEXT_DECORATION_ATTR, UNDERLINE );
        } else if( sf ) {
            writeAttribute( w, TEXT_DECORATION_ATTR, LINE_THROUGH );
        }
        if( b ) {
            writeAttribute( w, FONT_WEIGHT_ATTR, BOLD_FONT_WEIGHT );
        }
        if( i ) {
            writeAttribute( w, FONT_STYLE_ATTR, ITALIC );
        }

        w.write( TAG_CLOSE );
        if( sf && uf ) {
            w.write( TSPAN_START );
            writeAttribute( w, TEXT_DECORATION_ATTR, LINE_THROUGH );
            w.write( TAG_CLOSE );
            result = new byte[3][1];
            result[0] = TSPAN_END;
            result[1] = TEXT_END;
            result[2] = GROUP_END;
        } else {
            result = new byte[2][1];
            result[0] = TEXT_END;
            result[1] = GROUP_END;
        }
        return result;
    }

    /**
     * Writes the elements required to render an oval.
     */
    public static void writeOval( MemoryStream w, int l, int t, int dX, int dY, int border, int backColor ) {
        w.write( ELLIPSE_START );
        writeFillAndStroke( w, backColor, border );
        writeEllipseAttributes( w, l, t, dX, dY );
        w.write( SELF_CLOSE );
    }

    /**
     * Writes the elements required to start the page.
     * 
     * @param w The stream of this page
     * @param docScope The entire document scope
     * @param isMainReport true for the main report
     * @param pageWidthInTwips the page width
     * @param pageHeightInTwips the page height
     * @param engine the engine to get the metadata for
     */
    public static void writePage( MemoryStream w, MemoryStream docScope, boolean isMainReport, int pageWidthInTwips, int pageHeightInTwips, @Nonnull Engine engine ) {
        if( isMainReport ) {
            w.reset();

            docScope.write( SVG_DOCTYPE );

            w.write( SVG_HEADER );
            w.write( WIDTH_ATTR );
            w.writeFloatAsString( pageWidthInTwips / 567F );
            w.write( CM_UNIT_QUOTE );
            w.write( HEIGHT_ATTR );
            w.writeFloatAsString( pageHeightInTwips / 567F );
            w.write( CM_UNIT_QUOTE );
            w.writeASCII( " viewBox=\"0 0 " + pageWidthInTwips + " " + pageHeightInTwips + "\"" );
            w.write( TAG_CLOSE );

            writeMetadata( w, engine );

            w.write( DEFS_START );
            w.write( DROP_SHADOW_FILTER );
            w.write( DEFS_END );
        } else {
            docScope.write( GROUP_START );
            docScope.write( TAG_CLOSE );
            docScope.write( GROUP_END );
        }
    }

    /**
     * Write all matching metadata from {@link SvgMetadataProvider}.
     * 
     * @param w the target stream
     * @param engine the engine to get the metadata for
     */
    private static void writeMetadata( @Nonnull MemoryStream w, @Nonnull Engine engine ) {
        boolean hasMetadata = false;
        for( @Nonnull
        SvgMetadataProvider provider : METADATA_PROVIDERS ) {
            List<@Nonnull SvgMetadata> list;
            try {
                list = provider.get( engine );
            } catch( Throwable e ) {
                BaseUtils.error( e );
                continue;
            }
            if( !list.isEmpty() && !hasMetadata ) {
                hasMetadata = true;
                w.write( METADATA_START );
            }
            for( @Nonnull
            SvgMetadata md : list ) {
                String prefix = md.getPrefix();

                // <
                w.write( '<' );
                // prefix:
                if( prefix != null ) {
                    writeUtf8String( w, prefix );
                    w.write( ':' );
                }
                // localName
                String localName = md.getLocalName();
                writeUtf8String( w, localName );
                String namespaceUri = md.getNamespaceUri();
                if( namespaceUri != null && prefix != null ) {
                    // xmlns:prefix="namespaceUri"
                    w.write( ' ' );
                    writeUtf8String( w, "xmlns" );
                    w.write( ':' );
                    writeUtf8String( w, prefix );
                    w.write( '=' );
                    w.write( '"' );
                    writeUtf8String( w, namespaceUri );
                    w.write( '"' );
                }
                // >
                w.write( TAG_CLOSE );

                writeUtf8String( w, md.getValue() );

                // </
                w.write( '<' );
                w.write( '/' );
                // prefix:
                if( prefix != null ) {
                    writeUtf8String( w, prefix );
                    w.write( ':' );
                }
                // localName
                writeUtf8String( w, md.getLocalName() );
                // >
                w.write( TAG_CLOSE );
            }
        }
        if( hasMetadata ) {
            w.write( METADATA_END );
        }
    }

    /**
     * Writes the elements required to end the page.
     */
    public static void writePageFooter( MemoryStream w ) {
        w.write( SVG_END );
    }

    private static void writePaintAttribute( MemoryStream w, byte[] attrName, Paint paint ) {
        if( paint == null || paint instanceof Color ) {
            Color color = (Color)paint;
            writeAwtColorAttribute( w, attrName, color );
        } else if( paint instanceof GradientPaint ) {
            GradientPaint gPaint = (GradientPaint)paint;
            writeAwtColorAttribute( w, attrName, gPaint.getColor1() );
        } else if( paint instanceof TexturePaint ) {
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() );
        } else {
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() );
        }
    }

    /**
     * Writes the elements associated with the specified PathIterator. A programmer may need to obtain this iterator
     * from a Java.awt.geom.Rectangle2D,Java.awt.geom.Shape, etc.
     * 
     * @param w
     *            A MemoryStream to which the SVG path elements are written.
     * @param pathIterator
     *            The PathIterator for this path.
     * @param fillPaint
     *            The fill paint.
     * @param fcPaint
     *            The stroke paint.
     */
    public static void writePath( MemoryStream w, PathIterator pathIterator, Paint fillPaint, Paint fcPaint ) {
        w.write( PATH_START );
        writePathData( w, pathIterator );
        w.write( QUOTE );
        writePaintFillAndStroke( w, fillPaint, fcPaint );

        w.write( SELF_CLOSE );
    }

    private static void writePathData( MemoryStream w, PathIterator pathIterator ) {
        float[] workArray = new float[6];
        while( !pathIterator.isDone() ) {
            int segmentType = pathIterator.currentSegment( workArray );
            pathIterator.next();
            switch( segmentType ) {
            case PathIterator.SEG_MOVETO:
                writeMoveToPoint( w, workArray[0], workArray[1] );
                break;
            case PathIterator.SEG_LINETO:
                writeLineToPoint( w, workArray[0], workArray[1] );
                break;
            case PathIterator.SEG_QUADTO:
                writeQuadTo( w, workArray );
                break;
            case PathIterator.SEG_CUBICTO:
                writeCurveTo( w, workArray );
                break;
            case PathIterator.SEG_CLOSE:
                w.write( CLOSE_PATH );
                break;
            default:
                break;
            }
        }
    }

    private static void writeQuadTo( MemoryStream w, float[] values ) {
        w.write( QUAD_TO );

        writePoint( w, values[0], values[1] );

        w.write( SPACE );
        writePoint( w, values[2], values[3] );
    }

    /**
     * Writes the elements required to render the supplied rectangle.
     * 
     * @param w
     *            A MemoryStream to which the SVG rectangle elements are written.
     * @param l
     *            The left of the rectangle to draw.
     * @param t
     *            The top of the rectangle to draw.
     * @param dX
     *            The width of the rectangle to draw.
     * @param dY
     *            The height of the rectangle to draw.
     * @param border
     *            The border color for the rectangle.
     * @param backColor
     *            The background color for the rectangle.
     */
    public static void writeRect( MemoryStream w, int l, int t, int dX, int dY, int border, int backColor ) {
        writeRect( w, l, t, dX, dY, 20, 1, border, backColor, 0, 0 );
    }

    /**
     * Writes the elements required to render the supplied rectangle. Nothing is written if both colors are
     * transparent.
     * 
     * @param w
     *            A MemoryStream to which the SVG rectangle elements are written.
     * @param l
     *            The left of the rectangle to draw.
     * @param t
     *            The top of the rectangle to draw.
     * @param dX
     *            The width of the rectangle to draw.
     * @param dY
     *            The height of the rectangle to draw.
     * @param lineWeight
     *            The border weight of the rectangle to draw.
     * @param lineStyle
     *            The line style; 3 and 4 are dashed styles.
     * @param fc
     *            The border color for the rectangle.
     * @param backColor
     *            The background color for the rectangle.
     * @param rx
     *            An optional rounded-corner curve X axis radius.
     * @param ry
     *            An optional rounded-corner curve Y axis radius.
     */
    public static void writeRect( MemoryStream w, int l, int t, int dX, int dY, int lineWeight, int lineStyle, int fc,
                                  int backColor, int rx, int ry ) {
        if( ColorUtils.getAlpha( fc ) != 0 || ColorUtils.getAlpha( backColor ) != 0 ) {

            if( lineWeight < 1 ) {
                lineWeight = 1;
            }
            w.write( RECT_START );
            writeNamedInt( w, X_ATTR, l );
            writeNamedInt( w, Y_ATTR, t );
            writeNamedInt( w, WIDTH_ATTR, dX );
            writeNamedInt( w, HEIGHT_ATTR, dY );
            writeNamedInt( w, STROKE_WIDTH_ATTR, lineWeight );
            writeDashStyle( w, lineStyle );
            writeFillAndStroke( w, backColor, fc );
            if( rx > 0 ) {
                writeNamedInt( w, RX_ATTR, rx );
            }
            if( ry > 0 ) {
                writeNamedInt( w, RY_ATTR, ry );
            }
            w.write( SELF_CLOSE );
        }
    }

    private static void writeRectAttributes( MemoryStream w, int l, int t, int dX, int dY ) {
        writeNamedInt( w, X_ATTR, l );
        writeNamedInt( w, Y_ATTR, t );
        writeNamedInt( w, WIDTH_ATTR, dX );
        writeNamedInt( w, HEIGHT_ATTR, dY );
    }

    /**
     * Writes the elements required to render the supplied string.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the string are written.
     * @param text
     *            The string to draw.
     * @param x
     *            The x-axis coordinate for the string.
     * @param y
     *            The y-axis coordinate for the string.
     * @param rotationDegrees
     *            The rotation in degrees of the string to draw.
     * @param f
     *            The font to use when rendering this string.
     * @param fc
     *            The foreground color for this string.
     */
    public static void writeRotateString( MemoryStream w, String text, int x, int y, int rotationDegrees, Font f,
                                          int fc ) {
        writeRotateString( w, text, x, y, rotationDegrees, f.getName(), f.getStyle(), f.getSize(), fc );
    }

    /**
     * Writes the elements required to render the supplied string.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the string are written.
     * @param text
     *            The string to draw.
     * @param x
     *            The x-axis coordinate for the string.
     * @param y
     *            The y-axis coordinate for the string.
     * @param rotationDegrees
     *            The rotation in degrees of the string to draw.
     * @param font
     *            The font to use when rendering this string.
     */
    public static void writeRotateString( MemoryStream w, String text, int x, int y, int rotationDegrees,
                                          FontContext font ) {
        int fontColor = font.getColor();
        FontLayout fontLayout = font.getFontLayout();
        int fontSize = fontLayout.getSizeTwips();
        writeRotateString( w, text, x, y, rotationDegrees, fontLayout.getName(), font.getCcStyle(), fontSize, fontColor );
    }

    /**
     * Writes the elements required to render the supplied string.
     * 
     * @param w
     *            A MemoryStream to which the SVG elements for the string are written.
     * @param text
     *            The string to draw.
     * @param x
     *            The x-axix coordinate for the string.
     * @param y
     *            The y-axix coordinate for the string.
     * @param rotation
     *            The rotation in degrees of the string to draw.
     * @param faceName
     *            The font name.
     * @param fontStyle
     *            A set of style flags for the string. Flags currently in use are strikethrough, underline, bold, and
     *            italics.
     * @param fontSize
     *            The point size of the font based on twips, twentieths of a printer's point. (20 twips = 1 pt)
     * @param fontColor
     *            The foreground color for this string.
     */
    @SuppressWarnings( "null" )
    public static void writeRotateString( MemoryStream w, String text, int x, int y, int rotation, String faceName,
                                          int fontStyle, int fontSize, int fontColor ) {
        byte[][] grStrtEnd = writeTextStart( w, x, y, rotation, faceName, fontStyle, fontSize, fontColor );
        // remove all Null chars
        text = text.replaceAll( "\u0000", "" );
        writeUtf8String( w, text );
        writeBytes( w, grStrtEnd );
    }

    /**
     * Writes the elements required for the supplied clip path.
     * <p>
     * Size and position of the clip must include any border weight and allow for shadow offset.
     * 
     * @param w
     *            A MemoryStream to which the SVG shadow clip path elements are written.
     * @param name
     *            A name for the ID of the shadow clip path.
     * @param l
     *            The left of the rectangle to clip.
     * @param t
     *            The top of the rectangle to clip.
     * @param dX
     *            The width of the rectangle to clip.
     * @param dY
     *            The height of the rectangle to clip.
     * @param rx
     *            The optional rounded-corner curve X axis radius.
     * @param ry
     *            The optional rounded-corner curve Y axis radius.
     * @return A byte array containing the finishing byte array for this shadow clip path.
     */
    public static byte[] writeShadowClip( MemoryStream w, String name, int l, int t, int dX, int dY, int rx, int ry ) {
        byte[][] grStrtEnd = writeClipPathStart( w, name );
        w.write( PATH_START );

        int weightAdjust = 15;
        int shadowLevel = 75;

        RectangularShape insideRect;
        RectangularShape shadowRect;
        if( rx > 0 || ry > 0 ) {
            insideRect = new RoundRectangle2D.Float( l - weightAdjust, t - weightAdjust, dX, dY, rx, ry );
            shadowRect = new RoundRectangle2D.Float( l + shadowLevel, t + shadowLevel, dX, dY, rx, ry );
        } else {
            insideRect = new Rectangle2D.Float( l - weightAdjust, t - weightAdjust, dX, dY );
            shadowRect = new Rectangle2D.Float( l + shadowLevel, t + shadowLevel, dX, dY );
        }

        Area shadow = new Area( shadowRect );
        shadow.subtract( new Area( insideRect ) );
        PathIterator pathIterator = shadow.getPathIterator( null );

        writePathData( w, pathIterator );

        w.write( QUOTE );
        w.write( SELF_CLOSE );

        writeBytes( w, grStrtEnd );

        return GROUP_END;
    }

    private static void writeUtf8String( MemoryStream w, String str ) {
        byte[] buf = toUtf8Bytes( str );
        w.write( buf );

    }

    private static void writeTranslateRotate( MemoryStream w, int tx, int ty, int rotationDegrees ) {

        if( tx != 0 || ty != 0 || rotationDegrees != 0 ) {
            w.write( TRANSFORM_ATTR );
            w.write( TRANSLATE_START );
            writeIntPoint( w, tx, ty );
            w.write( PAREN_CLOSE );

            if( rotationDegrees != 0 ) {
                w.write( ROTATE_START );
                w.writeIntAsString( 360 - rotationDegrees );
                w.write( PAREN_CLOSE );
            }

            w.write( QUOTE );
        }
    }

    private static void writeMatrixAttribute( MemoryStream bldr, AffineTransform tx ) {
        if( !tx.isIdentity() ) {
            bldr.write( TRANSFORM_ATTR );
            bldr.write( "matrix(".getBytes() );

            double[] matrixValues = new double[6];
            tx.getMatrix( matrixValues );
            bldr.writeDoubleAsString( matrixValues[0], 6 );
            for( int i = 1; i < matrixValues.length; i++ ) {
                double value = matrixValues[i];
                bldr.write( COMMA );
                bldr.writeDoubleAsString( value, 6 );
            }

            bldr.write( PAREN_CLOSE );
            bldr.write( QUOTE );
        }
    }

    /**
     * Writes a border with optional drop shadow.
     * 
     * @param w
     *            A MemoryStream to which the SVG border elements are written.
     * @param borderProps
     *            The border properties.
     * @param l
     *            The left of the rectangle and border to draw.
     * @param t
     *            The top of the rectangle and border to draw.
     * @param dX
     *            The width of the rectangle and border to draw.
     * @param dY
     *            The height of the rectangle and border to draw.
     * @param lineWidth
     *            The width of the border lines.
     * @param clipName
     *            The name to use for the clip if this border has a drop shadow.
     */
    public static void writeBorderAndShadow( MemoryStream w, BorderProperties borderProps, int l, int t, int dX, int dY,
                                             int lineWidth, String clipName ) {
        int backColor = BorderMath.getBackColor( borderProps );

        int lineStyle = 0;
        int lineStyleBottom = borderProps.getBottomLineStyle();
        int lineStyleTop = borderProps.getTopLineStyle();
        int lineStyleRight = borderProps.getRightLineStyle();
        int lineStyleLeft = borderProps.getLeftLineStyle();

        int inset2 = (int)( ( (long)lineWidth ) / 2 );
        int inset4 = lineWidth * 2;
        int lT = 0;
        int rT = 0;
        int tT = 0;
        int bT = 0;
        if( lineStyleRight != lineStyle ) {
            rT = inset2;
        }
        if( lineStyleTop != lineStyle ) {
            tT = inset2;
        }
        if( lineStyleLeft != lineStyle ) {
            lT = inset2;
        }
        if( lineStyleBottom != lineStyle ) {
            bT = inset2;
        }
        boolean isDouble = lineStyleTop == 2;
        if( isDouble ) {
            tT = tT + inset4;
        }
        isDouble = lineStyleRight == 2;
        if( isDouble ) {
            rT = rT + inset4;
        }
        isDouble = lineStyleLeft == 2;
        if( isDouble ) {
            lT = lT + inset4;
        }
        isDouble = lineStyleBottom == 2;
        if( isDouble ) {
            bT = bT + inset4;
        }

        dX = dX + lT + rT;
        dY = dY + tT + bT;
        l = l - lT;
        int lL = l + lT;
        t = t - tT;
        int bT1 = t + tT;
        int l1 = l + dX;
        int rL = l1 - rT;
        int t2 = t + dY;
        int bR = t2 - bT;

        writeRect( w, lL, bT1, dX - rT - lT + inset2, dY - bT - tT + inset2, -1, backColor );

        int borderColor = borderProps.getForeColor();
        int shadowColor = borderColor;
        if( borderColor != -1 ) {
            Color color = ColorUtils.toJavaColor( borderColor );
            color = new Color( color.getRed(), color.getGreen(), color.getBlue(), 128 );
            shadowColor = ColorUtils.toCcColor( color );
        }

        // A double line is drawn as two single lines.
        if( lineStyleTop == 2 ) {
            writeLine( w, l, t, l1, t, 1, lineWidth, borderColor );
            writeLine( w, lL, bT1, rL, bT1, 1, lineWidth, borderColor );
        } else {
            writeLine( w, l, t, l1, t, lineStyleTop, lineWidth, borderColor );
        }
        // A double line is drawn as two single lines.
        if( lineStyleLeft == 2 ) {
            writeLine( w, l, t, l, t2, 1, lineWidth, borderColor );
            writeLine( w, lL, bT1, lL, bR, 1, lineWidth, borderColor );
        } else {
            writeLine( w, l, t, l, t2, lineStyleLeft, lineWidth, borderColor );
        }
        // A double line is drawn as two single lines.
        if( lineStyleBottom == 2 ) {
            writeLine( w, l, t2, l1, t2, 1, lineWidth, borderColor );
            writeLine( w, lL, bR, rL, bR, 1, lineWidth, borderColor );
        } else {
            writeLine( w, l, t2, l1, t2, lineStyleBottom, lineWidth, borderColor );
        }
        // A double line is drawn as two single lines.
        if( lineStyleRight == 2 ) {
            writeLine( w, l1, t, l1, t2, 1, lineWidth, borderColor );
            writeLine( w, rL, bT1, rL, bR, 1, lineWidth, borderColor );
        } else {
            writeLine( w, l1, t, l1, t2, lineStyleRight, lineWidth, borderColor );
        }

        if( borderProps.isDropShadow() ) {
            byte[] endBytes = writeShadowClip( w, clipName, l, t, dX + inset2, dY + inset2, 0, 0 );
            writeDropShadow( w, l, t, dX, dY, shadowColor, 0, 0 );

            w.write( endBytes );
        }
    }

    public static void writeStartTransform( MemoryStream bldr, AffineTransform tx ) {
        bldr.write( GROUP_START );
        writeMatrixAttribute( bldr, tx );
        bldr.write( TAG_CLOSE );
    }

    public static void writeEndTransform( MemoryStream bldr ) {
        bldr.write( GROUP_END );
    }

    /**
     * Returns the autoRefresh Attribute or -1.
     * 
     * @param properties the properties with the "autorefresh" value
     * @return the "autorefresh" value divided by 1000, or -1 if it is missing or not a number
     */
    public static int getAutoRefresh( Properties properties ) {
        int autorefresh = -1;
        String autoRefreshProp = properties.getProperty( "autorefresh" );
        if( autoRefreshProp != null ) {
            try {
                autorefresh = Integer.parseInt( autoRefreshProp );
                autorefresh = autorefresh / 1000;
            } catch( NumberFormatException e ) {
                // ignore
            }
        }
        return autorefresh;
    }
}
