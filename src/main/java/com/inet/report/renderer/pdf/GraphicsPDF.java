package com.inet.report.renderer.pdf;

import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.StrokeEnums;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Graphics2D} that paints into the content stream of a PDF page, for charts and other elements that draw
 * themselves. The user space has one unit per pixel (0.75 point) with y pointing down, its origin at the top left
 * corner of the area the graphics was created for.
 */
public class GraphicsPDF extends Graphics2D
{
    /**
     * Points per pixel at 96 dpi.
     */
    private static final double PIXEL = 0.75;

    /**
     * Counts the graphics states that trackers saved into the shared stream. A tracker whose last state id differs
     * knows that another graphics replaced the state.
     */
    final AtomicInteger stateCounter;

    /**
     * Set by the tracker when it replaced the state that this graphics saved at its creation; dispose then restores
     * the state of the tracker.
     */
    boolean stateRestored;

    private final PdfPage page;

    private final StrokeEnums stream;

    private final PdfCanvas canvas;

    /**
     * Maps the user space of this graphics to the PDF space of the page.
     */
    private final AffineTransform baseTransform;

    private final GraphicsStateTracker tracker;

    /**
     * The user transform, applied before baseTransform; it starts as identity.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * The clip in device space, that is in the space of the base transform.
     */
    private Shape deviceClip;

    private Paint paint = Color.BLACK;

    private Color background = Color.WHITE;

    private Composite composite = AlphaComposite.SrcOver;

    private Stroke stroke = new BasicStroke();

    private Font font = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    private final RenderingHints hints = new RenderingHints( null );

    /**
     * Keeps dispose from restoring the saved state more than once.
     */
    private boolean disposed;

    /**
     * Creates a graphics for an area of a page.
     *
     * @param page the page, for the resources of fonts, images and patterns
     * @param stream the content stream to write to
     * @param x the left of the area in points
     * @param y the top of the area in points
     * @param width the width of the area in points
     * @param height the height of the area in points, negative because PDF y points up
     * @param canvas the canvas that created this graphics
     */
    public GraphicsPDF( PdfPage page, StrokeEnums stream, double x, double y, float width, float height, PdfCanvas canvas )
    {
        this.page = page;
        this.stream = stream;
        this.canvas = canvas;
        this.stateCounter = new AtomicInteger();
        // Scales pixels to points and flips y: user point (100, 40) in an area at x 50, y 700 maps
        // to PDF (125, 670).
        this.baseTransform = new AffineTransform( PIXEL, 0, 0, -PIXEL, x, y );
        // The clip starts as the whole area in pixels, so a width of 150 points gives 200 pixels.
        // The height is negative, hence the abs.
        this.deviceClip = new Rectangle2D.Double( 0, 0, width / PIXEL, Math.abs( height ) / PIXEL );
        this.tracker = new GraphicsStateTracker( this );
        // Every graphics, copies included, saves the stream state once and restores it only in
        // dispose; a graphics that is never disposed leaves the save and restore operators
        // unbalanced.
        stream.saveState();
    }

    /**
     * Creates a copy that shares stream and state counter.
     */
    private GraphicsPDF( GraphicsPDF source )
    {
        this.page = source.page;
        this.stream = source.stream;
        this.canvas = source.canvas;
        this.stateCounter = source.stateCounter;
        this.baseTransform = source.baseTransform;
        // The transform is copied because translate, scale and the like change it in place. The
        // clip can be shared because clip and setClip replace the reference instead of changing
        // the shape.
        this.transform = new AffineTransform( source.transform );
        this.deviceClip = source.deviceClip;
        this.paint = source.paint;
        this.background = source.background;
        this.composite = source.composite;
        this.stroke = source.stroke;
        this.font = source.font;
        this.hints.putAll( source.hints );
        // The copy saves its own stream state, which only its own dispose restores.
        this.tracker = source.tracker.copyFor( this );
        stream.saveState();
    }

    /**
     * Reports a feature of {@link Graphics2D} that PDF output does not support. Rendering goes on.
     *
     * @param message the description
     */
    static void notSupported( String message )
    {
        LogManager.getApplicationLogger().warn( "PDF graphics: " + message );
    }

    /**
     * @return the content stream
     */
    StrokeEnums getStream()
    {
        return stream;
    }

    /**
     * @return the page
     */
    PdfPage getPage()
    {
        return page;
    }

    /**
     * @return the transform from user space to PDF space
     */
    AffineTransform getInternalTransform()
    {
        // A user point goes through transform first, then through baseTransform.
        AffineTransform result = new AffineTransform( baseTransform );
        result.concatenate( transform );
        return result;
    }

