/*
 * Lays out rich HTML text for a report field and pages it by clipping one shared page view.
 * measureHeight builds the document and HtmlPageView once and stores the total height and slice
 * size in the element's TextLayoutState. paint draws the current slice straight from that page
 * view and moves the start to where painting stopped, while getPagedText only advances the
 * position and returns the whole body as HTML. When a DocumentSettings is given and the graphics
 * buffers its commands, drawn strings are then passed through its drawText and split into per-font
 * draw commands.
 */
package com.inet.report.layout.richhtml;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.FontMetricsFromLayout;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.BufferedGraphicsCommand;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.html.views.HtmlRootView;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.ReportRenderer;
import com.inet.report.RichTextLayouter;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.DocumentSettings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Draws HTML objects.
 */
public class RichHtmlLayouter extends RichHtmlLayouter2
{

    /**
     * May be null; font command rewriting is then skipped.
     */
    private DocumentSettings textDrawer;

    /**
     * Creates a new RichHtmlLayouter.
     *
     * @param textDrawer the {@link DocumentSettings}
     */
    public RichHtmlLayouter( DocumentSettings textDrawer )
    {
        super( textDrawer );
        this.textDrawer = textDrawer;
    }

    @Override
    public int measureHeight( FieldElement object, String text, int remainingHeight, ReportRenderer<?> renderer )
    {
        boolean end = hasLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        int startPaintingPos;
        int endPaintingPos;
        // Built only on the first measurement; continuation and re-measure calls reuse the stored
        // page view. Unlike the paged variant, the text is parsed as given and the page view gets
        // the element's width.
        if( !RichTextLayouter.isStillRendering( object ) && !end )
        {
            InetHtmlDocument document = createDocument( object, text, renderer );
            Element rootElement = document.getDefaultRootElement();
            ViewFactory factory = getViewFactory( renderer );
            HtmlRootView rootView = (HtmlRootView) factory.create( rootElement );
            rootView.setFraction( true );
            rootView.setPublishExceptions( true );
            rootView.getRenderContext().setLocale( renderer.getReportProperties().getReportLocale() );
            HtmlPageView pageView = createPageView( factory, rootView, rootElement, object.getWidth() );
            layoutState.setPageView( pageView );
            rootView.getRenderContext().setFraction( renderer.usesFractionalMetricsForHTML() );
            // The text container measures fonts through the renderer's font layouts (size times
            // 15), always reports an empty selection at 0, and its updateUI does nothing.
            rootView.getRenderContext().setTextContainer( new JEditorPane()
            {

                @SuppressWarnings("deprecation")
                @Override
                public FontMetrics getFontMetrics( Font f )
                {
                    FontLayout layout = renderer.getFontLayout( f.getName(), f.getStyle(), Math.round( f.getSize2D() * 15 ),
                                                    " " );
                    return new FontMetricsFromLayout( layout, f );
                }

                // intentionally empty
                @Override
                public void updateUI()
                {
                }

                @Override
                public int getSelectionStart()
                {
                    return 0;
                }

                @Override
                public int getSelectionEnd()
                {
                    return 0;
                }

            } );
            rootView.setParent( pageView );
            startPaintingPos = 0;

            // do the layout
            int width = object.getWidth() / 15;
            int rotate = object.getTextRotation();
            boolean canGrow = object.isCanGrow();
            if( rotate == 90 || rotate == 270 )
            {
                width = object.getHeight() / 15;
                canGrow = false;
            }
            // The height is at least 1 view unit so a zero remaining height still lays out.
            rootView.setSize( width, Math.max( 1, remainingHeight / 15 ) );
            int baseLine = rootView.getFirstLineBaseLine();
            endPaintingPos = (int) rootView.getPreferredSpan( View.Y_AXIS ) * 15;
            // The total height is the preferred height scaled back by 15, or the element's height
            // when that is larger or the element cannot grow.
            if( endPaintingPos < object.getHeight() || !canGrow )
            {
                endPaintingPos = object.getHeight();
            }
            if( object.getCanGrowCount() > 0 && canGrow )
            { // Canstretch Freigang einrechnen
                FontLayout fl = renderer.getElementFontLayout( object, text );
                // With canGrowCount lines allowed, the total is capped at count times the font
                // line height plus 30, e.g. 200 per line and 2 lines give 430.
                int maximalIncrease = (int) ( (double) ( fl.getAscent() + fl.getDescent() + fl.getLeading() ) * object.getCanGrowCount() + 2.0 * 15 );
                if( endPaintingPos > maximalIncrease )
                {
                    endPaintingPos = maximalIncrease;
                }
            }
            // Lets the first baseline fit even if the page has less room.
            remainingHeight = Math.max( remainingHeight, baseLine * 15 );
            layoutState.setOverflowCount( endPaintingPos );
        }
        else
        {
            // A finished layout that is measured again starts over at 0 with its page breaks
            // restored.
            if( end && !RichTextLayouter.isStillRendering( object ) ) // Seitenumbrüche in HTML zurücksetzen
            {
                layoutState.setStartPaintPos( 0 );
                layoutState.getPageView().restore();
            }
            startPaintingPos = layoutState.getStartPaintPos();
            endPaintingPos = layoutState.getOverflowCount();
        }
        // The slice is trimmed to the remaining height rounded down to a multiple of 15, e.g. a
        // remaining height of 700 gives 690.
        int realSize = endPaintingPos - startPaintingPos;
        if( realSize > remainingHeight )
        {
            realSize = ( remainingHeight / 15 ) * 15;
        }
        layoutState.setPaintHeight( realSize );
        return realSize;
    }

