package com.inet.report.encode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.function.Supplier;

import com.inet.graphics.GraphicsBase;

/**
 * A Graphics2D that draws into an Enhanced Metafile ({@link EmfOutput}). The user space is in pixels (1 pixel = 15
 * twips), the metafile in twips. Lines are written as the filled outlines of their strokes and texts as the filled
 * outlines of their glyphs, so the metafile looks the same everywhere. The output is requested from the supplier at
 * the first drawing; the close action runs when the graphics that was created by the constructor is disposed.
 */
public class EmfGraphics extends GraphicsBase {

    /** pixels to twips */
    private static final AffineTransform TO_TWIPS = AffineTransform.getScaleInstance( 15, 15 );

    /**
     * This is shared by this graphics and all graphics created from it, so they write into one
     * output and the supplier runs at most once.
     */
    private final Shared shared;

    /**
     * This is true only for the graphics of the public constructor, and only its dispose runs the
     * close action.
     */
    private final boolean root;

    /**
     * This makes a second dispose do nothing, so the close action runs at most once.
     */
    private boolean disposed;

    /**
     * The state that the graphics created by {@link #create()} share.
     */
    private static class Shared {

        private final Supplier<? extends EmfOutput> supplier;

        private final Runnable onClose;

        /**
         * This stays null until the first drawing, so a picture that is never drawn into never
         * requests an output.
         */
        private EmfOutput output;

        Shared( Supplier<? extends EmfOutput> supplier, Runnable onClose ) {
            this.supplier = supplier;
            this.onClose = onClose;
        }

        EmfOutput output() {
            if( output == null ) {
                output = supplier.get();
            }
            return output;
        }
    }

    /**
     * Creates a graphics for a picture on a page.
     *
     * @param x the position of the picture on the page in twips
     * @param y the position of the picture on the page in twips
     * @param width the width of the picture in twips
     * @param height the height of the picture in twips
     * @param supplier supplies the output at the first drawing
     * @param onClose runs when this graphics is disposed, e.g. to store the picture; can be null
     * @param pageWidth the width of the page in twips; drawings outside of the page are cut
     * @param pageHeight the height of the page in twips
     */
    public EmfGraphics( int x, int y, int width, int height, Supplier<? extends EmfOutput> supplier, Runnable onClose, int pageWidth, int pageHeight ) {
        this.shared = new Shared( supplier, onClose );
        this.root = true;
        // A page width or height of zero or less means nothing is cut. The page origin lies at
        // (-x, -y) in picture twips: a picture at x = 1440 sees the page start at -1440.
        if( pageWidth > 0 && pageHeight > 0 ) {
            // the page relative to the picture, in device space (twips)
            setDeviceClip( new Rectangle( -x, -y, pageWidth, pageHeight ) );
        }
    }

