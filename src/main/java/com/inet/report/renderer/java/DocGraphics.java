/*
 * Translates Java2D drawing calls into binary records written to a DocCanvas's buffer. Most
 * drawing methods first pass this graphic's handle to the canvas via setLineStyle, then the
 * current paint or back paint, then an opcode with its operands. Some records are framed by
 * beginRecord/endRecord; others write the opcode straight to the stream and leave the operands to
 * the canvas's writeRect or to writePoints. State changes such as composite, stroke, transform and
 * clip are written as records when they happen, so a change only affects drawing recorded after
 * it. copy() clones the graphic under a new handle and announces it with a begin record, and
 * dispose() writes the matching end record and closes the clip. Layers push the transform in force
 * when they open, and setTransformImpl combines new transforms with that entry.
 */
package com.inet.report.renderer.java;

import com.inet.font.FontPool;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.GraphicsBase;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ImageUtils;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Stack;

/**
 * Implementation of the {@link java.awt.Graphics2D} class onto the {@link DocCanvas}.
 *
 */
class DocGraphics extends GraphicsBase {

    /**
     * Canvas that receives the records; setRenderer also caches its buffer in stream, so the two
     * must always be changed together through that method.
     */
    private DocCanvas renderer;

    /**
     * Color code of the last setColor, passed with paintRef to the canvas on each draw or fill;
     * the drawImage variants with a background color swap it in temporarily and restore it
     * afterwards.
     */
    private int colorCode;

    /**
     * Gradient or texture paint in force, or null when the plain colorCode applies; setColor and
     * unsupported paints reset it to null.
     */
    private Paint paintRef;

    /**
     * The canvas buffer that all record operands are written to.
     */
    private MemoryStream stream;

    /**
     * Cached metrics for the current font, built lazily by getFontMetrics and dropped by setFont
     * when the font really changes.
     */
    private FontMetrics fontMetrics;

    /**
     * 0 for a graphic made by the constructor, a value from nextId for one made by copy(), and
     * -1 after dispose. Most records are preceded by setLineStyle with this value.
     */
    private int handle;

    /**
     * Transform given to setBaseTransform; computeClip uses it to map the device clip into the
     * coordinates the graphic started with.
     */
    private AffineTransform baseTransform;

    //Transforms of the open layers; the bottom entry is the identity transform
    private Stack<AffineTransform> transformStack = new Stack<AffineTransform>();

    /**
     * Constructor for the DocGraphics
     *
     * @param renderer the canvas to write the drawing records to
     */
    DocGraphics( DocCanvas renderer ) {
        // The buffer is taken from the canvas here, so stream is ready before any record is
        // written.
        setRenderer( renderer );
        // Identity entry at the bottom of the stack, so transformStack.peek() has a value even
        // when no layer is open.
        transformStack.add( new AffineTransform() );
    }


    /**
     * Set new renderer.
     *
     * @param renderer new renderer.
     */
    public void setRenderer( DocCanvas renderer ) {
        this.renderer = renderer;
        this.stream = renderer.getBuffer();
    }


    /**
     * Opens a record on the canvas; every call is paired with endOp once the operands are written.
     */
    private final void writeOp( int op ) {
        renderer.beginRecord( op );
    }


    private final void endOp() {
        renderer.endRecord();
    }


    /**
     * Rectangle operands are written by the canvas itself rather than through stream.
     */
    private final void writeRect( int x, int y, int w, int h ) {
        renderer.writeRect( x, y, w, h );
    }


    /**
     * @see java.awt.Graphics#setColor(java.awt.Color)
     */
    @Override
    public final void setColor( Color color ) {
        super.setColor( color );
        // Clearing paintRef makes later draws use this plain color instead of an earlier gradient
        // or texture.
        colorCode = ColorUtils.toCcColor( color );
        paintRef = null;
    }


    /**
     * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
     */
    @Override
    public void setPaint( Paint paint ) {
        // A null paint is ignored and the previous paint stays in effect.
        if( paint == null ) {
            return;
        }
        super.setPaint( paint );
        // Gradient and texture paints are not converted; the reference itself travels with each
        // draw to the canvas.
        if( paint instanceof GradientPaint || paint instanceof LinearGradientPaint
                || paint instanceof RadialGradientPaint || paint instanceof TexturePaint ) {
            paintRef = paint;
        } else {
            paintRef = null;

            if( paint instanceof Color ) {
                // handled in DocGraphics#setColor
            } else {
                // Any other paint class is only reported; paintRef is already null, so drawing
                // falls back to colorCode.
                notSupported( "setPaint(" + paint.getClass().getName() + ")" ); //NOSONAR
            }
        }
    }


