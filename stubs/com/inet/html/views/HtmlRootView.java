// Small working replacement for the HTML engine's HtmlRootView: the view of the root element of an HTML document,
// laid out and painted with the settings of its render context.
package com.inet.html.views;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.annotation.Nonnull;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;

import com.inet.html.utils.Logger;

/**
 * The root view of an HTML document.
 */
public class HtmlRootView extends BlockView {

    private final RenderContext renderContext = new RenderContext();

    private final Layout layout = new Layout();

    private boolean publishExceptions;

    /**
     * The size of the last layout.
     */
    public static class Layout {

        private int currentWidth;

        private int currentHeight;

        /**
         * Returns the width the document was last laid out with.
         * @return the width in pixels
         */
        public int getCurrentWidth() {
            return currentWidth;
        }

        /**
         * Returns the height of the content at the last layout.
         * @return the height in pixels
         */
        public int getCurrentHeight() {
            return currentHeight;
        }
    }

    /**
     * Creates the root view.
     * @param elem the root element
     */
    public HtmlRootView( @Nonnull Element elem ) {
        super( elem, View.Y_AXIS );
    }

    /**
     * Returns the render context.
     * @return the context
     */
    public RenderContext getRenderContext() {
        return renderContext;
    }

    /**
     * Sets whether text is laid out and painted with fractional widths.
     * @param fraction true for fractional widths
     */
    public void setFraction( boolean fraction ) {
        renderContext.setFraction( fraction );
    }

    /**
     * Sets whether errors in layout and painting are thrown to the caller or only logged.
     * @param publishExceptions true to throw them
     */
    public void setPublishExceptions( boolean publishExceptions ) {
        this.publishExceptions = publishExceptions;
    }

    /**
     * Returns the size of the last layout.
     * @return the layout
     */
    public Layout getLayout() {
        return layout;
    }

    private void failed( RuntimeException e ) {
        if( publishExceptions ) {
            throw e;
        }
        Logger.error( "HTML layout failed: " + e );
    }

    @Override
    public Container getContainer() {
        Container container = renderContext.getTextContainer();
        return container != null ? container : super.getContainer();
    }

    @Override
    public void setSize( float width, float height ) {
        try {
            super.setSize( width, height );
            layout.currentWidth = (int)width;
            layout.currentHeight = (int)Math.ceil( getPreferredSpan( View.Y_AXIS ) );
        } catch( RuntimeException e ) {
            failed( e );
        }
    }

    @Override
    public void paint( Graphics g, Shape allocation ) {
        try {
            super.paint( g, allocation );
        } catch( RuntimeException e ) {
            failed( e );
        }
    }

    /**
     * Returns the baseline of the first line of text, measured from the top of the document.
     * @return the baseline in pixels, 0 for a document without text
     */
    public int getFirstLineBaseLine() {
        GlyphView first = firstGlyphView( this );
        if( first == null ) {
            return 0;
        }
        try {
            Rectangle all = new Rectangle( 0, 0, Math.max( 1, layout.currentWidth ), Math.max( 1, layout.currentHeight ) );
            Shape r = modelToView( first.getStartOffset(), all, Position.Bias.Forward );
            Container container = getContainer();
            FontMetrics metrics = container != null ? container.getFontMetrics( first.getFont() ) : java.awt.Toolkit.getDefaultToolkit().getFontMetrics( first.getFont() );
            Rectangle bounds = r.getBounds();
            // the line box is as high as its tallest text; the baseline lies its descent above the bottom
            return bounds.y + bounds.height - metrics.getDescent();
        } catch( BadLocationException e ) {
            return 0;
        }
    }

    private static GlyphView firstGlyphView( View view ) {
        if( view instanceof GlyphView && ( (GlyphView)view ).getEndOffset() > ( (GlyphView)view ).getStartOffset() ) {
            return (GlyphView)view;
        }
        for( int i = 0; i < view.getViewCount(); i++ ) {
            GlyphView found = firstGlyphView( view.getView( i ) );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
