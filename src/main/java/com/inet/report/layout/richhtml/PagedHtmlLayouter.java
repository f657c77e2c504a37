/*
 * Lays out rich HTML text for a report field across pages. measureHeight builds the HTML document
 * and a page view once, then stores the total height and the current slice in the element's
 * TextLayoutState; later calls resume from that state. paint and getPagedText both cut out the
 * part of the laid-out DOM that falls inside the current slice. paint renders a fresh root view
 * over that copy, while getPagedText writes the copy back out as HTML. Each then moves the start
 * position to the first clipped position and sets the still-rendering flag when more content
 * remains for the next pass. Element sizes are divided by 15 for the views and multiplied by 15 on
 * the way back.
 */
package com.inet.report.layout.richhtml;

import com.inet.font.layout.FontLayout;
import com.inet.font.layout.FontMetricsFromLayout;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.DOMUtils;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.RenderContext;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.ReportRenderer;
import com.inet.report.RichTextLayouter;
import com.inet.report.TextInterpretationPropertiesUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Draws HTML objects.
 */
public class PagedHtmlLayouter extends RichHtmlLayouter2
{

    /**
     * Creates a new PagedHtmlLayouter.
     *
     * @param renderer the {@link ReportRenderer}
     */
    public PagedHtmlLayouter( ReportRenderer<?> renderer )
    {
        super( null );
    }

    @Override
    public int measureHeight( FieldElement object, String text, int remainingHeight, ReportRenderer<?> renderer )
    {
        // end is true once a layout exists for this element; together with the still-rendering
        // flag it separates the first measurement from continuation and re-measure calls.
        boolean end = hasLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        int startPaintingPos;
        int endPaintingPos;
        // The document and views are built only on the first measurement and kept in layoutState,
        // so later measureHeight, paint and getPagedText calls reuse them.
        if( !RichTextLayouter.isStillRendering( object ) && !end )
        {
            if( text == null )
            {
                text = "";
            }
            // Any DOCTYPE in the text is replaced by an HTML5 one before parsing; null text has
            // already become an empty string here.
            text = ensureDoctype( text, renderer );
            InetHtmlDocument document = createDocument( object, text, renderer );
            Element rootElement = document.getDefaultRootElement();

            // do the layout
            int width = object.getWidth();
            HtmlRootView rootView = createRootView( rootElement, width, renderer );
            // createRootView places the root view under a new HtmlPageView, which is stored so
            // paint can copy visible content from it and restore can reset its page breaks.
            layoutState.setPageView( (HtmlPageView) rootView.getParent() );

            startPaintingPos = 0;
            // From here on width is in view units; rotation by 90 or 270 lays the text out across
            // the element's height instead and never lets it grow.
            width /= 15;
            int rotate = object.getTextRotation();
            boolean canGrow = object.isCanGrow();
            if( rotate == 90 || rotate == 270 )
            {
                width = object.getHeight() / 15;
                canGrow = false;
            }
            // The view height is kept at least 1 so a zero or tiny remaining height still gives a
            // valid layout.
            rootView.setSize( width, Math.max( 1, remainingHeight / 15 ) );
            int baseLine = rootView.getFirstLineBaseLine();
            // The preferred height is scaled back by 15; if the content is shorter than the
            // element, or the element cannot grow, the element's own height becomes the total.
            endPaintingPos = (int) rootView.getPreferredSpan( View.Y_AXIS ) * 15;
            if( endPaintingPos < object.getHeight() || !canGrow )
            {
                endPaintingPos = object.getHeight();
            }

            if( object.getCanGrowCount() > 0 && canGrow )
            { // Canstretch Freigang einrechnen
                FontLayout fl = renderer.getElementFontLayout( object, text );
                // Growth is capped at canGrowCount lines of the element font plus 30, e.g.
                // ascent+descent+leading of 240 and a count of 3 give 3*240+30 = 750.
                int maximalIncrease = (int) ( (double) ( fl.getAscent() + fl.getDescent() + fl.getLeading() ) * object.getCanGrowCount() + 2.0 * 15 );
                if( endPaintingPos > maximalIncrease )
                {
                    endPaintingPos = maximalIncrease;
                }
            }
            // The first line's baseline is allowed even when it exceeds the remaining space, so a
            // page always gets at least that line.
            remainingHeight = Math.max( remainingHeight, baseLine * 15 );
            // overflowCount holds the full content end that all following slices are measured
            // against.
            layoutState.setOverflowCount( endPaintingPos );
        }
        else
        {
            // A layout that exists and is not mid-paging is measured again from the top, so its
            // page breaks are reset and the start position goes back to 0.
            if( end && !RichTextLayouter.isStillRendering( object ) ) // Seitenumbrüche in HTML zurücksetzen
            {
                layoutState.setStartPaintPos( 0 );
                layoutState.getPageView().restore();
            }
            startPaintingPos = layoutState.getStartPaintPos();
            endPaintingPos = layoutState.getOverflowCount();
        }
        // The slice is what is left from start to end, trimmed to the remaining height rounded
        // down to a multiple of 15: with 1200 left and 1000 remaining it becomes 990.
        int realSize = endPaintingPos - startPaintingPos;
        if( realSize > remainingHeight )
        {
            realSize = ( remainingHeight / 15 ) * 15;
        }
        // paint and getPagedText read this value as the height of the current slice.
        layoutState.setPaintHeight( realSize );
        return realSize;
    }

