// Small working replacement for the HTML engine's DOMUtils: copies the part of a laid out HTML document that is
// visible in a window (one page slice) into a new document, with the positions where the copy was clipped.
package com.inet.html.utils;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.views.HtmlRootView;

/**
 * Copies visible parts of documents.
 */
public class DOMUtils {

    private DOMUtils() {
    }

    /**
     * An element of a copied document.
     */
    public interface DOMElement extends Element {
    }

    /**
     * How content at the edges of the window is treated.
     */
    public enum ClippingProperty {
        /** content that does not fit into the window completely is left out */
        WholeContentOnly,
        /** content that starts above the window was rendered before and is left out */
        FirstLineRendered
    }

    /**
     * The result of a copy.
     */
    public static class VisibleDOMResult {

        private final DOMElement visibleDOM;

        private final float firstClippedPosition;

        private final float lastContentPosition;

        VisibleDOMResult( @Nullable DOMElement visibleDOM, float firstClippedPosition, float lastContentPosition ) {
            this.visibleDOM = visibleDOM;
            this.firstClippedPosition = firstClippedPosition;
            this.lastContentPosition = lastContentPosition;
        }

        /**
         * Returns the root element of the copy.
         * @return the root or null if nothing is visible
         */
        @Nullable
        public DOMElement getVisibleDOM() {
            return visibleDOM;
        }

        /**
         * Returns the top of the first content that was left out below the top of the window.
         * @return the position in pixels, Integer.MAX_VALUE if nothing was left out
         */
        public float getFirstClippedPosition() {
            return firstClippedPosition;
        }

        /**
         * Returns the bottom of the last copied content.
         * @return the position in pixels, 0 if nothing was copied
         */
        public float getLastContentPosition() {
            return lastContentPosition;
        }
    }

    /**
     * A leaf view with its vertical extent.
     */
    private static class Leaf {

        final int start, end;

        final double top, bottom;

        Leaf( int start, int end, double top, double bottom ) {
            this.start = start;
            this.end = end;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Copies the content of a laid out document that is visible in a window.
     * @param root the root view, laid out
     * @param visible the window in the coordinates of the root view
     * @param properties how content at the edges is treated
     * @return the copy and the clip positions
     */
    public static VisibleDOMResult copyVisibleDOM( @Nonnull HtmlRootView root, @Nonnull Rectangle visible, @Nonnull ClippingProperty[] properties ) {
        List<ClippingProperty> props = Arrays.asList( properties );
        boolean wholeOnly = props.contains( ClippingProperty.WholeContentOnly );
        boolean firstLineRendered = props.contains( ClippingProperty.FirstLineRendered );
        int width = Math.max( root.getLayout().getCurrentWidth(), (int)root.getPreferredSpan( View.X_AXIS ) );
        int height = Math.max( root.getLayout().getCurrentHeight(), (int)root.getPreferredSpan( View.Y_AXIS ) );
        List<Leaf> leaves = new ArrayList<>();
        collect( root, new Rectangle( 0, 0, width, height ), leaves );

        double windowBottom = (double)visible.y + visible.height;
        int p0 = Integer.MAX_VALUE;
        int p1 = -1;
        double firstClipped = Integer.MAX_VALUE;
        double lastContent = 0;
        for( Leaf leaf : leaves ) {
            boolean startsAbove = leaf.top < visible.y;
            if( startsAbove && ( firstLineRendered || leaf.bottom <= visible.y ) ) {
                continue; // rendered in an earlier slice
            }
            boolean fits = wholeOnly ? leaf.bottom <= windowBottom : leaf.top < windowBottom;
            if( fits ) {
                p0 = Math.min( p0, leaf.start );
                p1 = Math.max( p1, leaf.end );
                lastContent = Math.max( lastContent, leaf.bottom );
            } else if( !startsAbove ) {
                firstClipped = Math.min( firstClipped, leaf.top );
            }
        }
        if( p1 <= p0 ) {
            return new VisibleDOMResult( null, (float)firstClipped, (float)lastContent );
        }
        DOMElement copy = copy( (HTMLDocument)root.getDocument(), p0, p1 );
        return new VisibleDOMResult( copy, (float)firstClipped, (float)lastContent );
    }

    private static void collect( View view, @Nullable Shape allocation, List<Leaf> leaves ) {
        if( allocation == null ) {
            return;
        }
        int count = view.getViewCount();
        if( count == 0 ) {
            if( view.getEndOffset() > view.getStartOffset() ) {
                Rectangle2D r = allocation.getBounds2D();
                leaves.add( new Leaf( view.getStartOffset(), view.getEndOffset(), r.getMinY(), r.getMaxY() ) );
            }
            return;
        }
        for( int i = 0; i < count; i++ ) {
            collect( view.getView( i ), view.getChildAllocation( i, allocation ), leaves );
        }
    }

    /**
     * Copies a range of a document into a new document with the same properties and styles.
     */
    private static DOMElement copy( HTMLDocument source, int p0, int p1 ) {
        try {
            StringWriter html = new StringWriter();
            new HTMLWriter( html, source, p0, p1 - p0 ).write();
            InetHtmlDocument target = new InetHtmlDocument();
            Dictionary<Object, Object> properties = source.getDocumentProperties();
            for( Enumeration<Object> keys = properties.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                if( !AbstractDocument.BidiElementName.equals( key ) && !"__EndOfLineProperty__".equals( key ) ) {
                    target.putProperty( key, properties.get( key ) );
                }
            }
            target.getStyleSheet().addStyleSheet( source.getStyleSheet() );
            target.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
            target.setAsynchronousLoadPriority( -1 );
            target.parse( new StringReader( html.toString() ), 0 );
            return (DOMElement)target.getDefaultRootElement();
        } catch( IOException | BadLocationException e ) {
            throw new IllegalStateException( "The visible part of the HTML could not be copied", e );
        }
    }
}
