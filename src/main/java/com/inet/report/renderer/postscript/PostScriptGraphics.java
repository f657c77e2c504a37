package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A {@link Graphics2D} that writes PostScript into the graphics stream of the page, for charts and other elements
 * that draw themselves. The user space has one unit per pixel (15 twips) with its origin at the top left corner of
 * the element. Shapes are written as paths, strokes and texts as the outlines they paint.
 */
class PostScriptGraphics extends Graphics2D {

    /**
     * One user unit is one pixel, 15 twips.
     */
    private static final double TWIPS_PER_PIXEL = 15;

    private final PostScriptDocumentWriter context;

    private final MemoryStream stream;

    /**
     * Maps the user space to the twips of the page.
     */
    private final AffineTransform baseTransform;

    /**
     * The user transform, applied before baseTransform; getTransform, setTransform and the
     * transform methods use only this part.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * The clip in page space, or null for no clip.
     */
    private Shape deviceClip;

    private Paint paint = Color.BLACK;

    private Color background = Color.WHITE;

    private Composite composite = AlphaComposite.SrcOver;

    private Stroke stroke = new BasicStroke();

    private Font font = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    private final RenderingHints hints = new RenderingHints( null );

    /**
     * Creates a graphics for an element.
     *
     * @param x the left of the element in twips, without the page margin
     * @param y the top of the element in twips, without the page margin
     * @param width the width in twips
     * @param height the height in twips
     * @param context the writer
     */
    PostScriptGraphics( int x, int y, int width, int height, PostScriptDocumentWriter context ) {
        this.context = context;
        this.stream = context.getFontStream();
        // With x = 1000 twips and a left margin of 720, the user point (10, 0) lands at 720 + 1000
        // + 10 * 15 = 1870 twips.
        this.baseTransform = new AffineTransform( TWIPS_PER_PIXEL, 0, 0, TWIPS_PER_PIXEL, x + context.getLeftMargin(), y + context.getTopMargin() );
    }

    /**
     * Creates a copy of the state of a graphics.
     */
    private PostScriptGraphics( PostScriptGraphics source ) {
        this.context = source.context;
        this.stream = source.stream;
        this.baseTransform = source.baseTransform;
        // Copied, so translating a child does not move this graphics. The clip shape is shared,
        // but clip() builds a new Area instead of changing it.
        this.transform = new AffineTransform( source.transform );
        this.deviceClip = source.deviceClip;
        this.paint = source.paint;
        this.background = source.background;
        this.composite = source.composite;
        this.stroke = source.stroke;
        this.font = source.font;
        this.hints.putAll( source.hints );
    }

    @Override
    public Graphics create() {
        return new PostScriptGraphics( this );
    }

    @Override
    public void dispose() {
        // every operation writes its own saved state, nothing stays open
        deviceClip = null;
    }

    /**
     * @return the transform from user space to the twips of the page
     */
    private AffineTransform fullTransform() {
        // The user transform is applied first, then baseTransform.
        AffineTransform result = new AffineTransform( baseTransform );
        result.concatenate( transform );
        return result;
    }

    /**
     * Writes the clip of this graphics inside a saved state.
     */
    private void writeClip() {
        if( deviceClip != null ) {
            // The clip is stored after the user transform only, so baseTransform is applied here
            // to get twips.
            PsStreamUtils.writeClipPath( stream, PsShapes.shapeToPath( deviceClip, baseTransform ), 1 );
            stream.writeASCII( "n\n" );
        }
    }

    /**
     * Returns the color of the current paint: gradients give their first color, textures the color of their center.
     */
    private Color paintColor() {
        Paint current = paint;
        Color color;
        if( current instanceof Color ) {
            color = (Color)current;
        } else if( current instanceof GradientPaint ) {
            color = ( (GradientPaint)current ).getColor1();
        } else if( current instanceof MultipleGradientPaint ) {
            color = ( (MultipleGradientPaint)current ).getColors()[0];
        } else if( current instanceof TexturePaint ) {
            BufferedImage image = ( (TexturePaint)current ).getImage();
            // The color of the center pixel, e.g. pixel (4, 4) of an 8 x 8 texture.
            color = new Color( image.getRGB( image.getWidth() / 2, image.getHeight() / 2 ), true );
        } else {
            color = Color.BLACK;
        }
        // Only the extra alpha of an AlphaComposite is applied; other composites are ignored. A
        // color alpha of 200 with a composite alpha of 0.5 gives 100.
        if( composite instanceof AlphaComposite && ( (AlphaComposite)composite ).getAlpha() < 1f ) {
            int alpha = Math.round( color.getAlpha() * ( (AlphaComposite)composite ).getAlpha() );
            color = new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
        }
        return color;
    }

    // ---------------------------------------------------------------- painting

