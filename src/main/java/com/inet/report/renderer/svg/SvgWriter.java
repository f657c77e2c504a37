/*
 * Builds an SVG document from drawing calls: filled and stroked shapes, plain and attributed text,
 * images, and groups that carry a transform and a clip. Output is assembled in three in-memory
 * buffers. The defs buffer holds the svg header plus clip paths, gradients and image patterns. The
 * style buffer collects CSS classes for fonts, fills and strokes, and the body buffer holds the
 * drawn elements that refer to those classes and ids. Maps from fonts, paints, strokes and clips
 * to names already written let repeated uses share one definition, and a single counter numbers
 * the paint, stroke, gradient and pattern ids. After construction, callers may draw in any order;
 * dispose, which writeTo also runs, closes the style, the defs, any open group and the svg
 * element, and writeTo then emits the defs buffer followed by the body buffer.
 */
package com.inet.report.renderer.svg;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The main part of the SVG creation that send the drawing events to the underlying stream.
 */
class SvgWriter {

    /**
     * Text characters go through this writer, which wraps bodyStream; all markup is written to
     * bodyStream directly, so both end up interleaved in the same buffer.
     */
    private final UTF8StreamWriter bodyWriter;
    /**
     * Receives the drawn elements, in call order, plus the closing group and svg tags added by
     * dispose.
     */
    private final MemoryStream bodyStream;
    /**
     * Starts with the svg start tag and the opened defs element; clip paths, gradients and
     * patterns are appended here as they are first needed, and at dispose the style buffer and the
     * closing defs tag follow.
     */
    private final MemoryStream defsStream;
    /**
     * Holds the CSS rules inside an opened style element; it is copied into defsStream only at
     * dispose, so rules can keep being added while the body is drawn.
     */
    private final MemoryStream styleStream;

    /**
     * Stays 0 until dispose has run, which is how dispose detects whether the document is already
     * completed; writeTo emits only this many body bytes.
     */
    private int bodyLength;

    /**
     * Size of defsStream at dispose; writeTo emits only this many bytes, so anything written to
     * defs after dispose is left out.
     */
    private int defsLength;

    /**
     * Key is the font name, size, italic flag and WEIGHT attribute joined into one string; value
     * is the CSS class "f" plus the map size at creation, so the first font gets f0.
     */
    private HashMap<String, String> fontClassNames = new HashMap<>();

    /**
     * Maps a paint to its CSS class name. Paint, stroke, gradient and pattern ids use refCount as
     * their index.
     */
    private HashMap<Paint, byte[]> paintRefs = new HashMap<>();
    /**
     * strokeRefs and strokePaints are updated together; a stroke class is reused only when both
     * the stroke and its paint match the last entry for that stroke.
     */
    private HashMap<Stroke, byte[]> strokeRefs = new HashMap<>();
    private HashMap<Stroke, Paint> strokePaints = new HashMap<>();
    private int refCount;
    /**
     * Clip ids are numbered by this map's size, independent of refCount.
     */
    private HashMap<Shape, String> clipRefs = new HashMap<>();

    /**
     * Null means no group element is open yet; once beginGroup has written a group it holds a copy
     * of that group's transform, so later changes by the caller to its own object do not affect
     * the comparison.
     */
    private AffineTransform currentTransform;
    private Shape currentClip;

    /**
     * Create a new SVG writer with the given document size. The size should be defined in points.
     *
     * @param width document width
     * @param height document height
     * @param zoom the number of size units per centimeter of the output size
     */
    SvgWriter( float width, float height, float zoom ) {
        // Body output must be separate from defs because definitions are discovered while drawing
        // but have to precede their uses in the output.
        bodyStream = new MemoryStream();
        bodyWriter = new UTF8StreamWriter( bodyStream );

        defsStream = new MemoryStream();
        defsStream.write( svgHeader );
        defsStream.write( widthAttr );
        // The physical size is width / zoom centimetres; for example width 600 with zoom 30 gives
        // a document 20cm wide.
        defsStream.writeFloatAsString( width / zoom );
        defsStream.write( cmUnitSuffix );
        defsStream.write( heightAttr );
        defsStream.writeFloatAsString( height / zoom );
        defsStream.write( cmUnitSuffix );
        // the view box maps the user units to the unscaled size
        defsStream.write( viewBoxAttr );
        // With viewBox 0 0 width height, one user unit maps to 1/zoom cm, so drawing coordinates
        // can stay in the unscaled size units.
        defsStream.writeFloatAsString( width );
        defsStream.write( ' ' );
        defsStream.writeFloatAsString( height );
        defsStream.write( '"' );
        defsStream.write( '>' );
        // The defs element stays open until dispose, so definitions added during drawing land
        // inside it.
        defsStream.write( defsStart );

        styleStream = new MemoryStream();
        styleStream.write( styleStart );
    }

    /**
     * Writes the SVG string into stream.
     *
     * @param outputStream the output stream
     * @throws IOException If writing fails.
     */
    void writeTo( OutputStream outputStream ) throws IOException {
        // Finishing first guarantees the recorded lengths are set; on a later call dispose does
        // nothing and the same bytes are written again.
        dispose();
        defsStream.writeTo( outputStream, 0, defsLength );
        bodyStream.writeTo( outputStream, 0, bodyLength );
    }

    /**
     * Close all XML elements, make the result valid.
     */
    void dispose() {
        // After the first run bodyLength is the non-zero body size, so repeated calls do not
        // append the closing tags twice.
        if( bodyLength == 0 ) { // not yet completed?
            // The CSS rules are placed at the end of defs, after every gradient and pattern
            // definition collected so far.
            styleStream.writeTo( defsStream );
            defsStream.write( styleEnd );
            defsStream.write( defsEnd );
            defsLength = defsStream.size();
            // A non-null transform means beginGroup has left a group element open that must be
            // closed before the svg footer.
            if( currentTransform != null ) {
                bodyStream.writeASCII( "</g>" );
            }
            bodyStream.write( svgFooter );
            bodyLength = bodyStream.size();
        }
    }