    @Override
    public void paint( FieldElement object, ReportRenderer<?> renderer )
    {
        prepareLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        HtmlPageView pageView = layoutState.getPageView();
        int height = layoutState.getPaintHeight(); // height to render
        int overflowcount = layoutState.getOverflowCount();
        int currentStartPaintPos = layoutState.getStartPaintPos(); // position to begin render
        int rotate = object.getTextRotation();
        int offsetY = currentStartPaintPos / 15;
        int diffX = object.getWidth() / 15;
        int diffY = height / 15;
        if( rotate == 90 || rotate == 270 )
        {
            diffX = object.getHeight() / 15;
            diffY = Integer.MAX_VALUE >>> 1;
        }
        Graphics2D g = renderer.getGraphics( object, height );
        g.translate( 0, -offsetY );
        // restrict drawing to element boundary
        g.setClip( 0, offsetY, diffX, diffY );
        // The shared page view is painted directly for the slice from offsetY, diffY high; rotated
        // text uses half of Integer.MAX_VALUE as height so adding offsetY cannot overflow.
        pageView.paint( g, new Rectangle( 0, offsetY, diffX, diffY ) );
        String base = TextInterpretationPropertiesUtils.evalBaseUrl( object );
        addLinks( renderer, g, pageView.getRootView(), base, pageView, currentStartPaintPos );
        // getPaintEnd gives where painting stopped in view units; scaled by 15 it becomes the next
        // start candidate.
        int paintEnd = pageView.getPaintEnd() * 15;
        g.dispose();
        // Rewriting works on the buffered command list after the graphics has been disposed.
        rewriteFontCommands( g );

        //cases:
        //end element not visible
        //end element is visible
        //end element is bigger than visible area
        //end element would be visible but is bigger than remaining area
        //end element is separated due to spacing but not visible thereafter
        if( paintEnd <= currentStartPaintPos || paintEnd > currentStartPaintPos + height
            || currentStartPaintPos + height >= overflowcount )
        {
            // Used when the stop point would not advance, lies beyond this slice, or the slice
            // already reaches overflowCount; unlike the paged variant, a stop beyond the slice is
            // also replaced.
            paintEnd = currentStartPaintPos + height;
        }
        if( paintEnd < overflowcount && object.isCanGrow() ) // more in the next pass
        {
            RichTextLayouter.setStillRendering( object, true );
            // Example: start 0, height 600, overflow 1500 and a stop at 540 continue at 540.
            layoutState.setStartPaintPos( paintEnd );
            layoutState.setOverflowCount( overflowcount );
        }
        else
        {
            RichTextLayouter.setStillRendering( object, false );
        }
    }