    @Override
    public void fill( Shape shape ) {
        Color color = paintColor();
        // A fully transparent color writes nothing, not even a saved state.
        if( color.getAlpha() == 0 ) {
            return;
        }
        // Each fill is enclosed in its own saved state, so color and clip never carry over to the
        // next operation.
        PsStreamUtils.saveGraphicsState( stream );
        writeClip();
        // PostScript has no transparency: a translucent color is blended onto white
        PostScriptColor.writeFillColor( stream, -1, ColorUtils.toCcColor( color ) );
        PsPath path = PsShapes.shapeToPath( shape, fullTransform() );
        PsShapes.writePath( stream, path );
        // The fill rule follows the winding rule of the shape: even-odd writes f*, nonzero writes
        // f.
        stream.writeASCII( shape.getPathIterator( null ).getWindingRule() == PathIterator.WIND_EVEN_ODD ? "f*\n" : "f\n" );
        PsStreamUtils.restoreGraphicsState( stream );
    }

    @Override
    public void draw( Shape shape ) {
        // the stroke is written as the area it paints, so every stroke style is exact
        fill( stroke.createStrokedShape( shape ) );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        Paint old = paint;
        // There is no erase: the background color is painted like any fill, and the composite
        // alpha applies to it.
        paint = background;
        fillRect( x, y, width, height );
        paint = old;
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // Filled arcs are pies and drawn arcs are open, as Graphics specifies.
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // Fewer than 2 points give no line, so nothing is drawn.
        if( nPoints < 2 ) {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        // Only a warning; the area is not copied.
        BaseUtils.warning( "PostScript graphics: copyArea is not supported, the written content can not be read back" );
    }

    // ---------------------------------------------------------------- text

    @Override
    public void drawString( String text, int x, int y ) {
        drawString( text, (float)x, (float)y );
    }

    @Override
    public void drawString( String text, float x, float y ) {
        if( text != null && !text.isEmpty() ) {
            // Text is written as filled glyph outlines, with no font and no text operators in the
            // output.
            drawGlyphVector( font.createGlyphVector( getFontRenderContext(), text ), x, y );
        }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        TextLayout layout = new TextLayout( iterator, getFontRenderContext() );
        fill( layout.getOutline( AffineTransform.getTranslateInstance( x, y ) ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector glyphs, float x, float y ) {
        // getOutline(x, y) puts the baseline at y.
        fill( glyphs.getOutline( x, y ) );
    }

    // ---------------------------------------------------------------- images

    @Override
    public boolean drawImage( Image image, AffineTransform xform, ImageObserver observer ) {
        // A null image counts as drawn. An image whose size is not known yet returns false.
        if( image == null ) {
            return true;
        }
        int width = image.getWidth( observer );
        int height = image.getHeight( observer );
        if( width <= 0 || height <= 0 ) {
            return false;
        }
        AffineTransform at = fullTransform();
        if( xform != null ) {
            at.concatenate( xform );
        }
        // the image writer places images in boxes that are parallel to the page
        Rectangle box = at.createTransformedShape( new Rectangle( 0, 0, width, height ) ).getBounds();
        PsStreamUtils.saveGraphicsState( stream );
        writeClip();
        context.getImageWriter().writeImage( image, new int[] { box.x, box.y, box.width, box.height }, stream, null, true, false, null );
        PsStreamUtils.restoreGraphicsState( stream );
        return true;
    }

    @Override
    public void drawImage( BufferedImage image, BufferedImageOp op, int x, int y ) {
        BufferedImage filtered = op != null ? op.filter( image, null ) : image;
        drawImage( filtered, AffineTransform.getTranslateInstance( x, y ), null );
    }

    @Override
    public void drawRenderedImage( RenderedImage image, AffineTransform xform ) {
        BufferedImage buffered;
        if( image instanceof BufferedImage ) {
            buffered = (BufferedImage)image;
        } else {
            buffered = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = buffered.createGraphics();
            g.drawRenderedImage( image, new AffineTransform() );
            g.dispose();
        }
        drawImage( buffered, xform, null );
    }

    @Override
    public void drawRenderableImage( RenderableImage image, AffineTransform xform ) {
        drawRenderedImage( image.createDefaultRendering(), xform );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, ImageObserver observer ) {
        return drawImage( image, AffineTransform.getTranslateInstance( x, y ), observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer ) {
        if( image == null ) {
            return true;
        }
        int w = image.getWidth( observer );
        int h = image.getHeight( observer );
        if( w <= 0 || h <= 0 ) {
            return false;
        }
        AffineTransform xform = AffineTransform.getTranslateInstance( x, y );
        // Scales to the target size: a 200 x 100 image into 100 x 100 gives 0.5 and 1.0.
        xform.scale( width / (double)w, height / (double)h );
        return drawImage( image, xform, observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, Color bgcolor, ImageObserver observer ) {
        return drawImage( image, x, y, image.getWidth( observer ), image.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        // The background is painted first, then the image over it.
        if( bgcolor != null ) {
            Paint old = paint;
            paint = bgcolor;
            fillRect( x, y, width, height );
            paint = old;
        }
        return drawImage( image, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer ) {
        if( image == null ) {
            return true;
        }
        // Reversed source or target corners are not mirrored, because the minimum and maximum of
        // each pair are used.
        int sw = Math.abs( sx2 - sx1 );
        int sh = Math.abs( sy2 - sy1 );
        // An empty source rectangle draws nothing and counts as drawn.
        if( sw == 0 || sh == 0 ) {
            return true;
        }
        // The source part is copied into an image of its own, so the image writer gets a whole
        // image.
        BufferedImage part = new BufferedImage( sw, sh, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = part.createGraphics();
        if( bgcolor != null ) {
            g.setColor( bgcolor );
            g.fillRect( 0, 0, sw, sh );
        }
        g.drawImage( image, 0, 0, sw, sh, Math.min( sx1, sx2 ), Math.min( sy1, sy2 ), Math.max( sx1, sx2 ), Math.max( sy1, sy2 ), observer );
        g.dispose();
        return drawImage( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ), observer );
    }

    // ---------------------------------------------------------------- state

    @Override
    public boolean hit( Rectangle rect, Shape shape, boolean onStroke ) {
        Shape test = onStroke ? stroke.createStrokedShape( shape ) : shape;
        // Tests against the user transform only, the same space as the stored clip.
        return transform.createTransformedShape( test ).intersects( rect );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // The configuration is taken from a 1 x 1 image.
        BufferedImage scratch = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scratch.createGraphics();
        try {
            return g.getDeviceConfiguration();
        } finally {
            g.dispose();
        }
    }

    @Override
    public void setComposite( Composite composite ) {
        this.composite = composite;
    }

    @Override
    public void setPaint( Paint paint ) {
        // A null paint is ignored and the previous paint stays.
        if( paint != null ) {
            this.paint = paint;
        }
    }

    @Override
    public void setStroke( Stroke stroke ) {
        this.stroke = stroke;
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        hints.put( hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return hints.get( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        this.hints.clear();
        this.hints.putAll( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        this.hints.putAll( hints );
    }

    @Override
    public RenderingHints getRenderingHints() {
        // A copy, so changes by the caller do not change this graphics.
        return (RenderingHints)hints.clone();
    }

    @Override
    public void translate( int x, int y ) {
        transform.translate( x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        transform.translate( tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        transform.rotate( theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        transform.rotate( theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        transform.scale( sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        transform.shear( shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        transform.concatenate( tx );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        // Copied, so later changes to the argument do not change this graphics.
        transform = new AffineTransform( tx );
    }

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform( transform );
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setBackground( Color color ) {
        background = color;
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void clip( Shape shape ) {
        if( shape == null ) {
            return;
        }
        // The clip is mapped with the transform at call time; later transform changes do not move
        // it. A new clip is intersected with the existing one.
        Shape device = transform.createTransformedShape( shape );
        if( deviceClip != null ) {
            Area area = new Area( deviceClip );
            area.intersect( new Area( device ) );
            device = area;
        }
        deviceClip = device;
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // Identity transform, antialiased, fractional metrics, so glyph outlines do not depend on
        // any device.
        return new FontRenderContext( null, true, true );
    }

    @Override
    public Color getColor() {
        // Paints other than a color report black.
        return paint instanceof Color ? (Color)paint : Color.BLACK;
    }

    @Override
    public void setColor( Color color ) {
        setPaint( color );
    }

    @Override
    public void setPaintMode() {
        // Resets to SrcOver, which also drops any extra alpha.
        composite = AlphaComposite.SrcOver;
    }

    @Override
    public void setXORMode( Color color ) {
        // XOR is not applied; drawing continues in paint mode.
        BaseUtils.warning( "PostScript graphics: XOR mode is not supported" );
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont( Font font ) {
        if( font != null ) {
            this.font = font;
        }
    }

    @Override
    public FontMetrics getFontMetrics( Font font ) {
        BufferedImage scratch = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scratch.createGraphics();
        try {
            // Fractional metrics, to match getFontRenderContext.
            g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            return g.getFontMetrics( font );
        } finally {
            g.dispose();
        }
    }

    @Override
    public Rectangle getClipBounds() {
        Shape clip = getClip();
        return clip != null ? clip.getBounds() : null;
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        clip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public Shape getClip() {
        if( deviceClip == null ) {
            return null;
        }
        try {
            // Maps the stored clip back into the current user space. With a transform that can not
            // be inverted this returns null, while the stored clip still applies to drawing.
            return transform.createInverse().createTransformedShape( deviceClip );
        } catch( NoninvertibleTransformException e ) {
            return null;
        }
    }

    @Override
    public void setClip( Shape clip ) {
        // Replaces the clip instead of intersecting it; null removes it.
        deviceClip = clip != null ? transform.createTransformedShape( clip ) : null;
    }
}
