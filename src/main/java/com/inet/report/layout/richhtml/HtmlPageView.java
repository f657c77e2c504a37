package com.inet.report.layout.richhtml;

import com.inet.html.views.HtmlRootView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.annotation.Nonnull;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The parent view of the root view of an HTML document. It gives the views their factory and paints the document
 * page by page: a page ends above the first line that does not fit completely into the painted area, so that this
 * line is painted on the next page.
 */
class HtmlPageView extends View {

    /**
     * The factory that creates the views of the document.
     */
    private final ViewFactory viewFactory;

    /**
     * The root view of the document.
     */
    private final HtmlRootView rootView;

    /**
     * The width of the page in twips.
     */
    private final int width;

    /**
     * The bottom of the last painted page in pixels, 0 before the first page.
     */
    private int paintEnd;

    /**
     * Creates the page view.
     *
     * @param viewFactory the factory of the views
     * @param rootView the root view of the document
     * @param element the root element of the document
     * @param width the width of the page in twips
     */
    HtmlPageView( @Nonnull ViewFactory viewFactory, @Nonnull HtmlRootView rootView, Element element, int width ) {
        super( element );
        this.viewFactory = viewFactory;
        this.rootView = rootView;
        this.width = width;
    }

    /**
     * Returns the root view of the document.
     *
     * @return the root view
     */
    HtmlRootView getRootView() {
        return rootView;
    }

    /**
     * Returns the bottom of the last painted page: the top of the first line that did not fit, or the bottom of the
     * painted area if all lines in it fit.
     *
     * @return the position in pixels from the top of the document
     */
    int getPaintEnd() {
        return paintEnd;
    }

    /**
     * Removes the page breaks: the document is laid out again over its whole height and the next page starts at the
     * top.
     */
    void restore() {
        // The next paint starts again at the top of the document.
        paintEnd = 0;
        // the width of the last layout, for rotated text this is the height of the element
        int widthPixel = rootView.getLayout().getCurrentWidth();
        if( widthPixel <= 0 ) {
            // Twips are converted to pixels at 15 per pixel. For example, 1500 twips gives 100
            // pixels, and the result is at least 1.
            widthPixel = Math.max( 1, width / 15 );
        }
        // The full preferred height, at least 1, lays the document out without any page cut.
        rootView.setSize( widthPixel, Math.max( 1, (int)Math.ceil( rootView.getPreferredSpan( View.Y_AXIS ) ) ) );
    }

    /**
     * Paints the part of the document inside the given area. Lines that are cut by the bottom of the area are left
     * for the next page.
     *
     * @param g the graphics
     * @param allocation the painted area in pixels, in coordinates of the document
     */
    @Override
    public void paint( Graphics g, Shape allocation ) {
        Rectangle area = allocation.getBounds();
        // Views are painted at document coordinates over the whole height. The clip selects the
        // page.
        Rectangle document = new Rectangle( 0, 0, Math.max( area.width, rootView.getLayout().getCurrentWidth() ),
                                            Math.max( 1, (int)Math.ceil( rootView.getPreferredSpan( View.Y_AXIS ) ) ) );
        int bottom = area.y + area.height;
        int firstCut = findFirstCutLine( rootView, document, area.y, bottom, Integer.MAX_VALUE );
        // Only a cut line that starts strictly inside the area ends the page. For example, with
        // area y 100 and height 200, a line from 250 to 320 gives paintEnd 250. A line starting at
        // the area top is painted cut, so each page makes progress.
        paintEnd = firstCut > area.y && firstCut < bottom ? firstCut : bottom;
        // A copy keeps the clip from reaching the caller's graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.clipRect( area.x, area.y, area.width, paintEnd - area.y );
            rootView.paint( g2, document );
        } finally {
            g2.dispose();
        }
    }

    /**
     * Searches the top of the first leaf view that starts inside the area but ends below it.
     *
     * @param view the current view
     * @param alloc the allocation of the view
     * @param top the top of the area
     * @param bottom the bottom of the area
     * @param found the top found so far
     * @return the smallest top of a cut leaf view, or found
     */
    private static int findFirstCutLine( View view, Shape alloc, int top, int bottom, int found ) {
        if( alloc == null ) {
            return found;
        }
        Rectangle bounds = alloc.getBounds();
        // Views fully above or below the area are skipped, and touching edges count as outside.
        if( bounds.y >= bottom || bounds.y + bounds.height <= top ) {
            return found;
        }
        int count = view.getViewCount();
        if( count == 0 ) {
            // Only leaves count. A leaf is cut if it starts at or below top and ends below bottom.
            if( bounds.y >= top && bounds.y + bounds.height > bottom && bounds.y < found ) {
                return bounds.y;
            }
            return found;
        }
        for( int i = 0; i < count; i++ ) {
            found = findFirstCutLine( view.getView( i ), view.getChildAllocation( i, alloc ), top, bottom, found );
        }
        return found;
    }

    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    @Override
    public int getViewCount() {
        // The page view always has exactly one child, the root view.
        return 1;
    }

    @Override
    public View getView( int n ) {
        return rootView;
    }

    @Override
    public float getPreferredSpan( int axis ) {
        return rootView.getPreferredSpan( axis );
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return rootView.modelToView( pos, a, b );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        return rootView.viewToModel( x, y, a, biasReturn );
    }
}