    @Override
    String getBaseStyleSheet()
    {
        // removes the margin of the body and the top margin of its first and last children
        return "BODY {margin:0px;} \n" +
            "body > p:first-child {margin-top:0px;}" +
            "body > p:last-child {margin-top:0px;}" +
            "body > h1:first-child {margin-top:0px;}" +
            "body > h1:last-child {margin-top:0px;}" +
            "body > h2:first-child {margin-top:0px;}" +
            "body > h2:last-child {margin-top:0px;}" +
            "body > ol:first-child {margin-top:0px;}" +
            "body > ol:last-child {margin-top:0px;}" +
            "body > ul:first-child {margin-top:0px;}" +
            "body > ul:last-child {margin-top:0px;}" +
            "";
    }

    /**
     * Finds a DOCTYPE case-insensitively, allowing blanks after < and !, and cuts the text through
     * the next '>', dropping anything before the declaration too; the result always starts with
     * <!DOCTYPE html>. Example: "<!doctype html><p>x" gives "<!DOCTYPE html><p>x". If no '>'
     * follows, the old declaration stays behind the new one.
     */
    private String ensureDoctype( String text, ReportRenderer<?> renderer )
    {
        Matcher m = Pattern.compile( "<\\s*!\\s*doctype", Pattern.CASE_INSENSITIVE ).matcher( text );
        if( m.find() )
        { // drop an existing DOCTYPE declaration
            int index = text.indexOf( '>', m.end() + 1 );
            if( index > 0 )
            {
                text = text.substring( index + 1 );
            }
        }
        return "<!DOCTYPE html>" + text;
    }