    /**
     * Walks the buffered drawing commands and replaces each string drawn with a LayoutFont by the
     * commands that DocumentSettings.drawText produces for it, so parts of the text may get other
     * fonts. The current font is tracked along the way: SET_FONT changes it, CREATE saves it on a
     * stack for the child graphics, and DISPOSE restores the saved one.
     */
    private void rewriteFontCommands( Graphics2D g )
    {
        if( textDrawer == null || !( g instanceof BufferedGraphics2D ) )
        {
            return;
        }

        List<BufferedGraphicsCommand> commands = ( (BufferedGraphics2D) g ).getGraphicsProvider().getList();
        Font fontNew = null;
        Deque<Font> stack = new LinkedList<>();
        for( ListIterator<BufferedGraphicsCommand> iter = commands.listIterator(); iter.hasNext(); )
        {
            BufferedGraphicsCommand command = iter.next();
            if( command.getName() == BufferedGraphicsCommand.MethodNames.SET_FONT )
            {
                fontNew = (Font) command.getParameters()[0];
            }
            else if( command.getName() == BufferedGraphicsCommand.MethodNames.CREATE )
            {
                stack.push( fontNew );
            }
            else if( command.getName() == BufferedGraphicsCommand.MethodNames.DISPOSE )
            {
                // An unmatched DISPOSE keeps the current font.
                if( !stack.isEmpty() )
                {
                    fontNew = stack.pop();
                }
            }
            else if( command.getName() == BufferedGraphicsCommand.MethodNames.DRAW_STRING_WITH_INT )
            {
                if( fontNew instanceof LayoutFont )
                {
                    LayoutFont font = (LayoutFont) fontNew;
                    String text = (String) command.getParameters()[0];
                    int lx = ( (Number) command.getParameters()[1] ).intValue();
                    int ly = ( (Number) command.getParameters()[2] ).intValue();
                    List<BufferedGraphicsCommand> newCommandList = new ArrayList<>();
                    AtomicReference<FontLayout> layout = new AtomicReference<>( font.getFontLayout() );
                    TextChunk chunk = new TextChunk( text, new FontContext( font.getFontLayout(), 0, font.getStyle() ) );
                    // Coordinates go to drawText multiplied by 15 and come back divided by 15. A
                    // SET_FONT is emitted only when a chunk's layout differs from the previous
                    // one; it reuses the original font for the original layout and otherwise
                    // creates a Font of size points * 4 / 3.
                    textDrawer.drawText( chunk, lx * 15, ly * 15, 0, ( c, x, y, l ) -> {
                        {
                            FontLayout newLayout = c.getFontLayout();
                            if( !newLayout.equals( layout.get() ) )
                            {
                                Font newFont = newLayout.equals( font.getFontLayout() ) ? font
                                    : new Font( newLayout.getName(), newLayout.getStyle(),
                                                newLayout.getSizePoints() * 4 / 3 );
                                newCommandList.add( new BufferedGraphicsCommand( command.getId(),
                                                                                 BufferedGraphicsCommand.MethodNames.SET_FONT,
                                                                                 new Object[] { newFont } ) );
                                layout.set( newLayout );
                            }
                            Integer xInt = x / 15;
                            Integer yInt = y / 15;
                            newCommandList.add( new BufferedGraphicsCommand( command.getId(),
                                                                             BufferedGraphicsCommand.MethodNames.DRAW_STRING_WITH_INT,
                                                                             new Object[] { c.getText(), xInt, yInt } ) );
                        }
                    } );
                    // A single command means one draw with no font change, so the original command
                    // is kept. Otherwise a SET_FONT back to the original font is added if the last
                    // chunk used another layout, so later commands still see the font they expect.
                    // Example: chunks in font A, then B, yield draw, set B, draw, set A.
                    if( newCommandList.size() > 1 ) // more than a single draw? We renderd some text
                    {
                        if( !font.getFontLayout().equals( layout.get() ) )
                        {
                            newCommandList.add( new BufferedGraphicsCommand( command.getId(),
                                                                             BufferedGraphicsCommand.MethodNames.SET_FONT,
                                                                             new Object[] { font } ) );
                        }
                        // The first new command replaces the original and the rest are inserted
                        // behind it; ListIterator.add leaves the cursor after each insert, so the
                        // new commands are not visited again.
                        iter.set( newCommandList.get( 0 ) );
                        for( int i = 1; i < newCommandList.size(); i++ )
                        {
                            iter.add( newCommandList.get( i ) );
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getPagedText( FieldElement object, String originalText, int offsetA )
    {
        // Moves the slice forward by offsetA, clamped to overflowCount, and returns the whole body
        // as HTML rather than a slice of it. Example: start 0, offsetA 600, overflow 1000 gives
        // start 600, height 400 and still rendering; the next call clamps 1200 to 1000, leaves
        // height 0 and finishes.
        prepareLayout( object );
        TextLayoutState layoutState = getLayoutState( object );
        int end = layoutState.getStartPaintPos() + offsetA;
        boolean stillRendering = true;
        if( end > layoutState.getOverflowCount() )
        {
            end = layoutState.getOverflowCount();
            stillRendering = false;
        }

        layoutState.setStartPaintPos( end );
        layoutState.setPaintHeight( layoutState.getOverflowCount() - end );
        try
        {
            // Cached text, set only when writing failed, is returned without writing again.
            if( layoutState.getCachedText() != null )
            {
                return layoutState.getCachedText();
            }

            InetHtmlDocument iDoc = getHtmlDocument( object );
            // BODY is searched among the direct children of the first root element; without one
            // the original text is returned.
            Element root = iDoc.getRootElements()[0];
            Element body = null;
            for( int i = 0; i < root.getElementCount(); i++ )
            {
                Element potentialBody = root.getElement( i );
                if( potentialBody.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY )
                {
                    body = potentialBody;
                    break;
                }
            }

            if( body == null ) // silently fail
            {
                return originalText;
            }
            // Images are inlined into the document before it is written.
            new ImageInliner().inlineImages( iDoc );

            // no indentation in the written HTML
            iDoc.putProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE, 0 );

            try
            {
                StringWriter result = new StringWriter();
                InetHtmlWriter.setSorted( true );
                InetHtmlWriter htmlWriter = new InetHtmlWriter( result, body );
                htmlWriter.setInlineMode( true );
                // With no line separator and no indentation, the body is written as a single line.
                htmlWriter.setLineSeparator( "" );
                htmlWriter.write();
                return result.toString();
            }
            catch( Exception e )
            {
                BaseUtils.printStackTrace( e );
                // The original text is cached so later calls skip the failing write.
                layoutState.setCachedText( originalText );
                return originalText;
            }
        }
        finally
        {
            // Runs on every return path, so the flag always reflects whether end reached
            // overflowCount.
            RichTextLayouter.setStillRendering( object, stillRendering );
        }
    }
}