    /**
     * @return the canvas that created this graphics
     */
    PdfCanvas getCanvas()
    {
        return canvas;
    }

    @Override
    public Graphics create()
    {
        return new GraphicsPDF( this );
    }

    @Override
    public void dispose()
    {
        if( !disposed )
        {
            disposed = true;
            // Pops the state pushed by the constructor; the flag keeps a second dispose from
            // popping the state of an enclosing graphics.
            stream.restoreState();
            stateRestored = false;
            // the state of the stream changed, a tracker that painted before must write its state again
            stateCounter.incrementAndGet();
        }
    }

    // ---------------------------------------------------------------- painting

    @Override
    public void draw( Shape shape )
    {
        // The state goes into the stream before the path, because PDF allows no state operators
        // between path construction and the painting operator.
        tracker.applyState( this, 3, shape.getBounds2D(), getClip() );
        stream.appendShape( shape );
        stream.stroke();
    }

    @Override
    public void fill( Shape shape )
    {
        tracker.applyState( this, 1, shape.getBounds2D(), getClip() );
        // appendShape reports the winding rule of the shape, which selects even-odd or nonzero
        // filling.
        boolean evenOdd = stream.appendShape( shape );
        stream.fill( evenOdd );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void clearRect( int x, int y, int width, int height )
    {
        // PDF content can not be erased, so clearing paints the background color with the current
        // composite and then restores the paint.
        Paint old = paint;
        setPaint( background );
        fillRect( x, y, width, height );
        setPaint( old );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        // Fewer than two points form no line, so nothing is drawn.
        if( nPoints < 2 )
        {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        notSupported( "copyArea, the painted content of a PDF can not be read back" );
    }

    // ---------------------------------------------------------------- text

    @Override
    public void drawString( String text, int x, int y )
    {
        drawString( text, (float)x, (float)y );
    }

    @Override
    public void drawString( String text, float x, float y )
    {
        // Null or empty text draws nothing and applies no state.
        if( text == null || text.isEmpty() )
        {
            return;
        }
        // The bounds are an estimate: one font size per character wide and one font size high
        // above the baseline, so 10 characters at size 12 give a box 120 wide and 12 high.
        tracker.applyState( this, 1, new Rectangle2D.Float( x, y - font.getSize2D(), font.getSize2D() * text.length(), font.getSize2D() ),
                            getClip() );
        // the size of the font in user units, written as twips because the stream converts twips to points
        int size = Math.max( 1, Math.round( font.getSize2D() * 20 ) );
        // Size 12 gives 240; sizes below 0.025 would round to 0 and are raised to 1.
        BaseFont pdfFont = page.getDocument().getWriterContext().getFont( font.getFamily(), font.getStyle(), size, text, page );
        // The text matrix exists only inside the text object, so font, matrix and text are all
        // written between beginText and endText.
        stream.beginText();
        stream.setFont( pdfFont.getKey(), size );
        // the user space points down, the text matrix turns the glyphs upright
        stream.setTextMatrix( 1, 0, 0, -1, x, y );
        stream.showText( text, pdfFont );
        stream.endText();
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // Attributed text is painted as filled outlines, so it keeps its styles but is not text in
        // the PDF.
        TextLayout layout = new TextLayout( iterator, getFontRenderContext() );
        fill( layout.getOutline( AffineTransform.getTranslateInstance( x, y ) ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector glyphs, float x, float y )
    {
        // Glyph vectors are filled as outlines as well.
        fill( glyphs.getOutline( x, y ) );
    }

    // ---------------------------------------------------------------- images

    @Override
    public boolean drawImage( Image image, AffineTransform xform, ImageObserver observer )
    {
        // A null image counts as drawn; a size that is not known yet returns false, as
        // ImageObserver callers expect for an incomplete image.
        if( image == null )
        {
            return true;
        }
        int width = image.getWidth( observer );
        int height = image.getHeight( observer );
        if( width <= 0 || height <= 0 )
        {
            return false;
        }
        // The bounds for the state are the image in its own pixels, before xform.
        tracker.applyState( this, 0, new Rectangle( 0, 0, width, height ), getClip() );
        PdfImage pdfImage = new PdfImage( page.getDocument(), image );
        page.addXObject( pdfImage );
        // The image operators run in their own saved state, so xform and the image matrix do not
        // stay in effect for later painting.
        stream.saveState();
        if( xform != null )
        {
            stream.concatTransform( xform );
        }
        // the image fills the unit square with its first row at the top
        stream.concatMatrix( width, 0, 0, -height, 0, height );
        // With the matrix above, a 100 by 50 image covers x 0..100 with its first row at y 0 and
        // its last row at y 50.
        stream.drawXObject( pdfImage.getKey() );
        stream.restoreState();
        return true;
    }

    @Override
    public void drawImage( BufferedImage image, BufferedImageOp op, int x, int y )
    {
        BufferedImage filtered = op != null ? op.filter( image, null ) : image;
        drawImage( filtered, AffineTransform.getTranslateInstance( x, y ), null );
    }

    @Override
    public void drawRenderedImage( RenderedImage image, AffineTransform xform )
    {
        drawImage( PdfImage.renderToBuffered( image ), xform, null );
    }

    @Override
    public void drawRenderableImage( RenderableImage image, AffineTransform xform )
    {
        drawRenderedImage( image.createDefaultRendering(), xform );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, ImageObserver observer )
    {
        return drawImage( image, AffineTransform.getTranslateInstance( x, y ), observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer )
    {
        if( image == null )
        {
            return true;
        }
        int w = image.getWidth( observer );
        int h = image.getHeight( observer );
        if( w <= 0 || h <= 0 )
        {
            return false;
        }
        AffineTransform xform = AffineTransform.getTranslateInstance( x, y );
        // Scales the natural size onto the target size: 100 by 50 drawn into 200 by 200 scales by
        // 2 and 4.
        xform.scale( width / (double)w, height / (double)h );
        return drawImage( image, xform, observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, Color bgcolor, ImageObserver observer )
    {
        return drawImage( image, x, y, image.getWidth( observer ), image.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        // The background is filled before the image so that transparent parts of the image show
        // it.
        if( bgcolor != null )
        {
            Paint old = paint;
            setPaint( bgcolor );
            fillRect( x, y, width, height );
            setPaint( old );
        }
        return drawImage( image, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
    {
        return drawImage( image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer )
    {
        if( image == null )
        {
            return true;
        }
        // Source corners may come in any order; a source of zero width or height draws nothing but
        // counts as done.
        int sw = Math.abs( sx2 - sx1 );
        int sh = Math.abs( sy2 - sy1 );
        if( sw == 0 || sh == 0 )
        {
            return true;
        }
        // the part of the source is copied, the copy is scaled into the destination
        BufferedImage part = new BufferedImage( sw, sh, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = part.createGraphics();
        g.drawImage( image, 0, 0, sw, sh, Math.min( sx1, sx2 ), Math.min( sy1, sy2 ), Math.max( sx1, sx2 ), Math.max( sy1, sy2 ), observer );
        g.dispose();
        AffineTransform xform = AffineTransform.getTranslateInstance( dx1, dy1 );
        // The destination order stays in the scale, so dx2 below dx1 gives a negative factor and
        // mirrors the part.
        xform.scale( ( dx2 - dx1 ) / (double)sw, ( dy2 - dy1 ) / (double)sh );
        if( bgcolor != null )
        {
            Paint old = paint;
            setPaint( bgcolor );
            // The background rectangle is normalized because a Rectangle needs a positive width
            // and height.
            fill( new Rectangle( Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) ) );
            setPaint( old );
        }
        return drawImage( part, xform, observer );
    }

    // ---------------------------------------------------------------- state

    @Override
    public boolean hit( Rectangle rect, Shape shape, boolean onStroke )
    {
        // As Graphics2D defines it, rect is in device space, here the space of the base transform,
        // so the shape is mapped with the user transform only.
        Shape test = onStroke ? stroke.createStrokedShape( shape ) : shape;
        Shape device = transform.createTransformedShape( test );
        return device.intersects( rect );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        // A PDF has no device configuration of its own; the one of a 1 by 1 image is returned.
        BufferedImage scratch = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scratch.createGraphics();
        try
        {
            return g.getDeviceConfiguration();
        }
        finally
        {
            g.dispose();
        }
    }

    @Override
    public void setComposite( Composite composite )
    {
        this.composite = composite;
        // A composite change marks the paint as changed; there is no separate mark for it.
        tracker.setPaintChanged();
    }

    @Override
    public void setPaint( Paint paint )
    {
        // A null paint is ignored and the current paint stays.
        if( paint != null )
        {
            this.paint = paint;
            tracker.setPaintChanged();
        }
    }

    @Override
    public void setStroke( Stroke stroke )
    {
        this.stroke = stroke;
        tracker.setStrokeChanged();
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue )
    {
        hints.put( hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey )
    {
        return hints.get( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints )
    {
        this.hints.clear();
        this.hints.putAll( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints )
    {
        this.hints.putAll( hints );
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        // A clone, so callers can not change the hints of this graphics.
        return (RenderingHints)hints.clone();
    }

    @Override
    public void translate( int x, int y )
    {
        translate( (double)x, (double)y );
    }

    @Override
    public void translate( double tx, double ty )
    {
        transform.translate( tx, ty );
        tracker.markTransformChanged();
    }

    @Override
    public void rotate( double theta )
    {
        transform.rotate( theta );
        tracker.markTransformChanged();
    }

    @Override
    public void rotate( double theta, double x, double y )
    {
        transform.rotate( theta, x, y );
        tracker.markTransformChanged();
    }

    @Override
    public void scale( double sx, double sy )
    {
        transform.scale( sx, sy );
        tracker.markTransformChanged();
    }

    @Override
    public void shear( double shx, double shy )
    {
        transform.shear( shx, shy );
        tracker.markTransformChanged();
    }

    @Override
    public void transform( AffineTransform tx )
    {
        transform.concatenate( tx );
        tracker.markTransformChanged();
    }

    @Override
    public void setTransform( AffineTransform tx )
    {
        // Copied so later changes to the caller's transform do not reach this graphics.
        transform = new AffineTransform( tx );
        tracker.markTransformChanged();
    }

    @Override
    public AffineTransform getTransform()
    {
        return new AffineTransform( transform );
    }

    @Override
    public Paint getPaint()
    {
        return paint;
    }

    @Override
    public Composite getComposite()
    {
        return composite;
    }

    @Override
    public void setBackground( Color color )
    {
        this.background = color;
    }

    @Override
    public Color getBackground()
    {
        return background;
    }

    @Override
    public Stroke getStroke()
    {
        return stroke;
    }

    @Override
    public void clip( Shape shape )
    {
        if( shape == null )
        {
            return;
        }
        // The clip is kept in device space, so later transform changes do not move it; a new clip
        // is intersected with the old one as an Area.
        Shape device = transform.createTransformedShape( shape );
        if( deviceClip == null )
        {
            deviceClip = device;
        }
        else
        {
            Area area = new Area( deviceClip );
            area.intersect( new Area( device ) );
            deviceClip = area;
        }
        tracker.markClipChanged();
    }

    @Override
    public FontRenderContext getFontRenderContext()
    {
        // Identity transform with antialiasing and fractional metrics, matching the fractional
        // metrics used by getFontMetrics.
        return new FontRenderContext( null, true, true );
    }

    @Override
    public Color getColor()
    {
        // Paints that are not a Color, such as gradients, report black.
        return paint instanceof Color ? (Color)paint : Color.BLACK;
    }

    @Override
    public void setColor( Color color )
    {
        setPaint( color );
    }

    @Override
    public void setPaintMode()
    {
        setComposite( AlphaComposite.SrcOver );
    }

    @Override
    public void setXORMode( Color color )
    {
        notSupported( "XOR mode" );
    }

    @Override
    public Font getFont()
    {
        return font;
    }

    @Override
    public void setFont( Font font )
    {
        // A null font is ignored and the current font stays.
        if( font != null )
        {
            this.font = font;
        }
    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        BufferedImage scratch = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scratch.createGraphics();
        try
        {
            g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            return g.getFontMetrics( font );
        }
        finally
        {
            g.dispose();
        }
    }

    @Override
    public Rectangle getClipBounds()
    {
        Shape clip = getClip();
        return clip != null ? clip.getBounds() : null;
    }

    @Override
    public void clipRect( int x, int y, int width, int height )
    {
        clip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void setClip( int x, int y, int width, int height )
    {
        setClip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public Shape getClip()
    {
        // Without a clip this returns null; a transform without an inverse also gives null, which
        // means no clip to the caller.
        if( deviceClip == null )
        {
            return null;
        }
        try
        {
            // Maps the device clip back into the current user space.
            return transform.createInverse().createTransformedShape( deviceClip );
        }
        catch( NoninvertibleTransformException e )
        {
            return null;
        }
    }

    @Override
    public void setClip( Shape clip )
    {
        // A null clip removes the clip entirely, including the area bounds set by the constructor.
        deviceClip = clip != null ? transform.createTransformedShape( clip ) : null;
        tracker.markClipChanged();
    }
}