    /**
     * This shares the output and close action of the parent, but as a non root it never runs the
     * close action.
     */
    private EmfGraphics( EmfGraphics parent ) {
        this.shared = parent.shared;
        this.root = false;
        parent.copyStateTo( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        return new EmfGraphics( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        if( disposed ) {
            return;
        }
        disposed = true;
        // Disposing a graphics from create() only marks it. The close action belongs to the root.
        if( root && shared.onClose != null ) {
            shared.onClose.run();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setTransformImpl( AffineTransform transform ) {
        // the transform is applied to every shape when it is written
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void transformImpl( AffineTransform transform ) {
        // the transform is applied to every shape when it is written
    }

    /**
     * Returns the transform from user space to twips.
     */
    private AffineTransform toDevice() {
        // The user transform is applied first, then the scale to twips. With a translation of 5,
        // the user point (10, 0) becomes (15, 0) and then (225, 0) twips.
        AffineTransform at = new AffineTransform( TO_TWIPS );
        at.concatenate( getTransform() );
        return at;
    }

    /**
     * Returns the clip in twips, or null.
     */
    private Shape deviceClip() {
        Shape user = getClip();
        // The user clip is in user space and must go through the current transform. The page clip
        // is already in twips.
        Shape clip = user == null ? null : toDevice().createTransformedShape( user );
        Shape page = getDeviceClip();
        if( page == null ) {
            return clip;
        }
        if( clip == null ) {
            return page;
        }
        // When both clips are set, only their intersection is drawn.
        Area area = new Area( clip );
        area.intersect( new Area( page ) );
        return area;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill( Shape s ) {
        Paint paint = getPaint();
        Color color = paint instanceof Color ? (Color)paint : getColor();
        // A gradient or texture cannot be written as a solid brush, so the shape is filled with
        // the current color instead.
        if( !( paint instanceof Color ) ) {
            notSupported( "paint " + paint.getClass().getName() + ", filled with the current color" );
        }
        Shape device = toDevice().createTransformedShape( s );
        // This keeps the fill rule of the shape, so overlapping subpaths such as those of glyphs
        // fill as they do on screen.
        boolean nonZero = device instanceof Path2D && ( (Path2D)device ).getWindingRule() == Path2D.WIND_NON_ZERO;
        Shape clip = deviceClip();
        if( clip != null ) {
            Area area = new Area( device );
            area.intersect( new Area( clip ) );
            device = area;
            // After the intersection the Area holds resolved outlines, so even-odd is written.
            nonZero = false;
        }
        shared.output().fill( device, color, nonZero );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( Shape s ) {
        // A line is written as the filled outline of its stroke, which keeps width, caps, joins
        // and dashes while the metafile pen stays null.
        fill( getStroke().createStrokedShape( s ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        notSupported( "copyArea" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // An open arc is used for the outline and a pie for the filled area, as Graphics
        // specifies.
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * This uses even-odd as Graphics specifies for polygons. The arrays need at least nPoints
     * entries; with nPoints 0 the path is empty and fill writes nothing.
     */
    private static GeneralPath polygon( int[] xPoints, int[] yPoints, int nPoints, boolean close ) {
        GeneralPath path = new GeneralPath( Path2D.WIND_EVEN_ODD );
        for( int i = 0; i < nPoints; i++ ) {
            if( i == 0 ) {
                path.moveTo( xPoints[i], yPoints[i] );
            } else {
                path.lineTo( xPoints[i], yPoints[i] );
            }
        }
        if( close && nPoints > 0 ) {
            path.closePath();
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( polygon( xPoints, yPoints, nPoints, false ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( polygon( xPoints, yPoints, nPoints, true ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( polygon( xPoints, yPoints, nPoints, true ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String str, float x, float y ) {
        if( str == null || str.isEmpty() ) {
            return;
        }
        // Text is written as glyph outlines, so the metafile needs no fonts.
        drawGlyphVector( getFont().createGlyphVector( getFontRenderContext(), str ), x, y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // TextLayout rejects empty text, so an empty range returns before it is created.
        if( iterator.getEndIndex() <= iterator.getBeginIndex() ) {
            return;
        }
        TextLayout layout = new TextLayout( iterator, getFontRenderContext() );
        fill( layout.getOutline( AffineTransform.getTranslateInstance( x, y ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        fill( g.getOutline( x, y ) );
    }

    /**
     * Draws an image with a transform from image space to user space.
     */
    private void drawTransformed( BufferedImage img, AffineTransform xform ) {
        AffineTransform device = toDevice();
        if( xform != null ) {
            device.concatenate( xform );
        }
        // This is the image rectangle in twips after the image, user and twips transforms.
        Shape target = device.createTransformedShape( new Rectangle( 0, 0, img.getWidth(), img.getHeight() ) );
        Rectangle bounds = target.getBounds();
        if( bounds.isEmpty() ) {
            return;
        }
        Shape clip = deviceClip();
        // Images that lie wholly outside the clip write nothing.
        if( clip != null && !clip.intersects( bounds ) ) {
            return;
        }
        // Only the translation and scale bits are cleared. Whatever is left means rotation, shear
        // or flip.
        int type = device.getType() & ~( AffineTransform.TYPE_TRANSLATION | AffineTransform.TYPE_GENERAL_SCALE | AffineTransform.TYPE_UNIFORM_SCALE );
        // Only a translation with a positive scale, fully inside the clip, can be written as the
        // bitmap stretched into its bounds.
        if( type == AffineTransform.TYPE_IDENTITY && device.getScaleX() > 0 && device.getScaleY() > 0 && ( clip == null || clip.contains( bounds ) ) ) {
            shared.output().drawImage( img, bounds );
            return;
        }
        // rotated, sheared, flipped or partly clipped: the image is drawn into its bounds with a resolution of 96 dpi
        int w = Math.max( 1, bounds.width / 15 );
        // Here w and h are 1 pixel per 15 twips and at least 1, so bounds of 1500 x 750 twips give
        // 100 x 50 pixels.
        int h = Math.max( 1, bounds.height / 15 );
        BufferedImage buffer = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = buffer.createGraphics();
        try {
            // Twips are shifted so the bounds start at 0,0, then scaled to buffer pixels.
            g.scale( (double)w / bounds.width, (double)h / bounds.height );
            g.translate( -bounds.x, -bounds.y );
            if( clip != null ) {
                // The clip is in twips, the same space as the image transform, so clipped parts
                // stay transparent in the buffer.
                g.clip( clip );
            }
            g.drawImage( img, device, null );
        } finally {
            g.dispose();
        }
        shared.output().drawImage( buffer, bounds );
    }

    /**
     * Returns the image as buffered image, or null if it is not loaded.
     */
    private static BufferedImage toBuffered( Image img, Color bgcolor ) {
        // A BufferedImage without a background is used as it is. Any other image is drawn into a
        // new ARGB buffer, over the background color when one is given.
        if( img instanceof BufferedImage && bgcolor == null ) {
            return (BufferedImage)img;
        }
        // With a null observer, a size of -1 means the size is not known yet. Such images are
        // skipped.
        int w = img.getWidth( null );
        int h = img.getHeight( null );
        if( w <= 0 || h <= 0 ) {
            return null;
        }
        BufferedImage buffer = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = buffer.createGraphics();
        try {
            if( bgcolor != null ) {
                g.setColor( bgcolor );
                g.fillRect( 0, 0, w, h );
            }
            g.drawImage( img, 0, 0, null );
        } finally {
            g.dispose();
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        BufferedImage buffered = toBuffered( img, null );
        if( buffered != null ) {
            drawTransformed( buffered, xform );
        }
        // This always reports the image as done: images that are not loaded are skipped, not
        // waited for.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        BufferedImage filtered = op == null ? img : op.filter( img, null );
        drawTransformed( filtered, AffineTransform.getTranslateInstance( x, y ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        if( img instanceof BufferedImage ) {
            drawTransformed( (BufferedImage)img, xform );
        } else {
            // Other rendered images draw nothing.
            notSupported( "drawRenderedImage" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawImage( img, x, y, null, observer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        BufferedImage buffered = toBuffered( img, bgcolor );
        if( buffered != null ) {
            drawTransformed( buffered, AffineTransform.getTranslateInstance( x, y ) );
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( img, x, y, width, height, null, observer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        BufferedImage buffered = toBuffered( img, bgcolor );
        if( buffered != null ) {
            AffineTransform at = AffineTransform.getTranslateInstance( x, y );
            // This scales the image to the target size: an image 200 pixels wide drawn 100 wide
            // gives 0.5. A target of zero makes the bounds empty, so nothing is drawn.
            at.scale( (double)width / buffered.getWidth(), (double)height / buffered.getHeight() );
            drawTransformed( buffered, at );
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        BufferedImage buffered = toBuffered( img, bgcolor );
        if( buffered == null ) {
            return true;
        }
        // Source corners may come in any order or outside the image and are clamped. For a 40
        // pixel wide image, sx1 = -10 and sx2 = 50 give sx = 0 and sw = 40.
        int sx = Math.max( 0, Math.min( sx1, sx2 ) );
        int sy = Math.max( 0, Math.min( sy1, sy2 ) );
        int sw = Math.min( buffered.getWidth() - sx, Math.abs( sx2 - sx1 ) );
        int sh = Math.min( buffered.getHeight() - sy, Math.abs( sy2 - sy1 ) );
        if( sw <= 0 || sh <= 0 ) {
            return true;
        }
        BufferedImage part = buffered.getSubimage( sx, sy, sw, sh );
        AffineTransform at = AffineTransform.getTranslateInstance( dx1, dy1 );
        // A destination with dx2 < dx1 or dy2 < dy1 gives a negative scale, so it is drawn through
        // the buffer.
        at.scale( (double)( dx2 - dx1 ) / sw, (double)( dy2 - dy1 ) / sh );
        drawTransformed( part, at );
        return true;
    }
}
