// Small working replacement for the graphics library's GraphicsBase: a Graphics2D that keeps the graphics state
// (color, paint, stroke, font, composite, hints, transform, user clip and device clip, transparency layers) for
// subclasses that write the drawing operations somewhere; changes of the transform are passed on to them.
package com.inet.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.inet.font.FontPool;
import com.inet.shared.utils.BlendComposite;

/**
 * Base class of Graphics2D implementations that record or write their drawing.
 */
public abstract class GraphicsBase extends Graphics2D {

    private Color color = Color.BLACK;

    private Paint paint = Color.BLACK;

    private Color background = Color.WHITE;

    private Composite composite = AlphaComposite.SrcOver;

    private Stroke stroke = new BasicStroke();

    private Font font = new Font( Font.DIALOG, Font.PLAIN, 12 );

    private RenderingHints hints = new RenderingHints( null );

    private AffineTransform transform = new AffineTransform();

    /** the user clip in device space, null for none */
    private Shape clip;

    /** the clip of the device, in device space */
    private Shape deviceClip;

    private final Deque<Object[]> layers = new ArrayDeque<>();

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Called when the transform was replaced.
     * @param transform the new transform
     */
    protected abstract void setTransformImpl( AffineTransform transform );

    /**
     * Called when a transform was concatenated to the current one.
     * @param transform the concatenated transform
     */
    protected abstract void transformImpl( AffineTransform transform );

    /**
     * Copies the state of this graphics to another.
     * @param g the other graphics
     */
    protected void copyStateTo( GraphicsBase g ) {
        g.color = color;
        g.paint = paint;
        g.background = background;
        g.composite = composite;
        g.stroke = stroke;
        g.font = font;
        g.hints = (RenderingHints)hints.clone();
        g.transform = new AffineTransform( transform );
        g.clip = clip;
        g.deviceClip = deviceClip;
    }

    /**
     * Reports an operation that the output can not render; each operation is reported once.
     * @param operation a description of the operation
     */
    protected void notSupported( String operation ) {
        if( REPORTED.add( getClass().getName() + ':' + operation ) ) {
            System.getLogger( GraphicsBase.class.getName() ).log( System.Logger.Level.WARNING, getClass().getSimpleName() + " does not support " + operation );
        }
    }

    /**
     * Returns the current transform itself, not a copy.
     * @return the transform
     */
    protected AffineTransform getInternalTransform() {
        return transform;
    }

    /**
     * Sets the clip of the device, in device space.
     * @param s the clip, null for none
     */
    public void setDeviceClip( @Nullable Shape s ) {
        deviceClip = s;
    }

    /**
     * Returns the clip of the device, in device space.
     * @return the clip or null
     */
    @Nullable
    public Shape getDeviceClip() {
        return deviceClip;
    }

    /**
     * Opens a transparency layer; the graphics state is restored when the layer is painted. The base class keeps
     * the state only; subclasses that write layers use the parameters.
     * @param knockout true if the objects of the layer knock out each other
     * @param isolate true if the layer is isolated from the background
     * @param composite the blending of the layer with the background
     */
    public void addLayer( boolean knockout, boolean isolate, BlendComposite composite ) {
        layers.push( new Object[] { new AffineTransform( transform ), clip, this.composite } );
    }

    /**
     * Closes the last transparency layer and restores the graphics state of its start.
     * @throws IllegalStateException if no layer is open
     */
    public void paintLastLayer() throws IllegalStateException {
        if( layers.isEmpty() ) {
            throw new IllegalStateException( "No layer is open" );
        }
        Object[] layer = layers.pop();
        transform = (AffineTransform)layer[0];
        clip = (Shape)layer[1];
        composite = (Composite)layer[2];
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor( Color c ) {
        if( c != null ) {
            color = c;
            paint = c;
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setPaint( Paint p ) {
        if( p != null ) {
            paint = p;
            if( p instanceof Color ) {
                color = (Color)p;
            }
        }
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public void setBackground( Color c ) {
        background = c;
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setComposite( Composite comp ) {
        composite = comp;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setStroke( Stroke s ) {
        stroke = s;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont( Font f ) {
        if( f != null ) {
            font = f;
        }
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        return FontPool.getFontMetrics( f );
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext( new AffineTransform( transform ), hints.get( RenderingHints.KEY_TEXT_ANTIALIASING ) == RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                                      hints.get( RenderingHints.KEY_FRACTIONALMETRICS ) == RenderingHints.VALUE_FRACTIONALMETRICS_ON );
    }

    @Override
    public void setPaintMode() {
        composite = AlphaComposite.SrcOver;
    }

    @Override
    public void setXORMode( Color c1 ) {
        // XOR painting is a screen technique; documents paint the new color over the old
        setColor( c1 );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return hints.get( hintKey );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        hints.put( hintKey, hintValue );
    }

    @Override
    public void setRenderingHints( Map<?, ?> h ) {
        hints = new RenderingHints( null );
        hints.putAll( h );
    }

    @Override
    public void addRenderingHints( Map<?, ?> h ) {
        hints.putAll( h );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return (RenderingHints)hints.clone();
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        if( GraphicsEnvironment.isHeadless() ) {
            return new java.awt.image.BufferedImage( 1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB ).createGraphics().getDeviceConfiguration();
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    // ---- transform

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform( transform );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        transform = new AffineTransform( tx );
        setTransformImpl( transform );
    }

    @Override
    public void transform( AffineTransform tx ) {
        transform.concatenate( tx );
        transformImpl( tx );
    }

    @Override
    public void translate( int x, int y ) {
        translate( (double)x, (double)y );
    }

    @Override
    public void translate( double tx, double ty ) {
        transform( AffineTransform.getTranslateInstance( tx, ty ) );
    }

    @Override
    public void rotate( double theta ) {
        transform( AffineTransform.getRotateInstance( theta ) );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        transform( AffineTransform.getRotateInstance( theta, x, y ) );
    }

    @Override
    public void scale( double sx, double sy ) {
        transform( AffineTransform.getScaleInstance( sx, sy ) );
    }

    @Override
    public void shear( double shx, double shy ) {
        transform( AffineTransform.getShearInstance( shx, shy ) );
    }

    // ---- clip

    @Override
    public Shape getClip() {
        if( clip == null ) {
            return null;
        }
        try {
            return transform.createInverse().createTransformedShape( clip );
        } catch( NoninvertibleTransformException e ) {
            return null;
        }
    }

    @Override
    public void setClip( Shape s ) {
        clip = s == null ? null : transform.createTransformedShape( s );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        setClip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void clip( Shape s ) {
        if( s == null ) {
            clip = null;
            return;
        }
        Shape device = transform.createTransformedShape( s );
        if( clip == null ) {
            clip = device;
        } else {
            Area area = new Area( clip );
            area.intersect( new Area( device ) );
            clip = area;
        }
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        clip( new Rectangle( x, y, width, height ) );
    }

    @Override
    public Rectangle getClipBounds() {
        Shape c = getClip();
        return c == null ? null : c.getBounds();
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        // Unlike Graphics2D.hit, which takes the clip into account, this stub ignores the clip and
        // tests the whole stroked or filled shape.
        Shape shape = onStroke ? stroke.createStrokedShape( s ) : s;
        Rectangle2D deviceRect = transform.createTransformedShape( rect ).getBounds2D();
        return transform.createTransformedShape( shape ).intersects( deviceRect );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        Paint saved = paint;
        Composite savedComposite = composite;
        setPaint( background );
        composite = AlphaComposite.Src;
        fillRect( x, y, width, height );
        setPaint( saved );
        composite = savedComposite;
    }
}