    /**
     * Create a new grouping that defines the translation and clipping for all following statements.
     *
     * @param transform the AffineTransform for the group
     * @param clip the clipping path in the coordinates transformed by transform
     */
    void beginGroup( AffineTransform transform, Shape clip ) {
        // Skips a new group when clip and transform are unchanged; with no group open yet, an
        // identity transform with the same clip (initially null) also needs no group. Note
        // currentTransform null makes transform.equals false, so the identity check is the only
        // path to skipping then.
        if( Objects.equals( currentClip, clip ) && (currentTransform == null && transform.isIdentity() || transform.equals( currentTransform )) ) {
            return;
        }
        // Groups are not nested: the previous group is closed before the next one opens.
        if( currentTransform != null ) {
            bodyStream.writeASCII( "</g>" );
        }
        bodyStream.writeASCII( "<g" );
        // getType returns exactly TYPE_TRANSLATION only for a pure translation, for example
        // translate(10,20); any combination with scale, rotation or flip falls to the matrix form.
        switch( transform.getType() ) {
            case AffineTransform.TYPE_IDENTITY:
                break;
            case AffineTransform.TYPE_TRANSLATION:
                bodyStream.writeASCII( " transform=\"translate(" );
                bodyStream.writeDoubleAsString( transform.getTranslateX(), 6 );
                bodyStream.write( ',' );
                bodyStream.writeDoubleAsString( transform.getTranslateY(), 6 );
                bodyStream.write( ')' );
                bodyStream.write( '"' );
                break;
            default:
                bodyStream.writeASCII( " transform=\"matrix(" );
                double[] matrix = new double[6];
                // getMatrix fills m00, m10, m01, m11, m02, m12, which is the same a,b,c,d,e,f
                // order that SVG's matrix() expects.
                transform.getMatrix( matrix );
                for( int i = 0; i < 6; i++ ) {
                    if( i > 0 ) {
                        bodyStream.write( ',' );
                    }
                    bodyStream.writeDoubleAsString( matrix[i], 6 );
                }
                bodyStream.write( ')' );
                bodyStream.write( '"' );
                break;
        }
        // Equal clip shapes share one clipPath definition through clipRefs, keyed by the shape's
        // equals and hashCode.
        if( clip != null ) {
            String ref = clipRefs.get( clip );
            if( ref == null ) {
                ref = defineClipPath( clip );
                clipRefs.put( clip, ref );
            }
            bodyStream.writeASCII( " clip-path=\"url(#" );
            bodyStream.writeASCII( ref );
            bodyStream.write( ')' );
            bodyStream.write( '"' );
        }
        bodyStream.write( '>' );
        // The copy keeps later comparisons independent of the caller's mutable transform object.
        currentTransform = new AffineTransform( transform );
        currentClip = clip;
    }

    /**
     * Writes a clipPath element into defs and returns its id. Because it is called before the id
     * is stored in clipRefs, the map size is the count of earlier clips, so the first clip is C0
     * and the next C1. The path uses the shape's untransformed coordinates, so it is interpreted
     * in the group's coordinate system.
     */
    private String defineClipPath( Shape clip ) {
        String ref = "C" + clipRefs.size();
        defsStream.writeASCII( "<clipPath id=\"" );
        defsStream.writeASCII( ref );
        defsStream.write( '"' );
        defsStream.write( '>' );
        writePathOf( defsStream, clip );
        // writePathData ends after the d attribute, so the path element is closed here before the
        // clipPath element.
        defsStream.write( '/' );
        defsStream.write( '>' );
        defsStream.writeASCII( "</clipPath>" );
        return ref;
    }

