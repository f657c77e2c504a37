// Small working replacement for the graphics library's BufferedGraphics2D: a Graphics2D that records its drawing
// calls, with those of the graphics created from it, for a later replay onto another Graphics2D.
package com.inet.graphics.buffered;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.graphics.GraphicsBase;
import com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames;

/**
 * A graphics that records.
 */
public class BufferedGraphics2D extends GraphicsBase {

    private final FontMetricsProvider metricsProvider;

    private final BufferedGraphicsProvider provider;

    private final int id;

    private boolean disposed;

    /**
     * Creates a recording graphics.
     * @param metricsProvider the font metrics of the output, or null for the metrics of the Java fonts
     */
    public BufferedGraphics2D( @Nullable FontMetricsProvider metricsProvider ) {
        this( metricsProvider, new BufferedGraphicsProvider(), 0 );
    }

    /**
     * Creates a graphics that records into an existing recording.
     * @param metricsProvider the font metrics of the output
     * @param provider the recording
     * @param id the id of this graphics
     */
    protected BufferedGraphics2D( @Nullable FontMetricsProvider metricsProvider, @Nonnull BufferedGraphicsProvider provider, int id ) {
        this.metricsProvider = metricsProvider;
        this.provider = provider;
        this.id = id;
    }

    /**
     * Returns the recording.
     * @return the recording shared with the graphics created from this one
     */
    public BufferedGraphicsProvider getGraphicsProvider() {
        return provider;
    }

    /**
     * Returns the font metrics provider of the output.
     * @return the provider or null
     */
    @Nullable
    protected FontMetricsProvider getMetricsProvider() {
        return metricsProvider;
    }

    /**
     * Records a call.
     * @param name the method
     * @param parameters the parameters
     */
    protected void record( MethodNames name, Object... parameters ) {
        provider.add( new BufferedGraphicsCommand( id, name, parameters ) );
    }

    /**
     * Returns a shape as it is at the call: the drawing code may change and pass the same shape object again.
     * @param s the shape, may be null
     * @return a copy of the shape, null for null
     */
    @Nullable
    private static Shape copy( @Nullable Shape s ) {
        if( s instanceof RectangularShape ) {
            return (Shape)( (RectangularShape)s ).clone();
        }
        if( s instanceof Line2D ) {
            return (Shape)( (Line2D)s ).clone();
        }
        return s == null ? null : new Path2D.Double( s );
    }

    /**
     * Replays the recording onto a graphics. The graphics itself keeps its state, the drawing is done on a copy of
     * it. The recorded transforms are applied relative to the transform the graphics has, and the recorded clips
     * stay within its clip.
     * @param g the target
     */
    public void drawTo( Graphics2D g ) {
        AffineTransform base = g.getTransform();
        Shape baseClip = g.getClip();
        Shape deviceClip = baseClip != null ? base.createTransformedShape( baseClip ) : null;
        Map<Integer, Graphics2D> graphics = new HashMap<>();
        graphics.put( id, (Graphics2D)g.create() );
        for( BufferedGraphicsCommand command : provider.getList() ) {
            Graphics2D target = graphics.get( command.getId() );
            if( target == null ) {
                continue;
            }
            Object[] p = command.getParameters();
            switch( command.getName() ) {
                case CREATE:
                    graphics.put( ( (Number)p[0] ).intValue(), (Graphics2D)target.create() );
                    break;
                case DISPOSE:
                    if( command.getId() != id ) {
                        graphics.remove( command.getId() ).dispose();
                    }
                    break;
                case SET_TRANSFORM:
                    AffineTransform transform = new AffineTransform( base );
                    transform.concatenate( (AffineTransform)p[0] );
                    target.setTransform( transform );
                    break;
                case SET_CLIP:
                    setClip( target, deviceClip, (Shape)p[0] );
                    break;
                default:
                    command.replay( target );
            }
        }
        for( Graphics2D target : graphics.values() ) {
            target.dispose();
        }
    }

    /**
     * Sets a recorded clip on a target within the clip the target had at the start of the replay.
     */
    private static void setClip( Graphics2D target, @Nullable Shape deviceClip, @Nullable Shape clip ) {
        if( deviceClip == null ) {
            target.setClip( clip );
            return;
        }
        try {
            target.setClip( target.getTransform().createInverse().createTransformedShape( deviceClip ) );
        } catch( java.awt.geom.NoninvertibleTransformException e ) {
            target.setClip( clip );
            return;
        }
        if( clip != null ) {
            target.clip( clip );
        }
    }

    /**
     * Creates a graphics that records into the same recording.
     * @param childId the id of the new graphics
     * @return the new graphics
     */
    protected BufferedGraphics2D createChild( int childId ) {
        return new BufferedGraphics2D( metricsProvider, provider, childId );
    }

    @Override
    public Graphics create() {
        int childId = provider.nextId();
        record( MethodNames.CREATE, Integer.valueOf( childId ) );
        BufferedGraphics2D child = createChild( childId );
        copyStateTo( child );
        return child;
    }

    @Override
    public void dispose() {
        if( !disposed ) {
            disposed = true;
            record( MethodNames.DISPOSE );
        }
    }

    // ---- state