    /**
     * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
     */
    @Override
    public final void setComposite( Composite comp ) {
        // An equal composite is skipped so no redundant record is written.
        if( comp.equals( getComposite() ) ) {
            return;
        }
        super.setComposite( comp );
        // The handle is passed first so the canvas attributes the following record to this
        // graphic.
        renderer.setLineStyle( handle );
        if( comp instanceof AlphaComposite ) {
            writeOp( 0x6D );
            AlphaComposite ac = (AlphaComposite)comp;
            // An alpha composite record carries the Porter-Duff rule and the alpha value.
            stream.writeUTF8Int( ac.getRule() );
            stream.writeFloat( ac.getAlpha() );
            endOp();
        } else if( comp instanceof BlendComposite ) {
            writeOp( 0x6D );
            BlendComposite ac = (BlendComposite)comp;
            // The fixed value 3 is written for any BlendComposite, whatever its blend mode; only
            // its alpha is taken from the object.
            int mode = 3;
            stream.writeUTF8Int( mode );
            stream.writeFloat( ac.getAlpha() );
            endOp();
        } else {
            // Other composites are stored by the superclass but produce no record.
            notSupported( "Composite class:" + comp.getClass().getName() ); //NOSONAR
        }
    }


    /**
     * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
     */
    @Override
    public final void setStroke( Stroke s ) {
        super.setStroke( s );
        // Strokes other than BasicStroke are stored by the superclass but produce no record.
        if( s instanceof BasicStroke ) {
            renderer.setLineStyle( handle );
            writeOp( 0x6C );
            BasicStroke bs = (BasicStroke)s;
            stream.writeFloat( bs.getLineWidth() );
            stream.writeUTF8Int( bs.getEndCap() );
            stream.writeUTF8Int( bs.getLineJoin() );
            stream.writeFloat( bs.getMiterLimit() );
            float[] dash = bs.getDashArray();
            // A missing dash array is written as length -1, which differs from an empty array (0);
            // for example dash {4, 2} writes 2, then 4.0 and 2.0, then the phase.
            int len = dash == null ? -1 : dash.length;
            stream.writeUTF8Int( len );
            for( int i = 0; i < len; i++ ) {
                stream.writeFloat( dash[i] );
            }
            stream.writeFloat( bs.getDashPhase() );
            endOp();
        }
    }


    /**
     * @see java.awt.Graphics#setFont(java.awt.Font)
     */
    @Override
    public final void setFont( Font font ) {
        final Font curFont = getFont();
        // Null and equal fonts are ignored, so the metrics cache is dropped only on a real change.
        if( font != null && !font.equals( curFont ) ) {
            fontMetrics = null;
            super.setFont( font );
        }
    }


    /**
     * @see java.awt.Graphics#getFontMetrics()
     */
    @Override
    public final FontMetrics getFontMetrics() {
        if( fontMetrics == null ) {
            Font f = getFont();
            // Metrics come from the pooled font with the same name, style and integer point size,
            // not from the Font object itself.
            f = FontPool.getFont( f.getName(), f.getStyle(), f.getSize() );
            fontMetrics = FontPool.getFontMetrics( f );
        }
        return fontMetrics;
    }


    /**
     * @see java.awt.Graphics#drawLine(int, int, int, int)
     */
    @Override
    public final void drawLine( int x1, int y1, int x2, int y2 ) {
        // A line record: opcode 32 framed by beginRecord, followed by both endpoints.
        renderer.setLineStyle( handle );
        renderer.setPaint( colorCode, paintRef );
        writeOp( 32 );
        stream.writeUTF8Int( x1 );
        stream.writeUTF8Int( y1 );
        stream.writeUTF8Int( x2 );
        stream.writeUTF8Int( y2 );
        endOp();
    }


    /**
     * @see java.awt.Graphics#fillRect(int, int, int, int)
     */
    @Override
    public final void fillRect( int x, int y, int width, int height ) {
        renderer.setLineStyle( handle );
        // Fills use the back paint while outlines use the paint, so the canvas can keep separate
        // colors for both.
        renderer.setBackPaint( colorCode, paintRef );
        // The opcode goes straight into the stream without beginRecord; the canvas's writeRect
        // then supplies the rectangle.
        stream.writeUTF8Int( 35 );
        writeRect( x, y, width, height );
    }