    /**
     * Draw text with different attributes (mainly fonts)
     *
     * @param iterator the text source
     * @param x the left x-coord
     * @param y the base-line y-coord
     * @param paint the paint
     */
    void drawAttributedText( AttributedCharacterIterator iterator, float x, float y, Paint paint ) {
        // Indices from the iterator are absolute; every run offset below is made relative to begin
        // so it can index the copied text.
        int begin = iterator.getBeginIndex();
        int end = iterator.getEndIndex();
        if( begin == end ) {
            return;
        }

        double[] trackingOffsets = null;
        int length = end - begin;
        iterator.first();
        StringBuilder text = new StringBuilder(length);
        // The whole text is copied first so runs can later be written by offset without moving the
        // iterator back.
        for( char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next() ) {
            text.append( ch );
        }
        iterator.first();

        List<TextRun> runs = new ArrayList<>();
        // Each pass covers one run of equal attributes: getRunLimit gives the absolute end of the
        // run at the current position, and setIndex at the end moves the iterator to the next
        // run's start, so i advances from run to run until it reaches length.
        for( int i = 0; i < length; ) {
            TextRun run = new TextRun();
            run.offset = i;
            i = run.endIndex = iterator.getRunLimit() - begin;
            run.font = (Font)iterator.getAttribute( TextAttribute.FONT );
            if( run.font == null ) {
                // With no FONT attribute the font is derived from the run's remaining attributes.
                run.font = Font.getFont( iterator.getAttributes() );
            }
            Object tracking = run.font.getAttributes().get( TextAttribute.TRACKING );
            if( tracking instanceof Number ) {
                // Tracking is relative to the font size; for example tracking 0.1 at size 10 gives
                // an extra 1 unit per character. Only positive values are recorded, and the array
                // is created lazily on the first such run.
                double trackingOffset = ((Number)tracking).doubleValue() * run.font.getSize2D();
                if( trackingOffset > 0 ) {
                    if( trackingOffsets == null ) {
                        trackingOffsets = new double[length];
                    }
                    Arrays.fill( trackingOffsets, run.offset, run.endIndex, trackingOffset );
                }
            }
            runs.add( run );
            iterator.setIndex( begin + i );
        }
        // The first run's font becomes the class of the text element itself; later runs only need
        // a tspan when their class differs.
        Font firstFont = runs.get( 0 ).font;
        String fontName = fontClassName( firstFont );

        Rectangle bounds = null;
        // Only raster-pattern paints need bounds; the text bounds are measured with the first font
        // and placed with their corner at the truncated x and y.
        if( isCustomPaint( paint ) ) {
            FontRenderContext fontRenderContext = new FontRenderContext( null, true, true );
            bounds = firstFont.getStringBounds( text.toString(), fontRenderContext ).getBounds();
            bounds.x = (int)x;
            bounds.y = (int)y;
        }
        writeTextOpen( x, y, firstFont, paint, bounds );
        // dx shifts each glyph relative to the previous one: the first value is 0 and value i+1 is
        // the offset of character i. For three characters with offset 1 each, the attribute is
        // dx="0 1 1".
        if( trackingOffsets != null ) {
            // find the offsets from the given tracking attribute
            bodyStream.writeASCII( " dx=\"0" );
            for( int i = 0; i < trackingOffsets.length - 1; i++ ) {
                bodyStream.write( ' ' );
                bodyStream.writeDoubleAsString( trackingOffsets[i], 4 );
                iterator.next();
            }
            bodyStream.write( '"' );
        }
        bodyStream.write( '>' );
        // Runs that share the text element's class are written inline without a tspan; the others
        // each get their own tspan with that run's class.
        for( int i = 0; i < runs.size(); i++ ) {
            TextRun run = runs.get( i );
            if( i > 0 && !fontName.equals( fontClassName( run.font ) ) ) {
                // we need to add a span
                bodyStream.writeASCII( "<tspan class=\"" );
                bodyStream.writeASCII( fontClassName( run.font ) );
                bodyStream.write( '"' );
                bodyStream.write( '>' );
                writeEscapedChars( text, run.offset, run.endIndex );
                bodyStream.writeASCII( "</tspan>" );
            } else {
                writeEscapedChars( text, run.offset, run.endIndex );
            }
        }
        bodyStream.writeASCII( "</text>" );
    }

    /**
     * Writes the opening text tag up to its class attribute but leaves the tag unclosed, so
     * callers can still add a dx attribute before writing the closing bracket. x and y are omitted
     * when 0, the SVG default. The class attribute combines the font class and the paint class
     * separated by a space, and shape is only used when the paint must be rasterized.
     */
    private void writeTextOpen( float x, float y, Font font, Paint paint, Shape shape ) {
        bodyStream.writeASCII( "<text" );
        if( x != 0 ) {
            bodyStream.write( xAttr );
            bodyStream.writeFloatAsString( x );
            bodyStream.write( '"' );
        }
        if( y != 0 ) {
            bodyStream.write( yAttr );
            bodyStream.writeFloatAsString( y );
            bodyStream.write( '"' );
        }
        bodyStream.writeASCII( " class=\"" );
        bodyStream.writeASCII( fontClassName( font ) );
        bodyStream.write( ' ' );
        bodyStream.write( paintRef( paint, shape ) );
        bodyStream.write( '"' );
    }

    /**
     * Draw a single line of text.
     *
     * @param content the text
     * @param x the left x-coord
     * @param y the base-line y-coord
     * @param font the font
     * @param paint the paint
     */
    void drawText( CharSequence content, float x, float y, Font font, Paint paint ) {
        Rectangle bounds = null;
        // Same bounds rule as in drawAttributedText: only paints other than colors, gradients and
        // textures need the measured area.
        if( isCustomPaint( paint ) ) {
            FontRenderContext fontRenderContext = new FontRenderContext( null, true, true );
            bounds = font.getStringBounds( content.toString(), fontRenderContext ).getBounds();
            bounds.x = (int)x;
            bounds.y = (int)y;
        }
        writeTextOpen( x, y, font, paint, bounds );
        int length = content.length();
        // Unlike the attributed variant, any non-zero tracking, including a negative one, produces
        // offsets, and the same offset applies between every pair of characters.
        Object tracking = font.getAttributes().get( TextAttribute.TRACKING );
        if( tracking instanceof Number ) {
            double trackingValue = ((Number)tracking).doubleValue();
            if( trackingValue != 0 ) {
                trackingValue *= font.getSize2D();
                bodyStream.writeASCII( " dx=\"0" );
                // Writes length - 1 values after the leading 0; for example 4 characters, tracking
                // 0.05 and size 12 give dx="0 0.6 0.6 0.6".
                for( int i = 1; i < length; i++ ) {
                    bodyStream.write( ' ' );
                    bodyStream.writeDoubleAsString( trackingValue, 4 );
                }
                bodyStream.write( '"' );
            }
        }
        bodyStream.write( '>' );
        writeEscapedChars( content, 0, length );
        bodyStream.writeASCII( "</text>" );
    }

    /**
     * Writes characters start to end - 1 into the body through the UTF-8 writer. Markup and
     * line-break characters become numeric character references so they survive inside text
     * content, and NUL characters are dropped. An IOException is logged through BaseUtils.error
     * and not rethrown, so drawing continues with the text cut short.
     */
    private void writeEscapedChars( CharSequence content, int start, int end ) {
        try {
            for( int i = start; i < end; i++ ) {
                char next = content.charAt( i );
                switch( next ) {
                    case '"':
                        bodyWriter.write( "&#34;" );
                        break;
                    case '&':
                        bodyWriter.write( "&#38;" );
                        break;
                    case '\'':
                        bodyWriter.write( "&#39;" );
                        break;
                    case '<':
                        bodyWriter.write( "&#60;" );
                        break;
                    case '>':
                        bodyWriter.write( "&#62;" );
                        break;
                    case '\r':
                        bodyWriter.write( "&#13;" );
                        break;
                    case '\n':
                        bodyWriter.write( "&#10;" );
                        break;
                    case 0:
                        break;
                    default:
                        bodyWriter.write( next );
                        break;
                }
            }
            // Called once after the whole range, before the caller writes markup straight to
            // bodyStream again.
            bodyWriter.flushSurrogate();
        } catch( IOException ex ) {
            BaseUtils.error( ex );
        }
    }