    @Override
    public void setColor( Color c ) {
        super.setColor( c );
        record( MethodNames.SET_COLOR, c );
    }

    @Override
    public void setPaint( Paint paint ) {
        super.setPaint( paint );
        record( MethodNames.SET_PAINT, paint );
    }

    @Override
    public void setBackground( Color color ) {
        super.setBackground( color );
        record( MethodNames.SET_BACKGROUND, color );
    }

    @Override
    public void setComposite( Composite comp ) {
        super.setComposite( comp );
        record( MethodNames.SET_COMPOSITE, comp );
    }

    @Override
    public void setStroke( Stroke s ) {
        super.setStroke( s );
        record( MethodNames.SET_STROKE, s );
    }

    @Override
    public void setFont( Font font ) {
        super.setFont( font );
        record( MethodNames.SET_FONT, font );
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        FontMetrics metrics = metricsProvider != null ? metricsProvider.getFontMetrics( f ) : null;
        return metrics != null ? metrics : super.getFontMetrics( f );
    }

    @Override
    public FontMetrics getFontMetrics() {
        return getFontMetrics( getFont() );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        super.setRenderingHint( hintKey, hintValue );
        record( MethodNames.SET_RENDERING_HINT, hintKey, hintValue );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        super.setRenderingHints( hints );
        record( MethodNames.SET_RENDERING_HINTS, getRenderingHints() );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        super.addRenderingHints( hints );
        record( MethodNames.SET_RENDERING_HINTS, getRenderingHints() );
    }

    @Override
    public void setPaintMode() {
        super.setPaintMode();
        record( MethodNames.SET_PAINT_MODE );
    }

    @Override
    public void setXORMode( Color c1 ) {
        super.setXORMode( c1 );
        record( MethodNames.SET_XOR_MODE, c1 );
    }

    @Override
    protected void setTransformImpl( AffineTransform transform ) {
        record( MethodNames.SET_TRANSFORM, new AffineTransform( transform ) );
    }

    @Override
    protected void transformImpl( AffineTransform transform ) {
        record( MethodNames.TRANSFORM, new AffineTransform( transform ) );
    }

    @Override
    public void setClip( Shape clip ) {
        super.setClip( clip );
        record( MethodNames.SET_CLIP, copy( clip ) );
    }

    /**
     * Returns the user clip; without one the device clip limits the drawing and is returned in user space.
     */
    @Override
    public Shape getClip() {
        Shape clip = super.getClip();
        Shape device = getDeviceClip();
        if( clip != null || device == null ) {
            return clip;
        }
        try {
            return getInternalTransform().createInverse().createTransformedShape( device );
        } catch( java.awt.geom.NoninvertibleTransformException e ) {
            return null;
        }
    }

    @Override
    public void clip( Shape s ) {
        super.clip( s );
        record( MethodNames.CLIP, copy( s ) );
    }

    // ---- drawing

    @Override
    public void draw( Shape s ) {
        record( MethodNames.DRAW, copy( s ) );
    }

    @Override
    public void fill( Shape s ) {
        record( MethodNames.FILL, copy( s ) );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        record( MethodNames.DRAW_LINE, x1, y1, x2, y2 );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        record( MethodNames.FILL_RECT, x, y, width, height );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        record( MethodNames.CLEAR_RECT, x, y, width, height );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        record( MethodNames.COPY_AREA, x, y, width, height, dx, dy );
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
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        if( nPoints > 0 ) {
            GeneralPath path = new GeneralPath();
            path.moveTo( xPoints[0], yPoints[0] );
            for( int i = 1; i < nPoints; i++ ) {
                path.lineTo( xPoints[i], yPoints[i] );
            }
            draw( path );
        }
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
    public void drawRect( int x, int y, int width, int height ) {
        draw( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        record( MethodNames.DRAW_STRING_WITH_INT, str, Integer.valueOf( x ), Integer.valueOf( y ) );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        record( MethodNames.DRAW_STRING_WITH_FLOAT, str, Float.valueOf( x ), Float.valueOf( y ) );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        record( MethodNames.DRAW_ATTRIBUTED_STRING, new AttributedString( iterator ), Float.valueOf( x ), Float.valueOf( y ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        record( MethodNames.DRAW_GLYPH_VECTOR, g, Float.valueOf( x ), Float.valueOf( y ) );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        record( MethodNames.DRAW_IMAGE_WITH_TRANSFORM, img, xform == null ? new AffineTransform() : new AffineTransform( xform ) );
        return true;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        record( MethodNames.DRAW_IMAGE_WITH_OP, img, op, x, y );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        record( MethodNames.DRAW_RENDERED_IMAGE, img, new AffineTransform( xform ) );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        record( MethodNames.DRAW_RENDERABLE_IMAGE, img, new AffineTransform( xform ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawImage( img, x, y, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        int w = img.getWidth( observer );
        int h = img.getHeight( observer );
        // An image whose size is not known yet is not recorded at all, so it stays missing from
        // the replay even after it has loaded.
        if( w < 0 || h < 0 ) {
            return false;
        }
        return drawImage( img, x, y, w, h, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        record( MethodNames.DRAW_IMAGE, img, x, y, width, height, bgcolor );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        record( MethodNames.DRAW_IMAGE_PART, img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor );
        return true;
    }
}