    /**
     * @see java.awt.Graphics#drawRect(int, int, int, int)
     */
    @Override
    public final void drawRect( int x, int y, int width, int height ) {
        renderer.setLineStyle( handle );
        renderer.setPaint( colorCode, paintRef );
        stream.writeUTF8Int( 33 );
        writeRect( x, y, width, height );
    }


    /**
     * @see java.awt.Graphics#drawOval(int, int, int, int)
     */
    @Override
    public final void drawOval( int x, int y, int width, int height ) {
        renderer.setLineStyle( handle );
        renderer.setPaint( colorCode, paintRef );
        stream.writeUTF8Int( 41 );
        writeRect( x, y, width, height );
    }


    /**
     * @see java.awt.Graphics#fillOval(int, int, int, int)
     */
    @Override
    public final void fillOval( int x, int y, int width, int height ) {
        renderer.setLineStyle( handle );
        renderer.setBackPaint( colorCode, paintRef );
        stream.writeUTF8Int( 42 );
        writeRect( x, y, width, height );
    }


    /**
     * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
     */
    @Override
    public final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // The paint is sent before writeArc passes the handle, the reverse of the order used by
        // the other draw methods.
        renderer.setPaint( colorCode, paintRef );
        writeArc( 43, x, y, width, height, startAngle, arcAngle );
    }


    /**
     * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
     */
    @Override
    public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.setBackPaint( colorCode, paintRef );
        writeArc( 44, x, y, width, height, startAngle, arcAngle );
    }


    /**
     * Shared by drawArc (opcode 43) and fillArc (opcode 44); angles are passed unchanged in the
     * degree units of Graphics.
     */
    private final void writeArc( int op, int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.setLineStyle( handle );
        writeOp( op );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( startAngle );
        stream.writeUTF8Int( arcAngle );
        endOp();
    }


    /**
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     */
    @Override
    public final void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // Unlike most draw methods this does not pass the handle; it writes opcode 38 and hands
        // the points to writePoints.
        renderer.setPaint( colorCode, paintRef );
        stream.writeUTF8Int( 38 );
        writePoints( xPoints, yPoints, nPoints );
    }


    private final void writePoints( int[] xPoints, int[] yPoints, int nPoints ) {
        // Remembers where the point data starts so its byte length can be inserted in front of it
        // afterwards; with nPoints 2 the length covers the count and four coordinates.
        int position = stream.size();
        stream.writeUTF8Int( nPoints );
        for( int i = 0; i < nPoints; i++ ) {
            stream.writeUTF8Int( xPoints[i] );
            stream.writeUTF8Int( yPoints[i] );
        }
        // prefix the point data with its byte length
        stream.insertUTF8Int( position, stream.size() - position );
    }


    /**
     * @see java.awt.Graphics#drawPolygon(Polygon)
     */
    @Override
    public final void drawPolygon( Polygon p ) {
        // Polygon arrays can be longer than npoints; only the first npoints entries are written.
        drawPolygon( p.xpoints, p.ypoints, p.npoints );
    }


    /**
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     */
    @Override
    public final void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        renderer.setBackPaint( colorCode, paintRef );
        stream.writeUTF8Int( 39 );
        writePoints( xPoints, yPoints, nPoints );
    }


    /**
     * @see java.awt.Graphics#fillPolygon(Polygon)
     */
    @Override
    public final void fillPolygon( Polygon p ) {
        fillPolygon( p.xpoints, p.ypoints, p.npoints );
    }


    /**
     * @see java.awt.Graphics#drawString(java.lang.String, int, int)
     */
    @Override
    public final void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }


    /**
     * @see java.awt.Graphics#dispose()
     */
    @Override
    public final void dispose() {
        // a graphic can be disposed multiple times; only the first call writes the end record
        if( handle <= 0 ) {
            // A handle of 0 means the graphic from the constructor, which never writes an end
            // record; -1 means already disposed.
            return;
        }
        renderer.setLineStyle( handle );
        writeOp( 0x65 );
        endOp();
        // The end record (0x65) is followed by closing the clip on the canvas, and setting handle
        // to -1 turns later calls into no-ops.
        renderer.endClip();

        handle = -1;
    }


    /**
     * Writes the six matrix values in the order of AffineTransform.getMatrix: m00, m10, m01, m11,
     * m02, m12.
     */
    private final void writeTransform( AffineTransform transform ) {
        stream.writeDouble( transform.getScaleX() );
        stream.writeDouble( transform.getShearY() );
        stream.writeDouble( transform.getShearX() );
        stream.writeDouble( transform.getScaleY() );
        stream.writeDouble( transform.getTranslateX() );
        stream.writeDouble( transform.getTranslateY() );
    }


    /**
     * Writes the given transform, combined with the transform of the current layer.
     *
     * @param transform the new transform
     */
    protected final void setTransformImpl( AffineTransform transform ) {
        // Works on a copy so the caller's transform is not changed, then appends the transform of
        // the innermost open layer; with a layer opened under translate(10, 0), setting the
        // identity writes translate(10, 0).
        transform = new AffineTransform( transform );
        transform.concatenate( transformStack.peek() );
        renderer.setLineStyle( handle );
        writeOp( 0x68 );
        writeTransform( transform );
        endOp();
    }


    /**
     * Writes a transform to concatenate with the current one.
     *
     * @param transform the transform to concatenate
     */
    protected final void transformImpl( AffineTransform transform ) {
        // A relative transform is written as given, without combining it with the layer stack.
        renderer.setLineStyle( handle );
        writeOp( 0x67 );
        writeTransform( transform );
        endOp();
    }


    /**
     * @see com.inet.graphics.GraphicsBase#setDeviceClip(java.awt.Shape)
     */
    @Override
    public final void setDeviceClip( Shape s ) {
        super.setDeviceClip( s );
        // Every clip change rewrites the full clip record, computed afresh from device clip and
        // user clip.
        updateClip();
    }


    /**
     * @see java.awt.Graphics#setClip(java.awt.Shape)
     */
    @Override
    public final void setClip( Shape clip ) {
        super.setClip( clip );
        updateClip();
    }


    /**
     * @see java.awt.Graphics2D#clip(java.awt.Shape)
     */
    @Override
    public final void clip( Shape s ) {
        super.clip( s );
        updateClip();
    }


    /**
     * Maps the device clip through baseTransform and then through the inverse of the current
     * transform into user space, and intersects it with the user clip; a non-invertible transform,
     * such as a scale of 0, yields null.
     */
    protected final Shape computeClip() {
        Area area = new Area( getDeviceClip() );
        try {
            area.transform( baseTransform ); //Convert to initial device coordinates such that the clip area start on the actual graphic at the initial device coordinates
            area.transform( getInternalTransform().createInverse() );
        } catch( NoninvertibleTransformException e ) {
            BaseUtils.printStackTrace( e );
            return null;
        }

        Shape clip = getClip();
        if( clip != null ) {
            area.intersect( new Area( clip ) );
        }
        return area;
    }


    private final void updateClip() {
        // On null nothing is written, so the clip recorded earlier stays in effect.
        Shape clip = computeClip();
        if( clip != null ) {
            renderer.setLineStyle( handle );
            writeOp( 0x69 );
            writePath( clip );
            endOp();
        }
    }


    /**
     * Writes the winding rule, then each segment type followed by 2, 4 or 6 floats for move/line,
     * quad and cubic segments; a close segment has no coordinates, and -1 ends the path.
     */
    private final void writePath( Shape clip ) {
        final PathIterator pi = clip.getPathIterator( null );
        int windingRule = pi.getWindingRule();
        stream.writeUTF8Int( windingRule );
        float[] data = new float[6];
        while( !pi.isDone() ) {
            int i = pi.currentSegment( data );
            stream.writeUTF8Int( i );
            switch( i ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    stream.writeFloat( data[0] );
                    stream.writeFloat( data[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    stream.writeFloat( data[0] );
                    stream.writeFloat( data[1] );
                    stream.writeFloat( data[2] );
                    stream.writeFloat( data[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    stream.writeFloat( data[0] );
                    stream.writeFloat( data[1] );
                    stream.writeFloat( data[2] );
                    stream.writeFloat( data[3] );
                    stream.writeFloat( data[4] );
                    stream.writeFloat( data[5] );
                    break;
            }
            pi.next();
        }
        stream.writeUTF8Int( -1 );
    }


    /**
     * @see java.awt.Graphics2D#draw(java.awt.Shape)
     */
    @Override
    public final void draw( Shape s ) {
        renderer.setLineStyle( handle );
        renderer.setPaint( colorCode, paintRef );
        writeOp( 0x6a );
        writePath( s );
        endOp();
    }


    /**
     * @see java.awt.Graphics2D#fill(java.awt.Shape)
     */
    @Override
    public final void fill( Shape s ) {
        renderer.setLineStyle( handle );
        renderer.setBackPaint( colorCode, paintRef );
        writeOp( 0x6b );
        writePath( s );
        endOp();
    }


    /**
     * @see java.awt.Graphics2D#drawGlyphVector(java.awt.font.GlyphVector, float, float)
     */
    @Override
    public final void drawGlyphVector( GlyphVector gv, float x, float y ) {
        // The glyphs are recorded as a filled outline placed at x, y, using the back paint rather
        // than a text record.
        fill( gv.getOutline( x, y ) );
    }


    /**
     * @see java.awt.Graphics2D#drawString(java.lang.String, float, float)
     */
    @Override
    public final void drawString( String str, float x, float y ) {
        Font f = getFont();
        // The font is registered in the canvas font context, and its layout is requested at 10000
        // times the point size so widths can be measured in integer units.
        int fontId = renderer.getRenderer().getFontContextIndex( f.getName(), f.getStyle(), f.getSize() );
        FontLayout layout = renderer.getRenderer().getFontLayout2( f.getName(), f.getStyle(), (int)(f.getSize2D() * 10000), null );
        renderer.setLineStyle( handle );
        renderer.setFont( fontId );
        renderer.setPaint( colorCode, paintRef );
        writeOp( 0x6e );
        stream.writeFloat( x );
        stream.writeFloat( y );
        // The layout width is divided by the same factor of 10000 to return to user units; for a
        // 12 pt font the layout is built at 120000.
        stream.writeFloat( layout.stringWidth( str ) / 10000f );
        stream.writeStringJava2( str );
        endOp();
    }


    /**
     * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, float, float)
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // The float position is truncated to int before the call, which then reports the call as
        // not supported.
        drawString( iterator, (int)x, (int)y );
    }


    /**
     * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, int, int)
     */
    @Override
    public final void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        notSupported( "drawString with AttributedCharacterIterator" );
    }


    /**
     * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)
     */
    @Override
    public final void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The image is drawn at the origin under the combined transform, and the saved transform
        // is restored afterwards; both steps write transform records.
        AffineTransform saved = getTransform();
        transform( xform );
        byte[] b = PNGEncoder.getPNGImageData( img );
        // Images are always written with the alpha flag set to 1.
        writePngImage( b, 0, 0, img.getWidth(), img.getHeight(), 1 );
        setTransform( saved );
    }


    /**
     * @see java.awt.Graphics2D#drawRenderableImage(java.awt.image.renderable.RenderableImage, java.awt.geom.AffineTransform)
     */
    @Override
    public final void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }


    /**
     * @see java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage, java.awt.image.BufferedImageOp, int, int)
     */
    @Override
    public final void drawImage( BufferedImage image, BufferedImageOp op, int x, int y ) {
        byte[] b = PNGEncoder.getPNGImageData( (RenderedImage)image );
        writePngImage( b, x, y, image.getWidth(), image.getHeight(), 1 );
    }


    /**
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image image, AffineTransform xform, ImageObserver obs ) {
        AffineTransform saved = getTransform();
        transform( xform );
        // Drawing at 0, 0 places the image exactly where xform puts the origin.
        drawImage( image, 0, 0, obs );
        setTransform( saved );
        return true;
    }


    /**
     * @see java.awt.Graphics#copyArea(int, int, int, int, int, int)
     */
    @Override
    public final void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        notSupported( "copyArea" );
    }


    /**
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     */
    @Override
    public final void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        notSupported( "drawPolyline" );
    }


    /**
     * @see java.awt.Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        // Rounded rectangles get their own records (0x2e, 0x2f) carrying the arc width and height
        // after the bounds.
        renderer.setLineStyle( handle );
        renderer.setPaint( colorCode, paintRef );
        writeOp( 0x2e );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( arcWidth );
        stream.writeUTF8Int( arcHeight );
        endOp();
    }


    /**
     * @see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        renderer.setLineStyle( handle );
        renderer.setBackPaint( colorCode, paintRef );
        writeOp( 0x2f );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );
        stream.writeUTF8Int( arcWidth );
        stream.writeUTF8Int( arcHeight );
        endOp();
    }

    /**
     * Copies the Graphics2D and gives the copy a new handle on the surface
     *
     * @return the copy, or null if cloning failed
     */
    public final DocGraphics copy() {
        try {
            // The current handle is passed to the canvas before cloning, so the canvas state is
            // current when the copy is announced.
            renderer.setLineStyle( handle );
            DocGraphics copy = (DocGraphics)this.clone();

            // Create new handle id for the surface
            copy.handle = copy.renderer.getRenderer().nextId();
            copy.renderer.restoreLineStyle( copy.handle );
            copy.writeOp( 0x64 );
            copy.stream.writeUTF8Int( copy.handle );
            copy.endOp();
            return copy;
        } catch( CloneNotSupportedException e ) {
            BaseUtils.printStackTrace( e );
        }

        return null;
    }

    /**
     * The base transform is stored for computeClip and also applied through transform, so it is
     * combined with the transform already in force.
     */
    public void setBaseTransform( AffineTransform baseTransform ) {
        this.baseTransform = baseTransform;
        transform( baseTransform );
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image image, int x, int y, ImageObserver observer ) {
        byte[] b = PNGEncoder.getPNGImageData( image );
        writePngImage( b, x, y, image.getWidth( observer ), image.getHeight( observer ), 1 );
        return true;
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        // The last two crop arguments are the distances from the right and bottom edges; for a
        // 100-pixel-wide image with sx1 10 and sx2 60 they are 10 and 40, and the destination size
        // is dx2 - dx1 by dy2 - dy1.
        img = ImageUtils.cropImage( img, sx1, sy1, img.getWidth( observer ) - sx2, img.getHeight( observer ) - sy2 );
        return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer );
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer ) {
        byte[] b = PNGEncoder.getPNGImageData( image );
        writePngImage( b, x, y, width, height, 1 );
        return true;
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color,
     *      java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color c, ImageObserver observer ) {
        // The background rectangle is filled with the given color by swapping colorCode for the
        // fill only, and the previous code is restored before the image is drawn.
        int curColorCode = colorCode;
        colorCode = ColorUtils.toCcColor( c );
        fill( new Rectangle( dx1, dy1, dx2 - dx1, dy2 - dy1 ) );
        colorCode = curColorCode;
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image image, int x, int y, int width, int height, Color c, ImageObserver observer ) {
        int curColorCode = colorCode;
        colorCode = ColorUtils.toCcColor( c );
        fill( new Rectangle( x, y, width, height ) );
        colorCode = curColorCode;

        byte[] b = PNGEncoder.getPNGImageData( image );
        writePngImage( b, x, y, width, height, 1 );
        return true;
    }


    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public final boolean drawImage( Image image, int x, int y, Color c, ImageObserver observer ) {
        return drawImage( image, x, y, image.getWidth( observer ), image.getHeight( observer ), c, observer );
    }


    /**
     * The handle is passed even when the size is not positive, in which case no image record is
     * written.
     */
    final void writePngImage( byte[] b, int x, int y, int width, int height, int hasAlpha ) {
        renderer.setLineStyle( handle );
        if( width <= 0 || height <= 0 ) {
            return;
        }
        writeOp( 36 );
        stream.writeUTF8Int( x );
        stream.writeUTF8Int( y );
        stream.writeUTF8Int( width );
        stream.writeUTF8Int( height );

        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );
        stream.writeUTF8Int( 0 );

        stream.writeUTF8Int( hasAlpha );
        // The PNG bytes are prefixed with their length so the reader knows where the image data
        // ends.
        stream.writeUTF8Int( b.length );
        stream.write( b );
        endOp();
    }

    @Override
    public Graphics create() {
        // Each created graphic is a copy with its own handle and may be null if cloning failed.
        return copy();
    }

    @Override
    public void addLayer( boolean knockout, boolean isolate, BlendComposite composite ) {
        // The transform in force when the layer opens becomes the base that setTransformImpl
        // combines with; paintLastLayer pops it again, so opening and painting layers must stay
        // balanced.
        transformStack.push( getTransform() );
        super.addLayer( knockout, isolate, composite );
    }

    @Override
    public void paintLastLayer() throws IllegalStateException {
        transformStack.pop();
        super.paintLastLayer();
    }

    /**
     * The bounds and initial transform are accepted but not used.
     */
    public void setInitialInformation( Rectangle2D bounds, AffineTransform initialTransform ) throws UnsupportedOperationException {
        // nothing to do
    }
}