    /**
     * Returns the CSS class for a font and, the first time a key is seen, appends the rule for it
     * to the style buffer. Two fonts that match in name, size, italic flag and WEIGHT attribute
     * share one class, because the key is only those four values joined into a string.
     */
    private String fontClassName( Font font ) {
        Object weightValue = font.getAttributes().get( TextAttribute.WEIGHT );
        String key = font.getName() + font.getSize2D() + font.isItalic() + weightValue;
        String name = fontClassNames.get( key );
        if( name == null ) {
            // new font class
            name = "f" + fontClassNames.size();
            styleStream.write( '.' );
            styleStream.writeASCII( name );
            styleStream.write( '{' );
            styleStream.write( fontFamilyProp );
            styleStream.write( '"' );
            styleStream.writeUTF8( font.getName() );
            styleStream.write( '"' );
            styleStream.write( ';' );
            styleStream.write( fontSizeProp );
            styleStream.writeFloatAsString( font.getSize2D() );
            styleStream.write( pxUnitSuffix );
            if( font.isItalic() ) {
                styleStream.write( fontItalicProp );
            }
            // font-weight is only written when the font carries a numeric WEIGHT attribute;
            // otherwise the CSS default applies.
            if( weightValue instanceof Number ) {
                styleStream.write( fontWeightProp );
                int weight = fontWeightValue( ((Number)weightValue).floatValue() );
                styleStream.writeIntAsString( weight );
                styleStream.write( ';' );
            }
            styleStream.write( '}' );
            fontClassNames.put( key, name );
        }
        return name;
    }

    /**
     * Maps a TextAttribute.WEIGHT value to a CSS font-weight.
     *
     * @param value the weight attribute value
     * @return the CSS font-weight
     */
    private static int fontWeightValue( float value ) {
        // Thresholds lie between the TextAttribute weight constants, so each constant maps to a
        // fixed CSS weight: WEIGHT_BOLD 2.0 lies in [1.875, 2.125) and gives 700, WEIGHT_REGULAR
        // 1.0 gives 400, and WEIGHT_SEMIBOLD 1.25 gives 500. The value 600 is never returned.
        if( value >= 2.625f ) {
            return 900;
        }
        if( value >= 2.125f ) {
            return 800;
        }
        if( value >= 1.875f ) {
            return 700;
        }
        if( value >= 1.125f ) {
            return 500;
        }
        if( value >= 0.9375f ) {
            return 400;
        }
        if( value >= 0.8125f ) {
            return 300;
        }
        if( value >= 0.625f ) {
            return 200;
        }
        return 100;
    }

    /**
     * Return a reference id to a previously defined Paint.
     *
     * @param paint the paint
     * @param usage in case the paint is a complex paint, this shape is needed to create
     * the pattern fill.
     * @return the reference to the CSS definition
     */
    private byte[] paintRef( Paint paint, Shape usage ) {
        // Cached classes are reused only for colors, gradients and textures. Any other paint is
        // rasterized over the area of the given shape, so it gets a new class on every call and
        // its map entry is overwritten each time.
        byte[] ref = paintRefs.get( paint );
        if( ref == null || isCustomPaint( paint ) ) {
            // The class uses refCount before the increment below, so a gradient or pattern that
            // writePaintDef defines in between receives the same number, for example p3 with g3.
            ref = BaseUtils.getBytes( "p" + refCount );
            styleStream.write( '.' );
            styleStream.write( ref );
            styleStream.write( '{' );
            styleStream.write( fillProp );
            writePaintDef( paint, usage );
            styleStream.write( ';' );
            styleStream.write( '}' );
            paintRefs.put( paint, ref );
            refCount++;
        }
        return ref;
    }

    /**
     * True for every paint that is not a Color or one of the four gradient or texture types,
     * including null; such paints are drawn as a raster pattern.
     */
    private static boolean isCustomPaint( Paint paint ) {
        return !(paint instanceof Color
                || paint instanceof GradientPaint
                || paint instanceof LinearGradientPaint
                || paint instanceof RadialGradientPaint
                || paint instanceof TexturePaint);
    }

    /**
     * Write the Paint definition (either a color or a url(#id) reference)
     *
     * @param paint the paint
     * @param usage the shape that will use this paint
     */
    private void writePaintDef( Paint paint, Shape usage ) {
        if( paint instanceof Color ) {
            // Colors are written inline; every other paint becomes a url reference to a definition
            // appended to defs.
            writeColor( styleStream, ((Color)paint).getRGB() );
            return;
        }
        final String refId;
        if( paint instanceof GradientPaint ) {
            refId = gradientPaintDef( (GradientPaint)paint );
        } else if( paint instanceof LinearGradientPaint ) {
            refId = linearGradientDef( (LinearGradientPaint)paint );
        } else if( paint instanceof RadialGradientPaint ) {
            refId = radialGradientDef( (RadialGradientPaint)paint );
        } else if( paint instanceof TexturePaint ) {
            refId = texturePaintDef( (TexturePaint)paint );
        } else {
            // other paints are rendered into a raster pattern
            Rectangle bounds = usage.getBounds();
            // The raster is rendered in device space of the current group transform, or identity
            // when no group is open, covering exactly the usage shape's integer bounds.
            AffineTransform transform = currentTransform != null ? currentTransform : new AffineTransform();
            PaintContext paintCtx = paint.createContext( ColorModel.getRGBdefault(), bounds, bounds, transform, new RenderingHints( null ) );
            WritableRaster raster = (WritableRaster)paintCtx.getRaster( bounds.x, bounds.y, bounds.width, bounds.height );
            // The raster is wrapped with the context's own color model so the pixels keep their
            // original layout before PNG encoding, and the pattern tile is placed at the same
            // bounds.
            refId = patternDef( new BufferedImage( paintCtx.getColorModel(), raster, false, null ), bounds );
        }
        styleStream.writeASCII( "url(#" );
        styleStream.writeASCII( refId );
        styleStream.write( ')' );
    }