    @Override
    public void paint( FieldElement object, ReportRenderer<?> renderer )
    {
        prepareLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        int height = layoutState.getPaintHeight(); // height to render
        int overflowcount = layoutState.getOverflowCount();
        int currentStartPaintPos = layoutState.getStartPaintPos(); // position to begin render
        HtmlPageView pageView = layoutState.getPageView();
        int rotate = object.getTextRotation();
        // The slice starts at offsetY and is diffY high in view units; rotated text uses the
        // element height as width and an open-ended height, half of Integer.MAX_VALUE so adding
        // offsetY cannot overflow.
        int offsetY = currentStartPaintPos / 15;
        int diffX = object.getWidth() / 15;
        int diffY = height / 15;
        if( rotate == 90 || rotate == 270 )
        {
            diffX = object.getHeight() / 15;
            diffY = Integer.MAX_VALUE >>> 1;
        }
        Rectangle visible = new Rectangle( 0, offsetY, diffX, diffY );

        // The FirstLineRendered clipping property is used only when the element can grow and the
        // previous pass clipped content.
        DOMUtils.VisibleDOMResult visResult = copyVisibleContent( pageView, visible, object.isCanGrow() && layoutState.hadClipping() );
        DOMUtils.DOMElement visibleDOM = visResult.getVisibleDOM();
        // The clipping flag is cleared once it has been used for this copy.
        layoutState.resetClipping();

        // Only the copied DOM is painted through a new root view, not the full page view;
        // copyVisibleContent may already have moved visible.y down to the first clipped position.
        HtmlRootView rootView = createRootView( visibleDOM, diffX * 15, renderer );
        rootView.setSize( diffX, Math.max( 1, object.getHeight() / 15 ) );
        Graphics2D g = renderer.getGraphics( object, height );
        // Translating by -offsetY and clipping from offsetY puts the top of the slice at the
        // graphics origin.
        g.translate( 0, -offsetY );
        // restrict drawing to element boundary
        g.setClip( 0, offsetY, diffX, diffY );
        rootView.paint( g, visible );
        g.dispose();
        String base = TextInterpretationPropertiesUtils.evalBaseUrl( object );
        addLinks( renderer, g, rootView, base, pageView, currentStartPaintPos );

        // Integer.MAX_VALUE as first clipped position means nothing was cut off, so the element is
        // complete.
        int paintEnd = (int) visResult.getFirstClippedPosition();
        if( paintEnd == Integer.MAX_VALUE )
        {
            RichTextLayouter.setStillRendering( object, false );
            return;
        }
        paintEnd *= 15;

        //cases:
        //end element not visible
        //end element is visible
        //end element is bigger than visible area
        //end element would be visible but is bigger than remaining area
        //end element is separated due to spacing but not visible thereafter
        if( paintEnd <= currentStartPaintPos || currentStartPaintPos + height >= overflowcount )
        {
            // Reached when the clip end would not move past the start or the slice already reaches
            // overflowCount, so the next pass begins right after this slice.
            paintEnd = currentStartPaintPos + height;
        }
        if( paintEnd < overflowcount && object.isCanGrow() ) // more in the next pass
        {
            RichTextLayouter.setStillRendering( object, true );
            // The clip position becomes the next start, e.g. start 0, height 600, overflow 1000
            // and a clip at 450 continue at 450.
            layoutState.setStartPaintPos( paintEnd );
            layoutState.setOverflowCount( overflowcount );
        }
        else
        {
            RichTextLayouter.setStillRendering( object, false );
        }
    }

    /**
     * Copies the parts of the page view's layout that fall inside visible, normally only whole
     * content, and after a clipped pass also with FirstLineRendered. When the copy is empty or
     * ends at or above the top and the last run did not clip, it retries without properties. If
     * that still yields nothing but something was clipped, it tries once more from the first
     * clipped position.
     */
    private DOMUtils.VisibleDOMResult copyVisibleContent( HtmlPageView pageView, Rectangle visible,
                                                 boolean hadClippingInLastRun )
    {
        DOMUtils.VisibleDOMResult visResult;
        if( hadClippingInLastRun )
        {
            visResult = DOMUtils.copyVisibleDOM( pageView.getRootView(), visible, new DOMUtils.ClippingProperty[] {
                    DOMUtils.ClippingProperty.WholeContentOnly, DOMUtils.ClippingProperty.FirstLineRendered } );
        }
        else
        {
            visResult = DOMUtils.copyVisibleDOM( pageView.getRootView(), visible,
                                                 new DOMUtils.ClippingProperty[] { DOMUtils.ClippingProperty.WholeContentOnly } );
        }
        if( ( visResult.getVisibleDOM() == null || visResult.getLastContentPosition() <= visible.y )
            && !hadClippingInLastRun )
        {
            // retry without clipping properties
            visResult = DOMUtils.copyVisibleDOM( pageView.getRootView(), visible, new DOMUtils.ClippingProperty[] {} );
            if( visResult.getVisibleDOM() == null && visResult.getFirstClippedPosition() != Integer.MAX_VALUE )
            {
                // The caller's rectangle is changed here, so paint renders from this new top.
                visible.y = (int) visResult.getFirstClippedPosition();
                visResult = DOMUtils.copyVisibleDOM( pageView.getRootView(), visible, new DOMUtils.ClippingProperty[] {} );
                visResult.getVisibleDOM();
            }
        }
        return visResult;
    }

