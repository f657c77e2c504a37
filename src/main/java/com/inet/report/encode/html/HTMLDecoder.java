package com.inet.report.encode.html;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.HtmlRootView;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Decoder for HTML data.
 * 
 *
 */
public class HTMLDecoder extends Decoder2 {

    /**
     * the offset of last printed pixel row.
     */
    private transient int printedOffset = 0;

    /**
     * The Swing JEditorPane used to print the HTML data.
     */
    private transient JEditorPane editorPane;

    private transient SlicePainterFactory printer;

    private transient boolean finished;

    private transient InetHtmlFactory viewFactory;

    /**
     * The InetHtmlDocument used by the editorPane.
     */
    private transient InetHtmlDocument document;

    /**
     * the preferred content width in pixels, determined by getWidth().
     */
    private transient float contentWidth;

    /**
     * create a InetHtmlDocument for {@link #getBuffer()}
     */
    private void createDocument() {
        document = new InetHtmlDocument();

        try {
            // load the document with the content
            try {
                // ISO-8859-1 maps every byte to one char, so the first parse never fails on byte
                // content. If the HTML declares its own charset, the parser throws
                // ChangedCharSetException and the buffer is parsed again with that charset.
                document.parse( new InputStreamReader( new ByteArrayInputStream( getBuffer() ),
                                                       StandardCharsets.ISO_8859_1 ), 0 );
            } catch( ChangedCharSetException e ) {
                // Without this flag the second parse would meet the same charset directive and
                // throw again.
                document.getDocumentProperties().put( "IgnoreCharsetDirective", Boolean.TRUE );
                String charsetSpec = InetHtmlDocument.getEncoding( e );
                document.parse( new InputStreamReader( new ByteArrayInputStream( getBuffer() ), charsetSpec ), 0 );
            }
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * ensure that the editor pane is initialized with the document.
     */
    private void ensureEditorPane() {
        // The document is built once per decoder. reset() keeps it and drops only the pane, so the
        // buffer is not parsed again.
        if( document == null ) {
            createDocument();
            // a new document requires a new editorPane.
            editorPane = null;
        }
        if( editorPane != null ) {
            return;
        }

        // Each pane gets its own printer, and the view factory below is bound to that printer.
        printer = new SlicePainterFactory();

        // This view factory works with the printer
        viewFactory = new InetHtmlFactory( printer, new InetHtmlFactory.DefaultFontFactory() ) {

            @Override
            public View create( Element elem ) {
                View ret = super.create( elem );

                // enable fractional layout on the root view
                if( ret instanceof HtmlRootView ) {
                    ( (HtmlRootView) ret ).setFraction( true );
                }

                return ret;
            }
        };

        // create a editor kit for the pane.
        InetHtmlEditorKit editorKit = new InetHtmlEditorKit() {

            /**
             * {@inheritDoc}
             */
            @Override
            public ViewFactory getViewFactory() {
                // Returns the field so this kit always uses the factory built for the current
                // printer.
                return viewFactory;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public InetHtmlDocument createDefaultDocument() {
                InetHtmlDocument doc = super.createDefaultDocument();
                // load synchronously
                doc.setAsynchronousLoadPriority( -1 );
                doc.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );

                return doc;
            }
        };

        editorPane = new JEditorPane();

        // take all things all together and set it to the pane.
        editorPane.setEditorKit( editorKit );
        // Must follow setEditorKit. JEditorPane.setEditorKit installs a fresh default document,
        // which would replace the parsed one if the order were swapped.
        editorPane.setDocument( document );

        // show no background in the pane.
        editorPane.setOpaque( false );
        // show no border in the pane.
        editorPane.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Restarts output at the top of the content. Each draw() call resumes from printedOffset.
        printedOffset = 0;
        finished = false;

        // the pane is rebuilt on next use
        editorPane = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point draw( Graphics2D g, PictureProperties blob, int maxWidth, int maxHeight ) {
        ensureEditorPane();

        // determinate the size right to use for this blob
        int width = (int)UnitUtils.twipsToPixels( blob.getWidth() );

        View rootView = editorPane.getUI().getRootView( editorPane );

        // determinate the size of this component
        rootView.setSize( width, 1 );

        // The height of 1 only fixes the layout width. The preferred Y span is then the full
        // content height at the blob width.
        int fullHeightPixel = (int)rootView.getPreferredSpan( View.Y_AXIS );
        int fullWidthPixel = (int)rootView.getPreferredSpan( View.X_AXIS );

        // determinate the scaling
        Point2D.Double scale = getScaling( blob, UnitUtils.pixelToTwips( fullWidthPixel ),
                                           UnitUtils.pixelToTwips( fullHeightPixel ) );

        // Rows already printed are excluded, and the result is in twips. Example: 1000 px content,
        // 400 px printed, scale.y 0.5 gives 300 px, then converted.
        int visibleHeightPixel = (int)Math
                .ceil( UnitUtils.pixelToTwips( ( fullHeightPixel - printedOffset ) * scale.y ) );
        // determinate the visible space
        int maxHeightUsable = getUsedHeight( blob, visibleHeightPixel, maxHeight );
        int usedHeightPixel = (int)Math.ceil( UnitUtils.twipsToPixels( maxHeightUsable ) );

        int contentWidthTwips = (int)( UnitUtils.pixelToTwips( fullWidthPixel ) * scale.x );
        int usedWidth = getUsedWidth( blob, contentWidthTwips, maxWidth );
        int usedWidthPixel = (int)UnitUtils.twipsToPixels( usedWidth );

        Point startPoint = getDrawPosition( blob, contentWidthTwips, Math.min( maxHeightUsable, visibleHeightPixel ),
                                            maxWidth, maxHeight );
        int startPointXPixel = (int)UnitUtils.twipsToPixels( startPoint.x );
        int startPointYPixel = (int)UnitUtils.twipsToPixels( startPoint.y );

        // The pane keeps the full unscaled content size; only the clip below limits what is
        // painted. The graphics origin is moved up by printedOffset * scale.y, so printed rows lie
        // above the area.
        editorPane.setSize( fullWidthPixel, fullHeightPixel );

        // configure the dimensions of the default graphics for painting.
        g = (Graphics2D)g.create(
                                  startPointXPixel,
                                  startPointYPixel + (int)( -printedOffset * scale.y ),
                                  usedWidthPixel - startPointXPixel,
                                  (int)( printedOffset * scale.y + usedHeightPixel ) );

        g.transform( AffineTransform.getScaleInstance( scale.x, scale.y ) );
        // After the scale transform the clip is in content coordinates. Example: usedHeightPixel
        // 300 and scale.y 0.5 clip rows 400 to 1000 when printedOffset is 400.
        g.setClip( 0, printedOffset, (int)( ( usedWidthPixel - startPointXPixel ) / scale.x ),
                   (int)( usedHeightPixel / scale.y ) );
        printer.reset();

        // do the drawing
        editorPane.print( g );

        // The next draw() call continues from this offset.
        printedOffset = printer.getNextOffset();
        if( printedOffset == Integer.MAX_VALUE ) {
            // no view was visible in the drawing area. so we assume that all views are done.
            int lastBreakPos = (int)g.getClipBounds().getMaxY();
            // getClipBounds is in the scaled user space, so it compares directly with the unscaled
            // preferred height.
            if( lastBreakPos >= (int)rootView.getPreferredSpan( View.Y_AXIS ) ) {
                // the offset right now is bigger or equal than the whole content size.
                finished = true;
            } else {
                // set a new offset accordingly to current drawing.
                printedOffset = lastBreakPos;
            }
        }

        // Both values are in twips: the width and height this call used.
        return new Point( usedWidth, maxHeightUsable );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        ensureEditorPane();

        View rootView = editorPane.getUI().getRootView( editorPane );

        // contentWidth is only set by getWidth(); before that call it is 0.
        rootView.setSize( contentWidth, 1 );

        // return the preferred height of the whole content
        return UnitUtils.pixelToTwips( rootView.getPreferredSpan( View.Y_AXIS ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        ensureEditorPane();

        View rootView = editorPane.getUI().getRootView( editorPane );

        // get a shape were we can print for calculation.
        rootView.setSize( 1, 1 );

        // determinate the size of this component
        contentWidth = rootView.getPreferredSpan( View.X_AXIS );
        // The measured width is kept in contentWidth for the layout in getHeight().
        return UnitUtils.pixelToTwips( contentWidth );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiPage() {
        // draw() resumes at printedOffset across calls until finished is set.
        return true;
    }

}