    /**
     * Returns a CSS class with stroke: and the stroke's non-default properties. Only the last
     * paint seen for a stroke is remembered, so a stroke used with red, then blue, then red again
     * produces three classes. fillNone adds fill:none so shapes with an area are only outlined;
     * lines pass false because they have no area to fill.
     */
    private byte[] strokeRef( BasicStroke stroke, Paint paint, boolean fillNone, Shape usage ) {
        byte[] ref = strokeRefs.get( stroke );
        if( ref != null && Objects.equals( paint, strokePaints.get( stroke ) ) ) {
            return ref;
        }
        String refId = "s" + refCount;
        styleStream.write( '.' );
        styleStream.writeASCII( refId );
        styleStream.write( '{' );
        if( fillNone ) {
            styleStream.write( fillNoneProp );
        }
        styleStream.write( strokeProp );
        writePaintDef( paint, usage );
        styleStream.write( ';' );
        // Width 1, butt caps and a miter limit of 4 are the SVG defaults, so these properties are
        // only written when they differ.
        if( stroke.getLineWidth() != 1 ) {
            styleStream.write( strokeWidthProp );
            styleStream.writeDoubleAsString( stroke.getLineWidth(), 6, true );
            styleStream.write( ';' );
        }
        // CAP_BUTT falls to the empty default because butt is the SVG default cap.
        switch( stroke.getEndCap() ) {
            case BasicStroke.CAP_ROUND:
                styleStream.write( strokeLinecapRound );
                break;
            case BasicStroke.CAP_SQUARE:
                styleStream.write( strokeLinecapSquare );
                break;
            default:
        }
        switch( stroke.getLineJoin() ) {
            case BasicStroke.JOIN_ROUND:
                styleStream.write( strokeLinejoinRound );
                break;
            case BasicStroke.JOIN_BEVEL:
                styleStream.write( strokeLinejoinBevel );
                break;
            default:
                // miter is the default, therefore we add here the miter limit
                if( stroke.getMiterLimit() != 4f ) {
                    styleStream.write( strokeMiterLimitProp );
                    styleStream.writeDoubleAsString( stroke.getMiterLimit(), 6, true );
                    styleStream.write( ';' );
                }
        }
        // Dash lengths are copied in order into stroke-dasharray; a null or empty array leaves the
        // line solid.
        float[] dashes = stroke.getDashArray();
        if( dashes != null && dashes.length > 0 ) {
            styleStream.write( strokeDasharrayProp );
            styleStream.writeDoubleAsString( dashes[0], 6, true );
            for( int i = 1; i < dashes.length; i++ ) {
                styleStream.write( ' ' );
                styleStream.writeDoubleAsString( dashes[i], 6, true );
            }
            styleStream.write( ';' );
        }
        // A dash phase of 0 is the default, so only positive phases are written.
        if( stroke.getDashPhase() > 0 ) {
            styleStream.write( strokeDashoffsetProp );
            styleStream.writeDoubleAsString( stroke.getDashPhase(), 6, true );
            styleStream.write( ';' );
        }
        styleStream.write( '}' );
        byte[] strokeRef = BaseUtils.getBytes( refId );
        strokeRefs.put( stroke, strokeRef );
        strokePaints.put( stroke, paint );
        // Shares the same counter with fill classes, gradients and patterns, so s, p, g and pn
        // numbers never repeat one another.
        refCount++;
        return strokeRef;
    }

    /**
     * Write a color as #hexdec / rgba(r,g,b,alpha).
     *
     * @param stream into this stream the result is written
     * @param col the color as packed ARGB values
     */
    private static void writeColor( MemoryStream stream, int col ) {
        // The shift is arithmetic, so a fully opaque alpha of 255 sign-extends to -1. For
        // 0x80FF0000, a is 0xFFFFFF80, a & 0xff is 128 and the output is rgba(255,0,0,…) with
        // alpha 128/255, about 0.502.
        int a = col >> 24;
        if( a == -1 ) {
            // fully opaque -> hexdec RGB
            stream.write( '#' );
            // Each call passes the component shifted into the low byte, for example red from col
            // >> 16.
            stream.writeByteAsHexString( col >> 16 );
            stream.writeByteAsHexString( col >> 8 );
            stream.writeByteAsHexString( col );
        } else {
            stream.writeASCII( "rgba(" );
            stream.writeIntAsString( col >> 16 & 0xff );
            stream.write( ',' );
            stream.writeIntAsString( col >> 8 & 0xff );
            stream.write( ',' );
            stream.writeIntAsString( col & 0xff );
            stream.write( ',' );
            stream.writeFloatAsString( (a & 0xff) / 255f );
            stream.write( ')' );
        }
    }