    @Override
    public String getPagedText( FieldElement object, String originalText, int offsetA )
    {
        // Uses the same slicing as paint, but the visible DOM is written back as HTML instead of
        // drawn; the string is this page's text and the state is moved on for the next call.
        String result = originalText;
        prepareLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        int height = Math.min( layoutState.getPaintHeight(), offsetA ); // height to render, never more than current size
        int overflowcount = layoutState.getOverflowCount();
        int currentStartPaintPos = layoutState.getStartPaintPos(); // position to begin render
        HtmlPageView pageView = layoutState.getPageView();
        int diffX = object.getWidth() / 15;
        int rotate = object.getTextRotation();
        int offsetY = currentStartPaintPos / 15;
        int diffY = height / 15;
        if( rotate == 90 || rotate == 270 )
        {
            diffX = object.getHeight() / 15;
            diffY = Integer.MAX_VALUE >>> 1;
        }
        Rectangle visible = new Rectangle( 0, offsetY, diffX, diffY );
        DOMUtils.VisibleDOMResult visResult = copyVisibleContent( pageView, visible, object.isCanGrow() && layoutState.hadClipping() );
        DOMUtils.DOMElement visibleDOM = visResult.getVisibleDOM();
        // Nothing visible in the slice: the three outcomes below are tried in order.
        if( visibleDOM == null )
        {
            // A layout of height at most 1 is restored and copied once more without clipping
            // properties; the element is then finished and all of its content counts as consumed.
            if( pageView.getRootView().getLayout().getCurrentHeight() <= 1 )
            {
                // restore the view
                pageView.restore();

                // try again
                visResult = DOMUtils.copyVisibleDOM( pageView.getRootView(), visible, new DOMUtils.ClippingProperty[] {} );
                visibleDOM = visResult.getVisibleDOM();
                layoutState.resetClipping();
                layoutState.setStartPaintPos( layoutState.getOverflowCount() );
                layoutState.setPaintHeight( 0 );
                layoutState.setOverflowCount( overflowcount );
                RichTextLayouter.setStillRendering( object, false );
                // Elements without text are written too here; when even this copy is empty the
                // unchanged original text is returned.
                return visibleDOM != null ? toPagedHtml( result, visibleDOM, true ) : originalText;
            }
            // Only a growing element that clipped last time may give an empty page and try again
            // in the next pass.
            if( layoutState.hadClipping() && object.isCanGrow() )
            {
                // canGrow: continue in the next pass
                RichTextLayouter.setStillRendering( object, true );
                layoutState.resetClipping();
                return "";
            }
            // Otherwise paging stops: an error is logged when error logging is on and the element
            // is finished with empty output.
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "Potential paging problem in HTML advanced" );
            }
            RichTextLayouter.setStillRendering( object, false );
            layoutState.resetClipping();
            layoutState.setStartPaintPos( layoutState.getOverflowCount() );
            layoutState.setPaintHeight( 0 );
            return "";
        }
        // Elements without text content are left out of the written HTML in this path.
        result = toPagedHtml( result, visibleDOM, false );
        layoutState.resetClipping();

        int paintEnd = (int) visResult.getFirstClippedPosition();
        // contentEnd is where the copied content ends, scaled back by 15 and never beyond offsetA.
        layoutState.setContentEnd( Math.min( (int) visResult.getLastContentPosition() * 15, offsetA ) );

        // cases as in paint
        if( paintEnd == Integer.MAX_VALUE )
        {
            // got everything
            layoutState.setStartPaintPos( layoutState.getOverflowCount() );
            layoutState.setPaintHeight( 0 );
            RichTextLayouter.setStillRendering( object, false );
        }
        else
        {
            paintEnd *= 15;
            if( paintEnd <= currentStartPaintPos || currentStartPaintPos + height >= overflowcount )
            {
                // not visible or bigger than current visible area
                paintEnd = currentStartPaintPos + height;
            }
            if( paintEnd < overflowcount && object.isCanGrow() ) // more in the next pass
            {
                RichTextLayouter.setStillRendering( object, true );
                layoutState.setStartPaintPos( paintEnd ); // the clip end pos is the next start
                layoutState.setOverflowCount( overflowcount ); // continue to the same place as before
                // The next slice height is the rest up to overflowCount: with overflow 1000 and a
                // next start of 450 it is 550.
                layoutState.setPaintHeight( overflowcount - paintEnd );
            }
            else
            {
                RichTextLayouter.setStillRendering( object, false );
                // Finishing sets the start to overflowCount and the height to 0, so a further call
                // finds no slice.
                layoutState.setStartPaintPos( layoutState.getOverflowCount() );
                layoutState.setPaintHeight( 0 );
            }
        }
        return result;
    }

    /**
     * Writes visibleDOM as HTML when it belongs to an InetHtmlDocument; otherwise, or if writing
     * fails, result is returned as passed in. Writing starts at the first BODY child of the copied
     * root, or at the root itself when there is none. Body tags become div tags so the fragment
     * can be embedded, and isDrawing decides whether elements without text content are written.
     */
    private String toPagedHtml( String result, Element visibleDOM, boolean isDrawing )
    {
        Document doc = visibleDOM.getDocument();
        if( doc instanceof InetHtmlDocument )
        {
            Element body = null;
            for( int i = 0; i < visibleDOM.getElementCount(); i++ )
            {
                Element potentialBody = visibleDOM.getElement( i );
                if( potentialBody.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY )
                {
                    body = potentialBody;
                    break;
                }
            }
            body = body != null ? body : visibleDOM;

            StringWriter resultWriter = new StringWriter();
            ( (InetHtmlDocument) doc ).setDocumentProperty( InetHtmlDocument.PROPERTY_WRITE_HIERARCHY,
                                                            Boolean.TRUE );
            final Element bodyElement = body;
            InetHtmlWriter htmlWriter = new InetHtmlWriter( resultWriter, body )
            {

                // The iterator walks only the chosen body subtree, not the whole document.
                protected ElementIterator getElementIterator()
                {
                    return new ElementIterator( bodyElement );
                }

            };
            // setSorted is static and so applies to every InetHtmlWriter, not just this one.
            InetHtmlWriter.setSorted( true );
            htmlWriter.setInlineMode( true );
            htmlWriter.setWriteSelectedElementOnly( true ); // write only the selected element
            htmlWriter.setStyleContainer( HTML.Tag.SPAN ); // styles are written to SPAN elements
            htmlWriter.setWriteIfNoTextContent( isDrawing ); // also write elements without text content
            try
            {
                htmlWriter.write();
                result = resultWriter.toString();
                //replace "<body" by "<div" and "</body>" by "</div>" so that we have no new body's
                result = result.replace( "<body", "<div" ).replace( "</body>", "</div>" );
            }
            catch( BadLocationException | IOException e )
            {
                if( BaseUtils.isError() )
                {
                    // On failure the caller gets result unchanged.
                    BaseUtils.error( "Could not create paged HTML content:" );
                    BaseUtils.error( e );
                }
            }
        }
        return result;
    }

    /**
     * Builds a root view for an element tree and wraps it in a new page view of the given width,
     * given in element units. Its text container reports font metrics from the renderer's font
     * layouts with the font size multiplied by 15, so the HTML views measure text with those
     * layouts.
     */
    private HtmlRootView createRootView( Element rootElement, int width, final ReportRenderer<?> renderer )
    {
        ViewFactory factory = getViewFactory( renderer );
        HtmlRootView rootView = (HtmlRootView) factory.create( rootElement );
        rootView.setFraction( true );
        rootView.setPublishExceptions( true );
        RenderContext renderContext = rootView.getRenderContext();
        renderContext.setLocale( renderer.getReportProperties().getReportLocale() );
        renderContext.setFraction( renderer.usesFractionalMetricsForHTML() );
        renderContext.setTextContainer( new JEditorPane()
        {

            @SuppressWarnings("deprecation")
            @Override
            public FontMetrics getFontMetrics( Font f )
            {
                FontLayout layout = renderer.getFontLayout( f.getName(), f.getStyle(), Math.round( f.getSize2D() * 15 ), " " );
                return new FontMetricsFromLayout( layout, f );
            }

        } );
        rootView.setParent( createPageView( factory, rootView, rootElement, width ) );
        return rootView;
    }

}
