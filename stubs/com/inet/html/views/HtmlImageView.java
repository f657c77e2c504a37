// Small working replacement for the HTML engine's image view: an IMG element, loaded through the resolver of its
// src value or from its URL, sized by its width and height attributes, optionally scaled down to the line width.
package com.inet.html.views;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.image.ImageCache;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.Logger;

/**
 * An image.
 */
public class HtmlImageView extends View {

    /** the size of the box drawn for an image that can not be loaded */
    private static final int BROKEN_SIZE = 38;

    private final ViewPainter painter;

    private final boolean autoScale;

    private boolean loaded;

    private Image image;

    private int width;

    private int height;

    /**
     * Creates the view.
     * @param elem the IMG element
     * @param painter the painter that decides about painting, or null to paint always
     * @param autoScale true to scale images down to the width of their line
     */
    public HtmlImageView( @Nonnull Element elem, @Nullable ViewPainter painter, boolean autoScale ) {
        super( elem );
        this.painter = painter;
        this.autoScale = autoScale;
    }

    /**
     * Returns the painter of this view.
     * @return the painter or null
     */
    @Nullable
    public ViewPainter getPainter() {
        return painter;
    }

    private void load() {
        if( loaded ) {
            return;
        }
        loaded = true;
        AttributeSet attributes = getElement().getAttributes();
        Object src = attributes.getAttribute( HTML.Attribute.SRC );
        InetHtmlDocument doc = getDocument() instanceof InetHtmlDocument ? (InetHtmlDocument)getDocument() : null;
        boolean loadImages = doc == null || doc.getConfiguration().isLoadImages();
        if( src != null && loadImages ) {
            if( src instanceof UrlValue ) {
                URLResolver resolver = ( (UrlValue)src ).getResolver();
                try( InputStream in = resolver.getContent( doc != null ? doc.getTimeoutProvider() : null ) ) {
                    image = in != null ? ImageIO.read( in ) : null;
                } catch( Exception e ) {
                    Logger.warning( "Image " + resolver.getOriginalURI() + " could not be loaded: " + e );
                }
            } else {
                image = ImageCache.getStaticInstance().getCachedImage( src.toString(), doc != null ? doc.getBase() : null );
            }
        }
        int declaredWidth = length( attributes.getAttribute( HTML.Attribute.WIDTH ) );
        int declaredHeight = length( attributes.getAttribute( HTML.Attribute.HEIGHT ) );
        int naturalWidth = image != null ? image.getWidth( null ) : BROKEN_SIZE;
        int naturalHeight = image != null ? image.getHeight( null ) : BROKEN_SIZE;
        if( declaredWidth > 0 && declaredHeight > 0 ) {
            width = declaredWidth;
            height = declaredHeight;
        } else if( declaredWidth > 0 ) {
            width = declaredWidth;
            height = naturalWidth > 0 ? declaredWidth * naturalHeight / naturalWidth : naturalHeight;
        } else if( declaredHeight > 0 ) {
            height = declaredHeight;
            width = naturalHeight > 0 ? declaredHeight * naturalWidth / naturalHeight : naturalWidth;
        } else {
            width = naturalWidth;
            height = naturalHeight;
        }
    }

    /**
     * Returns a length in pixels; percentages and other units are not used.
     */
    private static int length( Object value ) {
        if( value == null ) {
            return -1;
        }
        String text = value.toString().trim().toLowerCase();
        if( text.endsWith( "px" ) ) {
            text = text.substring( 0, text.length() - 2 ).trim();
        }
        try {
            return Math.round( Float.parseFloat( text ) );
        } catch( NumberFormatException e ) {
            return -1;
        }
    }

    /**
     * Returns the size to use: the image size, scaled down to the width of the line if auto scaling is on.
     */
    private float[] size() {
        load();
        float w = width;
        float h = height;
        if( autoScale ) {
            View parent = getParent();
            while( parent != null && !( parent instanceof BoxView ) ) {
                parent = parent.getParent();
            }
            int available = parent != null ? ( (BoxView)parent ).getWidth() : 0;
            if( available > 0 && available < Integer.MAX_VALUE / 2 && w > available ) {
                h = h * available / w;
                w = available;
            }
        }
        return new float[] { w, h };
    }

    @Override
    public float getPreferredSpan( int axis ) {
        return size()[axis == View.X_AXIS ? 0 : 1];
    }

    @Override
    public float getAlignment( int axis ) {
        return axis == View.Y_AXIS ? 1f : super.getAlignment( axis );
    }

    @Override
    public String getToolTipText( float x, float y, Shape allocation ) {
        Object alt = getElement().getAttributes().getAttribute( HTML.Attribute.ALT );
        return alt != null ? alt.toString() : null;
    }

    @Override
    public void paint( Graphics g, Shape a ) {
        if( painter != null && !painter.paint( g, a ) ) {
            return;
        }
        load();
        Rectangle r = a.getBounds();
        if( image != null ) {
            g.drawImage( image, r.x, r.y, r.width, r.height, null );
        } else {
            Color saved = g.getColor();
            g.setColor( Color.GRAY );
            g.drawRect( r.x, r.y, r.width - 1, r.height - 1 );
            Object alt = getElement().getAttributes().getAttribute( HTML.Attribute.ALT );
            if( alt != null ) {
                Shape clip = g.getClip();
                g.clipRect( r.x, r.y, r.width, r.height );
                g.drawString( alt.toString(), r.x + 2, r.y + g.getFontMetrics().getAscent() + 1 );
                g.setClip( clip );
            }
            g.setColor( saved );
        }
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        if( pos < p0 || pos > p1 ) {
            throw new BadLocationException( "Position not in the image", pos );
        }
        Rectangle r = a.getBounds();
        if( pos == p1 ) {
            r.x += r.width;
        }
        r.width = 0;
        return r;
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] bias ) {
        Rectangle r = a.getBounds();
        if( x < r.x + r.width / 2f ) {
            bias[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        bias[0] = Position.Bias.Backward;
        return getEndOffset();
    }
}