    /**
     * Writes a two-stop linear gradient into defs between the paint's two points, using user-space
     * coordinates, and returns its id.
     */
    private String gradientPaintDef( GradientPaint paint ) {
        // The id uses refCount before the caller increments it, so the g index matches the class
        // index.
        String refId = "g" + refCount;
        // A cyclic GradientPaint runs forward and back between its colors, which SVG expresses as
        // spreadMethod reflect; acyclic paints get no attribute, so the default pad extends the
        // end colors.
        MultipleGradientPaint.CycleMethod spreadMethod = paint.isCyclic()
                ? MultipleGradientPaint.CycleMethod.REFLECT
                : MultipleGradientPaint.CycleMethod.NO_CYCLE;
        writeLinearGradientStart( defsStream, refId, paint.getPoint1(), paint.getPoint2(), spreadMethod );
        defsStream.write( stopStart );
        // The first stop has no offset attribute and so uses SVG's default of 0, while the second
        // stop is placed at offset 1.
        writeColor( defsStream, paint.getColor1().getRGB() );
        defsStream.write( '"' );
        defsStream.write( '/' );
        defsStream.write( '>' );
        defsStream.write( stopStart );
        writeColor( defsStream, paint.getColor2().getRGB() );
        defsStream.write( '"' );
        defsStream.write( stopOffsetOne );
        defsStream.write( '/' );
        defsStream.write( '>' );
        defsStream.write( linearGradientEnd );
        return refId;
    }

    private String linearGradientDef( LinearGradientPaint paint ) {
        String refId = "g" + refCount;
        writeLinearGradientStart( defsStream, refId, paint.getStartPoint(), paint.getEndPoint(), paint.getCycleMethod() );
        writeColorStops( defsStream, paint.getColors(), paint.getFractions() );
        defsStream.write( linearGradientEnd );
        return refId;
    }

    /**
     * Builds a radialGradient with center, radius and optional focus in user-space coordinates,
     * followed by the paint's color stops, and returns its id numbered like the other gradients.
     */
    private String radialGradientDef( RadialGradientPaint paint ) {
        String refId = "g" + refCount;
        defsStream.write( radialGradientStart );
        defsStream.writeASCII( refId );
        Point2D center = paint.getCenterPoint();
        defsStream.writeASCII( "\" cx=\"" );
        defsStream.writeDoubleAsString( center.getX(), 6, true );
        defsStream.writeASCII( "\" cy=\"" );
        defsStream.writeDoubleAsString( center.getY(), 6, true );
        defsStream.writeASCII( "\" r=\"" );
        defsStream.writeDoubleAsString( paint.getRadius(), 6, true );
        Point2D focus = paint.getFocusPoint();
        // fx and fy default to the center in SVG, so they are only written for a focus that
        // differs from it.
        if( !focus.equals( center ) ) {
            defsStream.writeASCII( "\" fx=\"" );
            defsStream.writeDoubleAsString( focus.getX(), 6, true );
            defsStream.writeASCII( "\" fy=\"" );
            defsStream.writeDoubleAsString( focus.getY(), 6, true );
        }
        defsStream.write( '"' );
        writeSpreadMethod( defsStream, paint.getCycleMethod() );
        defsStream.write( '>' );
        writeColorStops( defsStream, paint.getColors(), paint.getFractions() );
        defsStream.write( radialGradientEnd );
        return refId;
    }

    /**
     * Writes the opening linearGradient tag with its id, both end points and the spread method,
     * and closes it with '>'. The caller must then write the stops and the closing tag.
     */
    private static void writeLinearGradientStart( MemoryStream stream, String refId, Point2D start, Point2D end,
                                                  MultipleGradientPaint.CycleMethod spreadMethod ) {
        stream.write( linearGradientStart );
        stream.writeASCII( refId );
        stream.writeASCII( "\" x1=\"" );
        stream.writeDoubleAsString( start.getX(), 6, true );
        stream.writeASCII( "\" x2=\"" );
        stream.writeDoubleAsString( end.getX(), 6, true );
        stream.writeASCII( "\" y1=\"" );
        stream.writeDoubleAsString( start.getY(), 6, true );
        stream.writeASCII( "\" y2=\"" );
        stream.writeDoubleAsString( end.getY(), 6, true );
        stream.write( '"' );
        writeSpreadMethod( stream, spreadMethod );
        stream.write( '>' );
    }

    private static void writeSpreadMethod( MemoryStream stream, MultipleGradientPaint.CycleMethod spreadMethod ) {
        // NO_CYCLE writes nothing, because pad is SVG's default spread method.
        switch( spreadMethod ) {
            case REFLECT:
                stream.write( spreadReflect );
                break;
            case REPEAT:
                stream.write( spreadRepeat );
                break;
        }
    }

    /**
     * Writes one stop element per color; from the second stop on, each takes its offset from the
     * fraction at the same index, for example fractions {0, 0.5, 1} give offsets default, 0.5 and
     * 1.
     */
    private static void writeColorStops( MemoryStream stream, Color[] colors, float[] fractions ) {
        // A MultipleGradientPaint always starts its fractions at 0, which is SVG's default offset.
        stream.write( stopStart );
        writeColor( stream, colors[0].getRGB() );
        stream.write( '"' );
        stream.write( '/' );
        stream.write( '>' );
        for( int i = 1; i < colors.length; i++ ) {
            stream.write( stopStart );
            writeColor( stream, colors[i].getRGB() );
            stream.write( '"' );
            stream.write( stopOffsetAttr );
            stream.writeDoubleAsString( fractions[i], 6, true );
            stream.write( '"' );
            stream.write( '/' );
            stream.write( '>' );
        }
    }

    private String texturePaintDef( TexturePaint paint ) {
        // The texture's anchor rectangle becomes one tile of the repeated pattern, and the image
        // is stretched to fill it.
        return patternDef( paint.getImage(), paint.getAnchorRect() );
    }

    /**
     * Defines a pattern in user space whose single tile is the image, stretched to the bounds'
     * width and height without keeping its aspect ratio, and returns the id "pn" plus the current
     * refCount. A zero x or y is omitted because it is SVG's default. The image is encoded at its
     * own pixel size, not at the tile size.
     */
    private String patternDef( BufferedImage image, Rectangle2D bounds ) {
        String refId = "pn" + refCount;
        defsStream.write( patternStart );
        defsStream.writeASCII( refId );
        defsStream.write( '"' );
        if( bounds.getX() != 0 ) {
            defsStream.write( xAttr );
            defsStream.writeDoubleAsString( bounds.getX(), 6, true );
            defsStream.write( '"' );
        }
        if( bounds.getY() != 0 ) {
            defsStream.write( yAttr );
            defsStream.writeDoubleAsString( bounds.getY(), 6, true );
            defsStream.write( '"' );
        }
        defsStream.write( widthAttr );
        defsStream.writeDoubleAsString( bounds.getWidth(), 6, true );
        defsStream.write( '"' );
        defsStream.write( heightAttr );
        defsStream.writeDoubleAsString( bounds.getHeight(), 6, true );
        defsStream.write( '"' );
        defsStream.write( '>' );
        defsStream.write( imageStart );
        defsStream.write( preserveAspectRatioNone );
        defsStream.write( widthAttr );
        defsStream.writeDoubleAsString( bounds.getWidth(), 6, true );
        defsStream.write( '"' );
        defsStream.write( heightAttr );
        defsStream.writeDoubleAsString( bounds.getHeight(), 6, true );
        defsStream.write( '"' );
        defsStream.write( hrefDataPngStart );
        byte[] data = encodePng( image, image.getWidth(), image.getHeight() );
        defsStream.write( data );
        defsStream.write( '"' );
        defsStream.write( '/' );
        defsStream.write( '>' );
        defsStream.write( patternEnd );
        return refId;
    }

    /**
     * Write a path from the given shape and fill it with the given paint.
     *
     * @param shape the shape
     * @param paint the paint
     */
    void writeFilledShape( Shape shape, Paint paint ) {
        // The path element is left open after its d attribute so the class can be added here.
        writePathOf( bodyStream, shape );
        bodyStream.writeASCII( " class=\"" );
        bodyStream.write( paintRef( paint, shape ) );
        bodyStream.write( '"' );
        bodyStream.write( '/' );
        bodyStream.write( '>' );
    }

    /**
     * Draw a pen stroke for the given shape with the given Paint and Stroke.
     *
     * @param shape the shape
     * @param paint the paint
     * @param stroke the stroke
     */
    void writeStrokedShape( Shape shape, Paint paint, Stroke stroke ) {
        // A BasicStroke maps directly onto SVG stroke properties, so the original path is emitted
        // with a stroke class.
        if( stroke instanceof BasicStroke ) {
            writePathOf( bodyStream, shape );
            bodyStream.writeASCII( " class=\"" );
            boolean isLine = shape instanceof Line2D;
            bodyStream.write( strokeRef( (BasicStroke)stroke, paint, !isLine, shape ) );
        } else {
            // other stroke types we convert to a filled shape
            Shape strokedShape = stroke.createStrokedShape( shape );
            writePathOf( bodyStream, strokedShape );
            bodyStream.writeASCII( " class=\"" );
            bodyStream.write( paintRef( paint, shape ) );
        }
        bodyStream.write( '"' );
        bodyStream.write( '/' );
        bodyStream.write( '>' );
    }

    /**
     * Draw a image at the given position.
     *
     * @param image the source image
     * @param x the left position in points
     * @param y the top position in points
     * @param width the image width in points
     * @param height the image height in points
     */
    void drawImage( Image image, int x, int y, int width, int height ) {
        // Writes an image element with the picture embedded as a base64 PNG data URI, stretched to
        // the given size. A zero x or y is left out because 0 is the default.
        bodyStream.write( imageStart );
        bodyStream.write( preserveAspectRatioNone );
        if( x != 0 ) {
            bodyStream.write( xAttr );
            bodyStream.writeIntAsString( x );
            bodyStream.write( '"' );
        }
        if( y != 0 ) {
            bodyStream.write( yAttr );
            bodyStream.writeIntAsString( y );
            bodyStream.write( '"' );
        }
        bodyStream.write( widthAttr );
        bodyStream.writeDoubleAsString( width, 6, true );
        bodyStream.write( '"' );
        bodyStream.write( heightAttr );
        bodyStream.writeDoubleAsString( height, 6, true );
        bodyStream.write( '"' );
        bodyStream.write( hrefDataPngStart );
        // The PNG is encoded at width by height pixels, so one pixel corresponds to one user unit
        // of the target size.
        byte[] data = encodePng( image, width, height );
        bodyStream.write( data );
        bodyStream.write( '"' );
        bodyStream.write( '/' );
        bodyStream.write( '>' );
    }

    /**
     * Returns the PNG data as base64 bytes, which are pure ASCII and can go straight into the
     * attribute value. If the encoder returns null, an UnsupportedOperationException aborts the
     * drawing call.
     */
    private static byte[] encodePng( Image image, int width, int height ) {
        byte[] pngImage = PNGEncoder.getPNGImageData( image, width, height, null );
        if( pngImage == null ) {
            throw new UnsupportedOperationException( "Could not encode image as PNG." );
        }
        return Base64.getEncoder().encode( pngImage );
    }

    private static void writePathOf( MemoryStream stream, Shape shape ) {
        // A null transform yields the shape's own coordinates; any transform comes from the
        // enclosing group instead.
        writePathData( stream, shape.getPathIterator( null ) );
    }

    /**
     * Writes the opening path tag and its d attribute, one command letter per segment, and leaves
     * the element open for the caller. For example a closed triangle gives "M0,0 L10,0 L5,8 Z".
     */
    private static void writePathData( MemoryStream stream, PathIterator pathIterator ) {
        stream.writeASCII( "<path d=\"" );
        float[] data = new float[6];
        while( !pathIterator.isDone() ) {
            // currentSegment must be read before next() advances the iterator; its return value
            // tells how many of the six values in data are valid.
            int type = pathIterator.currentSegment( data );
            pathIterator.next();
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                    writePathSegment( stream, 'M', data, 2 );
                    break;
                case PathIterator.SEG_LINETO:
                    writePathSegment( stream, 'L', data, 2 );
                    break;
                case PathIterator.SEG_QUADTO:
                    writePathSegment( stream, 'Q', data, 4 );
                    break;
                case PathIterator.SEG_CUBICTO:
                    writePathSegment( stream, 'C', data, 6 );
                    break;
                case PathIterator.SEG_CLOSE:
                    stream.write( 'Z' );
                    break;
            }
        }
        stream.write( '"' );
    }

    /**
     * Writes the command letter followed by points / 2 coordinate pairs, separated by spaces, with
     * a trailing space so the next command can follow directly. For example a cubic gives "C1,2
     * 3,4 5,6 ".
     */
    private static void writePathSegment( MemoryStream stream, char action, float[] data, int points ) {
        stream.write( action );
        int i = 0;
        while( i < points ) {
            stream.writeFloatAsString( data[i++] );
            stream.write( ',' );
            stream.writeFloatAsString( data[i++] );
            if( i != points ) {
                stream.write( ' ' );
            }
        }
        stream.write( ' ' );
    }

    /**
     * One stretch of text with uniform attributes; offset and endIndex are relative to the
     * iterator's begin index and form a half-open range.
     */
    private static class TextRun {
        private Font font;
        private int offset;
        private int endIndex;
    }

    /**
     * The header ends inside the svg start tag so the constructor can append width, height and
     * viewBox before closing it.
     */
    private static final byte[] svgHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" );
    private static final byte[] svgFooter = BaseUtils.getBytes( "</svg>" );
    private static final byte[] defsStart = BaseUtils.getBytes( "<defs>" );
    private static final byte[] defsEnd = BaseUtils.getBytes( "</defs>" );
    private static final byte[] widthAttr = BaseUtils.getBytes( " width=\"" );
    private static final byte[] heightAttr = BaseUtils.getBytes( " height=\"" );
    private static final byte[] viewBoxAttr = BaseUtils.getBytes( " viewBox=\"0 0 " );
    private static final byte[] xAttr = BaseUtils.getBytes( " x=\"" );
    private static final byte[] yAttr = BaseUtils.getBytes( " y=\"" );
    /**
     * Includes the closing quote of the width or height attribute it ends.
     */
    private static final byte[] cmUnitSuffix = BaseUtils.getBytes( "cm\"" );
    private static final byte[] pxUnitSuffix = BaseUtils.getBytes( "px;" );
    private static final byte[] imageStart = BaseUtils.getBytes( "<image" );
    private static final byte[] preserveAspectRatioNone = BaseUtils.getBytes( " preserveAspectRatio=\"none\"" );
    private static final byte[] hrefDataPngStart = BaseUtils.getBytes( " xlink:href=\"data:image/png;base64," );
    /**
     * This and the two gradient start constants end inside an open id attribute, so the id written
     * next becomes its value.
     */
    private static final byte[] patternStart = BaseUtils.getBytes( "<pattern patternUnits=\"userSpaceOnUse\" id=\"" );
    private static final byte[] patternEnd = BaseUtils.getBytes( "</pattern>" );
    private static final byte[] linearGradientStart = BaseUtils.getBytes( "<linearGradient "
            + "gradientUnits=\"userSpaceOnUse\" id=\"" );
    private static final byte[] linearGradientEnd = BaseUtils.getBytes( "</linearGradient>" );
    private static final byte[] radialGradientStart = BaseUtils.getBytes( "<radialGradient "
            + "gradientUnits=\"userSpaceOnUse\" id=\"" );
    private static final byte[] radialGradientEnd = BaseUtils.getBytes( "</radialGradient>" );
    private static final byte[] stopStart = BaseUtils.getBytes( "<stop stop-color=\"" );
    /**
     * Marks the second stop of a two-color GradientPaint as the gradient's end.
     */
    private static final byte[] stopOffsetOne = BaseUtils.getBytes( " offset=\"1\"" );
    private static final byte[] stopOffsetAttr = BaseUtils.getBytes( " offset=\"" );
    private static final byte[] spreadReflect = BaseUtils.getBytes( " spreadMethod=\"reflect\"" );
    private static final byte[] spreadRepeat = BaseUtils.getBytes( " spreadMethod=\"repeat\"" );
    private static final byte[] styleStart = BaseUtils.getBytes( "<style>" );
    private static final byte[] styleEnd = BaseUtils.getBytes( "</style>" );
    private static final byte[] fontFamilyProp = BaseUtils.getBytes( "font-family:" );
    private static final byte[] fontSizeProp = BaseUtils.getBytes( "font-size:" );
    private static final byte[] fontItalicProp = BaseUtils.getBytes( "font-style:italic;" );
    private static final byte[] fontWeightProp = BaseUtils.getBytes( "font-weight:" );
    private static final byte[] strokeProp = BaseUtils.getBytes( "stroke:" );
    private static final byte[] strokeWidthProp = BaseUtils.getBytes( "stroke-width:" );
    private static final byte[] strokeLinecapRound = BaseUtils.getBytes( "stroke-linecap:round;" );
    private static final byte[] strokeLinecapSquare = BaseUtils.getBytes( "stroke-linecap:square;" );
    private static final byte[] strokeMiterLimitProp = BaseUtils.getBytes( "stroke-miterlimit:" );
    private static final byte[] strokeLinejoinBevel = BaseUtils.getBytes( "stroke-linejoin:bevel;" );
    private static final byte[] strokeLinejoinRound = BaseUtils.getBytes( "stroke-linejoin:round;" );
    private static final byte[] strokeDasharrayProp = BaseUtils.getBytes( "stroke-dasharray:" );
    private static final byte[] strokeDashoffsetProp = BaseUtils.getBytes( "stroke-dashoffset:" );
    private static final byte[] fillProp = BaseUtils.getBytes( "fill:" );
    /**
     * Used only by strokeRef so that outlined shapes are not also filled with the default black.
     */
    private static final byte[] fillNoneProp = BaseUtils.getBytes( "fill:none;" );
}
