/*
 * Renders a report as SVG markup appended to the inherited byte stream auxStream, one page at a
 * time. onPageStart writes the page header and, for the main report, opens a translation by the
 * page margins; writePage closes that translation, writes the footer and hands the stream on.
 * Report elements (text, fields, lines, boxes, pictures, charts, beans, subreports and crosstabs)
 * are written at positions shifted by getCurrentX and getCurrentY. Undoing is done by cutting the
 * stream back to a recorded length, either the transaction mark or the section mark. Clip path ids
 * come from one counter shared with child renderers, and non-numbered bullets are queued and drawn
 * after their element's text.
 */
package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPlacement;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.ExtendedRenderState;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.crosstab.CrossTabProcessor;
import com.inet.report.renderer.crosstab.CrossTabProcessorFactory;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.crosstab.CrosstabLayout;
import com.inet.report.svg.SVGUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.function.BiFunction;

public class SvgRendererDocument extends ReportRenderer<SvgRendererDocument> implements CrossTabProcessorFactory {

    /**
     * Created in initializeOutput; writeElement uses it to measure and write every text element,
     * so output must be initialized before any text or field is drawn.
     */
    private transient RichTextLayouter layouter;

    /**
     * Byte offset in auxStream set by onSectionStart and onSectionEnd; drawSection inserts the
     * section background here and onSectionUndone truncates the stream back to it.
     */
    private transient int sectionStart;

    /**
     * Counter for clip path ids read by nextClipPathId; child renderers use their parent's
     * counter, and the main report resets it to zero in renderBody.
     */
    private int clipIdCounter;

    /**
     * Bullets that are drawn as shapes, queued by addBullet while text is written and drawn and
     * cleared by flushBullets; null while nothing is queued.
     */
    private ArrayList<BulletPlacement> bullets = null;

    /**
     * Colour handed from drawSubreport to fillRect, which has no colour parameter; it holds the
     * subreport's background colour.
     */
    private int fillColor;

    /**
     * This constructor is used for child renderers such as subreports. It does not call
     * init.
     */
    private SvgRendererDocument( SvgRendererDocument parentRenderer )
    {
        super( parentRenderer );
    }

    /**
     * Creates a new instance of this class.
     *
     * @param engine engine
     */
    public SvgRendererDocument( Engine engine )
    {
        init( engine );
    }

    /**
     * Creates a graphics object for this renderer.
     *
     * @return graphics object
     */
    @Override
    protected Graphics2D createGraphics()
    {
        return new GraphicsSVG( auxStream );
    }

    /**
     * drawChart uses this with a scale-and-translate transform so pixel drawing lands on the
     * report in twips.
     */
    protected Graphics2D createTransformedGraphics( AffineTransform transform )
    {
        return new GraphicsSVG( auxStream, transform );
    }

    /**
     * Initializes the rendering output.
     *
     * @throws ReportException
     */
    @Override
    protected final void initializeOutput() throws ReportException
    {
        // writeElement depends on this layouter, so text cannot be written before this runs.
        layouter = RichTextLayouter.create(this);
    }

    /**
     * Creates the state object that is used to save and restore the output.
     */
    @Override
    protected RenderState createTransaction()
    {
        // saveTransaction stores the current stream length in its lineIndex field, and
        // restoreState truncates back to that length.
        return new com.inet.report.renderer.base.ExtendedRenderState();
    }

    /**
     * This method is called to save the current state. It is possible that writePage/writeStream is called then to save parts
     * of the report. This call save information to restore it in {@link #restoreState(RenderState)}.
     * This methods is called only if {@link #canRestore()} return <code>true</code>.
     *
     * @param state the state to save some data
     * @see #canRestore()
     * @see #restoreState(RenderState)
     */
    @Override
    protected void saveTransaction( RenderState state )
    {
        ((com.inet.report.renderer.base.ExtendedRenderState)state).lineIndex = auxStream.size();
    }

    /**
     * This method is called to set the old render state. This call is only called after {@link #saveTransaction(RenderState)}
     * was called and {@link #canRestore()} returned <code>true</code>.<br>
     * The old render position is the position they have evaluate at the last {@link #saveTransaction(RenderState)} call.
     * It is possible that more than one page or sections were rendered, but that need to be removed.
     *
     * @param state the old position to restore.
     * @see #canRestore()
     * @see #saveTransaction(RenderState)
     */
    @Override
    protected void restoreState( RenderState state )
    {
        ExtendedRenderState html = (ExtendedRenderState)state;
        // A stream shorter than the saved length no longer holds everything that was there at the
        // save, so it cannot be restored by truncation and an exception is thrown.
        if( html.lineIndex > auxStream.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        // Dropping every byte after the saved length removes all pages and sections written since
        // the save; for example a mark of 1200 with a stream of 1850 bytes removes the last 650.
        auxStream.setLength( html.lineIndex );
    }

    /**
     * Return true for this renderer, so this renderer knows how to handle transactions.
     *
     * @see #createTransaction()
     * @see #saveTransaction(RenderState)
     * @see #restoreState(RenderState)
     */
    @Override
    protected boolean canRestore()
    {
        return true;
    }

    @Override
    protected void onSectionStart( SectionRenderer sectioRenderer, int height ) throws AccessDeniedException, ReportException
    {
        super.onSectionStart( sectioRenderer, height );
        // This marks where the section's output starts. drawSection puts the background at
        // this offset, and onSectionUndone cuts the stream back to it.
        sectionStart = auxStream.size();
    }

    @Override
    protected void onSectionUndone( SectionRenderer section, boolean sectionEvaluated, GroupTreeNode childNode ) throws ReportException
    {
        // Whatever was appended after the mark set in onSectionStart or onSectionEnd is dropped here.
        // A stream that is not longer than the mark is left alone.
        if( sectionStart < auxStream.size() )
        {
            auxStream.setLength( sectionStart );
        }
    }

    @Override
    protected void onSectionEnd( Section group )
    {
        super.onSectionEnd( group );
        // Moving the mark to the end of a finished section means a later undo, without a new
        // onSectionStart, only removes output written after this section.
        sectionStart = auxStream.size();
    }

    /**
     * @see com.inet.report.ReportRenderer#createChildEngine()
     */
    @Override
    protected ReportRenderer createChildEngine()
    {
        // The child is given this renderer as its parent, so nextClipPathId in the child draws ids
        // from this renderer's counter.
        return new SvgRendererDocument( this );
    }

    /**
     * @see com.inet.report.ReportRenderer#renderBody()
     */
    @Override
    protected void renderBody() throws ReportException
    {
        // Drill-down elements are written into the stored pages first; the clip id counter is only
        // reset for the main report.
        rewriteGroupedElements();

        if( isMainReport() )
        {
            clipIdCounter = 0;
        }
    }

    /**
     * Groups the drill-down entries by page number, then rebuilds each stored page: the page bytes
     * minus a fixed-size tail, the entries written for that page, then the tail again, and stores
     * the result back as the page data.
     */
    private void rewriteGroupedElements() throws ReportException
    {
        // rewrite all grouped elements once more
        ArrayList list = getDrillDownItems();
        // With no drill-down items, no page is touched and the data-ready flag is not changed.
        if( list != null && !list.isEmpty() )
        {
            ElementEntry entry;
            Integer i;

            // set the flag for the whole rewrite and not only around ElementEntry.write()
            setDataReady( true );

            // make a hashtable of the grouped elements so the care about the page they are inserted on
            // the value of each of such key is the array of elements defined for the page
            Hashtable hashtable = new Hashtable();
            for( int j = 0; j < list.size(); j++ )
            {
                entry = (ElementEntry)list.get( j );
                // Entries without an element are skipped and so never written to any page.
                if( entry.getElement() != null )
                {
                    i = new Integer( entry.getPageNumber() );
                    ArrayList tableArray = (ArrayList)hashtable.get( i );
                    // add the array to the hashtable
                    if( tableArray == null )
                    {
                        hashtable.put( i, (tableArray = new ArrayList()) );
                    }
                    tableArray.add( entry );
                }
            }

            // the total page count since the last reset of the page numbering, as the deferred values show it;
            // zoomFactor is the number of the last page here, getPageCount() counts one page more
            int totalPages = zoomFactor - printOffset;

            // Hashtable keys come in no fixed order; each page is read with getPageData and stored
            // with setPageData under its own key, so pages are rebuilt independently.
            Enumeration enu = hashtable.keys();
            // find the corresponding items for each page and write them
            byte[] data;
            while( enu.hasMoreElements() )
            {
                i = (Integer)enu.nextElement();
                // Length of the trailing part of a stored page that is kept after the inserted
                // entries; the stored page must be at least this long.
                int idx = 13;

                // Only page numbers below getPageCount are rewritten; entries for any other page
                // number are dropped, for example key 5 is skipped when getPageCount returns 5.
                if( getPageCount() > i.intValue() )
                {
                    // get the array with the elements to be inserted on the current page
                    list = (ArrayList)hashtable.get( i );
                    // get the data for the page
                    data = getPageData( i );

                    // A fresh stream receives the rebuilt page; after the loop auxStream is left
                    // pointing at the last page that was rebuilt.
                    auxStream = new MemoryStream();

                    // Copies everything except the last idx bytes, so the entries are placed
                    // before the tail of the page.
                    auxStream.write( data, 0, data.length - idx );
                    // write all grouped elements that belong to this page
                    for( int j = 0; j < list.size(); j++ )
                    {
                        entry = (ElementEntry)list.get( j );
                        entry.write( totalPages );
                    }

                    // The tail held back above is appended after the entries.
                    auxStream.write( data, data.length - idx, idx );
                    // finalize the page
                    setPageData( i.intValue(), auxStream );
                }
            }
            // reset the flag
            setDataReady( false );
        }
    }

    /**
     * @see com.inet.report.ReportRenderer#onPageStart()
     */
    @Override
    protected void onPageStart()
    {
        boolean mainReport = isMainReport();
        // Writes the page header sized to the paper, with the watermark stream, for main and child
        // renderers alike.
        SVGUtils.writePage( auxStream, waterMarkStream, mainReport, getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(), getEngine() );
        if( mainReport )
        {
            // Only the main report opens this margin translation; writePage closes it with
            // endTransform before the footer, so page content coordinates start at the top-left
            // margin.
            startTransform( AffineTransform.getTranslateInstance( getReportProperties().getMarginLeft(), getReportProperties().getMarginTop() ) );
        }
    }

    /**
     * @see com.inet.report.ReportRenderer#writePage(boolean)
     */
    @Override
    protected void writePage( boolean writePageBody ) throws ReportException
    {
        if( isMainReport() )
        {
            // Closing in reverse order of opening: first the margin transform from onPageStart,
            // then the page footer.
            endTransform();
            SVGUtils.writePageFooter( auxStream );
        }
        writeStream( auxStream, getCurrentY() );
    }

    @Override
    protected void drawSection( SectionRenderer section, int currentY, int offset )
    {
        Section currentSection = section.getSection();
        int backColor = section.getBackColor();
        // A background colour of -1 means the section has no background, and nothing is written.
        if( backColor != -1 )
        {
            int foreColor = -1;
            MemoryStream buffer = auxStream;
            // The background rectangle is written into a temporary stream so it can be inserted at
            // sectionStart, before the section's own output, which SVG then paints on top of it;
            // auxStream is restored to the original buffer afterwards.
            auxStream = new MemoryStream();
            // back color
            int x = currentSection.getX();
            int y = currentSection.getY();
            SVGUtils.writeRect( auxStream, x, y, currentY, offset, foreColor, backColor );
            buffer.insertBytes( sectionStart, auxStream );
            auxStream = buffer;
        }
    }

    @Override
    protected void drawSectionImage( SectionRenderer section, int groupNumber )
    {
    }

    @Override
    protected int drawText( Text text, int writeFlags ) throws ReportException
    {
        // Text and fields take the same path through writeElement.
        return writeElement( text, writeFlags );
    }

    @Override
    protected int drawField( FieldElement field, int writeFlags ) throws ReportException
    {
        return writeElement( field, writeFlags );
    }

    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, Line line, boolean isParentHidden )
    {
        // vertical line if start and end have the same x
        boolean vert = x1 == x2;

        int lineStyle = line.getLineStyle();
        int lineWidth = line.getLineWidth();
        if( lineWidth < 1 )
        {
            lineWidth = 1; // minimum line weight
        }
        // This is integer division, so a width of 3 gives an offset of 1 and a double line triples
        // it to 3.
        float offset = lineWidth / 2;
        if( lineStyle == 2 ) // double line
        {
            offset = offset * 3;
        }
        // The line is moved across its own direction: x for a vertical line, y for any other.
        if( vert )
        {
            x1 = (int)(x1 + offset);
            x2 = (int)(x2 + offset);
        }
        else
        {
            y1 = (int)(y1 + offset);
            y2 = (int)(y2 + offset);
        }

        // Only the x values are made absolute here; y values are passed on as they came in.
        x1 = x1 + getCurrentX();
        x2 = x2 + getCurrentX();

        int foreColor = line.getForeColor();
        SVGUtils.writeLine( auxStream, x1, y1, x2, y2, lineStyle, lineWidth, foreColor );
    }

    @Override
    protected void drawLine( int x, int y, int width, int height, AbstractLineElement element, boolean isBoxClipped )
    {

        // Only Box elements produce output; other line elements fall through the instanceof check
        // and write nothing.
        MemoryStream stream = auxStream;

        x = x + getCurrentX();
        // Width also gets getCurrentX added; the subtraction below then leaves width minus x minus
        // the line width, so x 100, width 1100 and line width 20 give a rectangle width of 980
        // whatever the current X is, and height is treated the same way with y.
        width = width + getCurrentX();

        if( element instanceof Box )
        {

            Box box = (Box)element;

            int lineWidth = box.getLineWidth();
            // The rectangle is inset by half the line width on each side because an SVG stroke is
            // centred on the rectangle edge.
            int adj = lineWidth / 2;
            int rectX = x + adj;
            int rectY = y + adj;
            width -= (rectX + adj);
            height -= (rectY + adj);

            int foreColor = BorderMath.getForeColor( box );
            int backColor = BorderMath.getBackColor( box );
            //Shadow Color has 50% Transparency
            int fillColor = foreColor;
            if( foreColor != -1 )
            {
                Color javaColor = ColorUtils.toJavaColor( foreColor );
                // Alpha 128 of 255 is the 50% transparency named above; the local fillColor hides
                // the field of the same name.
                javaColor = new Color( javaColor.getRed(), javaColor.getGreen(), javaColor.getBlue(), 128 );
                fillColor = ColorUtils.toCcColor( javaColor );
            }

            // Corner ellipse sizes are halved to give the corner radii.
            int roundx = box.getCornerEllipseWidth() / 2;
            int roundy = box.getCornerEllipseHeight() / 2;
            int lineStyle = box.getLineStyle();

            if( lineStyle == 0 ) // no line
            {
                // -1 means no outline is drawn while the fill is kept.
                foreColor = -1;
            }

            // The shadow is written before the border so the border paints over it; the bytes
            // returned by writeShadowClip close the clip around the shadow.
            if( box.isDropShadow() )
            {

                int shadowWidth = width + lineWidth;
                int shadowHeight = height + lineWidth;

                // shadow clip area
                byte[] endClip = SVGUtils.writeShadowClip( stream, nextClipPathId(), x, y, shadowWidth, shadowHeight, box.getCornerEllipseWidth(), box.getCornerEllipseHeight() );
                // shadow
                SVGUtils.writeDropShadow( stream, x, y, shadowWidth, shadowHeight, fillColor, roundx, roundy );
                stream.write( endClip );
            }

            if( lineStyle == 2 ) // double line
            {

                // For a double line the inner rectangle is inset by twice the line width on each
                // side: width 1000 and line width 20 give an inner width of 920, and the corner
                // radii shrink by 40, never below 0.
                int shadowLine = lineWidth * 2;

                // Draw Outer Border
                SVGUtils.writeRect( stream, rectX, rectY, width, height, lineWidth, 1, foreColor, -1, roundy, roundx );

                // Adjust the inner border
                int shadowWidth = width - 2 * shadowLine;
                int shadowHeight = height - 2 * shadowLine;
                int shadowRoundx = roundx - shadowLine;
                if( shadowRoundx < 0 )
                {
                    shadowRoundx = 0;
                }
                int shadowRoundy = roundy - shadowLine;
                if( shadowRoundy < 0 )
                {
                    shadowRoundy = 0;
                }

                // Draw Inner Border
                SVGUtils.writeRect( stream, rectX + shadowLine, rectY + shadowLine, shadowWidth, shadowHeight, lineWidth, 1, foreColor, backColor, shadowRoundy,
                                    shadowRoundx );

            }
            else
            {
                // write border box
                SVGUtils.writeRect( stream, rectX, rectY, width, height, lineWidth, lineStyle, foreColor, backColor, roundy, roundx );
            }

        }
    }


    @Override
    protected int drawPicture( PictureRenderInfo pictureRenderInfo, int writeFlags )
    {
        Picture picture = (Picture)pictureRenderInfo.getElement();
        // The image path is stored on the render info before the image is written.
        Image image = ImageUtils.getImage( picture );
        // keep path name
        pictureRenderInfo.setImagePath( ImageUtils.getImagePath( picture ) );

        // do draw it
        return writeImage( pictureRenderInfo, image );
    }

    private int writeImage( PictureRenderInfo pictureRenderInfo, Image image )
    {
        AbstractPictureElement picture = pictureRenderInfo.getElement();
        MemoryStream stream = auxStream;
        // Length at entry, used by the outer catch to remove everything this picture wrote if it
        // fails.
        int streamLength = stream.size();

        Image toBeProcessedImage = ImageUtils.prepareImage( image, picture );

        Rectangle bounds = new Rectangle(picture.getX(), picture.getY(), picture.getWidth(), picture.getHeight());
        Rectangle target = ImageUtils.getTargetBounds( pictureRenderInfo, toBeProcessedImage, bounds );

        // keep the target inside the bounds
        target.setBounds( Math.max( target.x, bounds.x ), Math.max( target.y, bounds.y ), Math.min( target.width, bounds.width ), Math.min( target.height, bounds.height ) );

        toBeProcessedImage = scaleImage(toBeProcessedImage, bounds, target);

        // the target and bounds rectangles are given in report space. scaling is done in image space
        // calculate new bounds or painting
        target.x += getCurrentX();
        target.y += getCurrentY();

        // keep original size including Border
        int bX = (int)bounds.getX();
        int bY = (int)bounds.getY();
        int bWidth = (int)bounds.getWidth();
        int bHeight = (int)bounds.getHeight();
        // adjust for current renderposion
        bX += getCurrentX();
        bY += getCurrentY();
        // Negative sizes are clamped to 0, so the paint step below writes no image for them.
        if( bWidth < 0 )
        {
            bWidth = 0;
        }
        if( bHeight < 0 )
        {
            bHeight = 0;
        }
        bounds.setBounds( bX, bY, bWidth, bHeight );

        // The border box grows by 15 twips on every side, one pixel at the 15-to-1 scale used in
        // drawChart, matching drawBorder so the border sits outside the image.
        bX = bX - 15;
        bY = bY - 15;
        bWidth = bWidth + 30;
        bHeight = bHeight + 30;

        try
        {
            String clipId = nextClipPathId();
            SVGUtils.writeBorderAndShadow( stream, picture, bX, bY, bWidth, bHeight, BorderMath.getBorderStyle( picture ), clipId );

            // Resizing is skipped for a missing image and for bounds under 15 twips in either
            // direction.
            if( toBeProcessedImage != null && bounds.width >= 15 && bounds.height >= 15 )
            {
                // Scaling options 0 and 6 keep the image as prepared; any other option resizes it
                // to the bounds in pixels, for example 3000 twips at a rendering factor of 1 gives
                // 200 pixels.
                boolean clip = picture.getScalingOption() == 0;
                boolean stretchProps = picture.getScalingOption() == 6;
                if( !clip && !stretchProps )
                {
                    toBeProcessedImage = ImageUtils.resizeImage( toBeProcessedImage, //
                                                       (int)Math.round( bounds.getWidth() / pictureRenderInfo.getWidthRenderingFactor() / 15 ), //
                                                       (int)Math.round( bounds.getHeight() / pictureRenderInfo.getHeightRenderingFactor() / 15 ), //
                                                       RendererUtils.getHorizontalAlignment( picture ), RendererUtils.getVerticalAlignment( picture ) );
                }
            }

            // do paint it
            if( !(bounds.getWidth() <= 0 || bounds.getHeight() <= 0) )
            {
                if( toBeProcessedImage != null )
                {
                    Panel pan = new Panel();

                    // use target instead of bounds because target also add some border and shadow size
                    int errWidth = (int)target.getWidth();
                    int errHeight = (int)target.getHeight();

                    String altText = RendererUtils.getAltText( picture );
                    try
                    {
                        byte[] imageData = PNGEncoder.getPNGImageData( toBeProcessedImage );
                        // Without PNG data, an error image of the target size is encoded and
                        // written over the bounds instead.
                        if( imageData != null )
                        {
                            SVGUtils.writeImage( stream, imageData, altText, target );
                        }
                        else
                        {
                            String errorText = "Encoding Error";
                            toBeProcessedImage = DecoderFactory.getErrorImage( errorText, errWidth, errHeight );
                            imageData = PNGEncoder.getPNGImageData( toBeProcessedImage, errWidth, errHeight, pan );
                            SVGUtils.writeImage( stream, imageData, altText, bounds );
                        }
                    }
                    catch( Throwable t )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( t );
                        }
                        // When encoding throws, an image with no data is written at the element's
                        // own unshifted x and y with the target size.
                        SVGUtils.writeImage( stream, null, altText, picture.getX(), picture.getY(), errWidth, errHeight );
                    }
                }
            }
        }
        catch( Throwable t )
        {
            // Any other failure records the message on the engine and truncates the stream to its
            // length at entry, removing this picture's partial output.
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.printStackTrace( t );
            stream.setLength( streamLength );
        }
        // Returns the bottom of the bounds relative to the current Y and the Y offset; bounds
        // starting 200 below the current Y with height 600 and offset 0 return 800.
        return (int)(bounds.getY() + bounds.getHeight()) - getCurrentY() - getOffsetY();
    }

    /**
     * Return a new clip path id.
     * @return the clip id
     */
    private String nextClipPathId() {
        // A child renderer increments its parent's counter, so ids stay distinct across the parent
        // and its subreports; each call returns a new id.
        if( getParentRenderer() != null )
        {
            return "clippath_ID_" + (getParentRenderer().clipIdCounter++);
        }
        return "clippath_ID_" + (clipIdCounter++);
    }

    @Override
    protected int drawChart( Chart2 chart )
    {
        MemoryStream stream = auxStream;
        int streamLength = stream.size();
        // The offsets are set to 0 while the border and chart are written and restored afterwards,
        // also after a failed paint because the catch does not rethrow.
        int offSetX = getOffsetX();
        int offSetY = getOffsetY();
        setOffsetX( 0 );
        setOffsetY( 0 );

        writeElementBorder( chart );

        try
        {
            // the chart paints in pixels: scale them to twips and move them to the place of the element
            Graphics2D g2 = createTransformedGraphics( new AffineTransform( 15.0, 0, 0, 15.0, chart.getX() + getCurrentX(), chart.getY() + getCurrentY() ) );
            // With scale 15, a chart pixel at (10, 4) lands at 150 and 60 twips from the element's
            // top-left corner.
            chart.paintChart( g2 );
            g2.dispose();
        }
        catch( Throwable t )
        {
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.printStackTrace( t );
            // streamLength was taken before the border was written, so a failed paint removes the
            // border as well.
            stream.setLength( streamLength );
        }
        setOffsetX( offSetX );
        setOffsetY( offSetY );
        return chart.getY() + chart.getHeight();
    }

    @Override
    protected int drawOlePicture( PictureRenderInfo pictureRenderInfo, int writeFlags ) throws ReportException
    {
        AbstractPictureElement picture = pictureRenderInfo.getElement();
        Object blobData = null;
        try
        {
            // An unreadable field leaves blobData null; DecoderFactory then decides whether any
            // decoder applies.
            blobData = getDataHandler().getFieldValueByField( false, picture.getField() );
        }
        catch( ReportException e )
        {
            //ignore, it is an unknown image
        }
        Decoder decoder = DecoderFactory.getDecoder( blobData );
        if( decoder == null )
        {
            // Without a decoder nothing is written and 0 is returned.
            return 0;
        }
        // Element size in twips is divided by 15 to ask the decoder for an image in pixels.
        BufferedImage image = decoder.getImage( picture.getWidth() / 15, picture.getHeight() / 15 );
        pictureRenderInfo.setDecoder( decoder );

        if( image == null )
        {
            String msg = Msg.getMsg( "UnknownBlobData" );
            // An undecodable blob is replaced by an error image of the same pixel size, and the
            // message is logged.
            image = DecoderFactory.getErrorImage( msg, picture.getWidth() / 15, picture.getHeight() / 15 );
            BaseUtils.error( msg );
        }
        return writeImage( pictureRenderInfo, image );
    }

    @Override
    protected void drawSubreport( ReportRenderer renderer, Subreport subreport, int height, boolean insert, byte[] data ) throws ReportException
    {
        MemoryStream stream = auxStream;

        int x = subreport.getX();
        int y = subreport.getY();
        int width = subreport.getWidth();

        // fill rectangle of the subreport element! use origin X/Y position of subreport and not the clipped subreport size!
        int subX = x;
        int subY = y;
        int subWidth = width;
        int subHeight = height;

        // The border and the fill use the element's original position and the passed height, not
        // the clipped subreport size.
        drawBorderedElement( subX, subY, subWidth, height, subreport, stream );

        fillColor = BorderMath.getBackColor( subreport );
        fillRect( subX, subY, subWidth, subHeight );

        if( !subreport.onDemand )
        {
            // beginGrouping writes the opening of a group translated to the subreport's render
            // position and returns the closing bytes, which are written after the subreport data.
            byte[] subStream = SVGUtils.beginGrouping( stream, subreport.renderX + getCurrentX(), subreport.renderY + getCurrentY() );
            if( data != null )
            {
                stream.write( data );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Subreport data is null" );
            }
            stream.write( subStream );
        }
        else
        {
            // An on-demand subreport is shown as a text element instead of its content.
            Text word = createSubreportText( subreport );
            drawText( word, height );
        }
    }

    private void writeElementBorder( Element element )
    {
        int height = element.getHeight();
        int width = element.getWidth();

        // Uses the render position of the element, renderX and renderY, rather than its layout
        // position.
        drawBorder( element.renderX, element.renderY, width, height, (BorderProperties)element );
    }

    @Override
    protected void drawBorder( int x, int y, int width, int height, BorderProperties ele )
    {
        x = x + getCurrentX();
        y = y + getCurrentY();

        // SVG have only a border, so we must grow the image at each border side
        // draw the border outside the image size, so the real image size is not modified
        x = x - 15;
        y = y - 15;
        width = width + 30;
        height = height + 30;

        String clipId = nextClipPathId();
        int borderStyle = BorderMath.getBorderStyle( ele );
        SVGUtils.writeBorderAndShadow( auxStream, ele, x, y, width, height, borderStyle, clipId );
    }

    @Override
    public final void drawChunk( Chunk ck, int x, int y, int alignment )
    {
        MemoryStream stream = auxStream;
        // Chunk types other than text, new line, bullet, image and currency write nothing.
        switch( ck.getChunkType() )
        {
            case 1: // text
                writeTextChunk( ck, x, y, alignment, stream );
                break;
            case 2: // new line
                ignoreChunk( ck );
                break;
            case 3: // bullet
                writeBulletChunk( ck, x, y );
                break;
            case 6: // image
                writeImageChunk( ck, x, y, stream );
                break;
            case 8: // currency
                writeCurrencyChunk( ck, x, y, stream );
            default:
                break;
        }
    }

    private void writeImageChunk( Chunk ck, int x, int y, MemoryStream stream )
    {
        ImageChunk imc = (ImageChunk)ck;
        BufferedImage img = imc.getImage();
        // Chunk sizes are multiplied by 15 to go from pixels to twips.
        int h = imc.getHeight() * 15;
        int w = imc.getWidth() * 15;
        byte[] imgData;
        try
        {
            imgData = PNGEncoder.getPNGImageData( img, w, h, null );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            // An encoding failure still writes an image element, with null data, at the chunk's
            // position and size.
            imgData = null;
        }
        SVGUtils.writeImage( stream, imgData, null, x + getCurrentX(), y + getCurrentY(), w, h );
    }

    private void writeBulletChunk( Chunk ck, int x, int y )
    {
        writeBullet( (BulletChunk)ck, x, y );
    }

    private void ignoreChunk( Chunk ck )
    {
        // a new line chunk produces no output
    }

    private void writeTextChunk( Chunk ck, int x, int y, int alignment, MemoryStream stream )
    {
        int drawX = x + getCurrentX();
        y = y + getCurrentY();

        int rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)getCurrentElement() );
        // At 180 degrees the text runs backwards, so the anchor moves to the chunk's right end: x
        // 400 with a chunk width 1200 draws from 1600 plus the current X.
        if( rotation == 180 )
        {
            drawX = x + getCurrentX() + ck.getWidth();
        }

        // The text chunk carries its own font context, which the SVG string writer uses.
        TextChunk tc = (TextChunk)ck;
        FontContext fontContext = tc.getFontContext();

        SVGUtils.writeRotateString( stream, tc.getText(), drawX, y, rotation, fontContext );
    }

    private void writeCurrencyChunk( Chunk ck, int x, int y, MemoryStream stream )
    {
        CurrencyChunk cc = (CurrencyChunk)ck;
        FontContext fontContext = cc.getFontContext();
        FontLayout fl = fontContext.getFontLayout();

        int width = ck.getWidth();
        int rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)getCurrentElement() );

        String prefix = cc.getPrefix();
        String value = cc.getValue();
        String suffix = cc.getSuffix();
        int suffixWidth = cc.getSuffixSize();

        int prefixWidth = fl.stringWidth( prefix );
        // The value is right-aligned in the space between prefix and suffix; the correction
        // factors below turn that distance into a step along x or y that follows the rotation.
        int remainingWidth = width - prefixWidth - suffixWidth;
        int valueWidth = fl.stringWidth( value );

        int DX = x + getCurrentX();
        int DY = y + getCurrentY();

        int xAxisCorrection = 0;
        int yAxisCorrection = 0;

        switch( rotation )
        {
            case 90:
                yAxisCorrection = -1;
                break;
            case 180:
                xAxisCorrection = -1;
                break;
            case 270:
                yAxisCorrection = 1;
                break;
            default:
                xAxisCorrection = 1;
                break;
        }

        SVGUtils.writeRotateString( stream, prefix, DX, DY, rotation, fontContext );
        // For example width 2000, prefix 200, suffix 300 and value 600 leave 1500, so the value
        // starts at 200 + 900 = 1100 along the text direction; a value wider than the space starts
        // right after the prefix.
        int offset = prefixWidth + Math.max( 0, remainingWidth - valueWidth );
        SVGUtils.writeRotateString( stream, value, DX + xAxisCorrection * offset, DY + yAxisCorrection * offset, rotation, fontContext );

        if( !suffix.isEmpty() )
        {
            // The suffix is placed by its measured width, so with a suffix 300 wide in a 2000-wide
            // chunk it starts at 1700.
            int suffixBegin = width - fl.stringWidth( suffix );
            SVGUtils.writeRotateString( stream, suffix, DX + xAxisCorrection * suffixBegin, DY + yAxisCorrection * suffixBegin, rotation, fontContext );
        }
    }

    private void flushBullets()
    {
        if( bullets != null )
        {
            Iterator iter = bullets.iterator();
            while( iter.hasNext() )
            {
                BulletPlacement bullet = (BulletPlacement)iter.next();
                int x = bullet.getX();
                int y = bullet.getY();
                BulletChunk chunk = bullet.getChunk();

                // Picks the shape: 1 is a 75-twip square, 2 an outlined 90-twip circle, anything
                // else a filled 90-twip circle; each is lifted by the chunk's height offset.
                switch( bullet.getWidth() )
                {
                    case 1: // square
                        SVGUtils.writeRect( auxStream, x + getCurrentX(), y - chunk.getHeightOffset() + getCurrentY(), 75, 75, -1, 0 );
                        break;
                    case 2: // circle
                        SVGUtils.writeOval( auxStream, x + getCurrentX(), y - chunk.getHeightOffset() + getCurrentY(), 90, 90, 0, -1 );
                        break;
                    default:
                        // filled circle
                        SVGUtils.writeOval( auxStream, x + getCurrentX(), y - chunk.getHeightOffset() + getCurrentY(), 90, 90, -1, 0 );
                        break;
                }
            }
            // The queue is cleared so the next element starts with no bullets.
            bullets = null;
        }
    }

    private void addBullet( BulletChunk chunk, int x, int y, int type )
    {
        if( bullets == null )
        {
            // The list is created on first use; bullets stays null while nothing is queued.
            bullets = new ArrayList();
        }
        bullets.add( new BulletPlacement( chunk, x, y, type ) );
    }

    private void writeBullet( BulletChunk chunk, int x, int y )
    {
        // Types 5 to 9 are numbered bullets written immediately as text; all other types are
        // queued and drawn by flushBullets, which writeElement calls after the element's text.
        switch( chunk.getBulletType() )
        {
            // numbered bullet types
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontContext fontContext = chunk.getFontContext();
                // For example a value of 3 becomes the converted number followed by a period and a
                // space.
                String nb = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() ) + ". ";
                int rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)getCurrentElement() );
                if( fontContext != null )
                {
                    SVGUtils.writeRotateString( auxStream, nb, x + getCurrentX(), y + getCurrentY(), rotation, fontContext );
                }
                else
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "There should be a font context." );
                    }
                    // Without a font context the number is still written, with fixed font
                    // settings.
                    SVGUtils.writeRotateString( auxStream, nb, x + getCurrentX(), y + getCurrentY(), rotation, "SANSSERIF", 0, 180, 0 );
                }
                break;
            default:
                addBullet( chunk, x, y, chunk.getBulletType() );
        }
    }

    private void fillRect( int x, int y, int width, int height )
    {
        MemoryStream s = auxStream;
        int foreColor = fillColor;
        int backColor = -1;
        x = x + getCurrentX();
        y = y + getCurrentY();
        // fillColor goes where drawSection passes the background colour, and -1 where it passes
        // the outline colour, so the rectangle is filled with no outline.
        SVGUtils.writeRect( s, x, y, width, height, backColor, foreColor );
    }

    int writeElement( Element element, int writeFlags ) throws ReportException
    {
        MemoryStream stream = auxStream;
        int elementX = element.getX();
        int elementY = element.getY();
        int elementWidth = element.getWidth();
        // Height comes from the layouter; an element measuring 0 or less writes nothing and
        // returns 0.
        int elementHeight = layouter.computeHeight( element, writeFlags, true );
        if( elementHeight > 0 )
        {
            int returnBottom = drawBorderedElement( elementX, elementY, elementWidth, elementHeight, (BorderProperties)element, stream );
            // The clip opened here is closed by writing the returned byte arrays after the text
            // and bullets.
            byte[][] endClips = writeClip( stream, element, elementHeight );
            // Chunk writers read the text rotation from the current element, so it has to be set
            // before the text is written.
            setCurrentElement( element );
            drawHyperlink( 0, 0, elementWidth, elementHeight, element, stream );
            layouter.writeTextElement( element );
            // Bullets queued while the text was written are drawn here, inside the element's clip.
            flushBullets();
            SVGUtils.writeBytes( stream, endClips );
            return returnBottom;
        }
        return 0;
    }

    private byte[][] writeClip( MemoryStream stream, Element element, int height )
    {
        int x = element.getX() + getCurrentX();
        int y = element.getY() + getCurrentY();
        int width = element.getWidth();
        // set clip
        String altText = RendererUtils.getAltText( element );
        // The clip rectangle uses absolute coordinates and the element's alt text; the returned
        // bytes close the clip.
        return SVGUtils.writeClip( stream, nextClipPathId(), altText, x, y, width, height );
    }

    @Override
    protected void paintBean( JavaBean jb )
    {
        // set clip
        MemoryStream stream = auxStream;
        byte[][] endClips = writeClip( stream, jb, jb.getHeight() );

        AffineTransform at = null;
        // For a child renderer the bean paints in pixels scaled by 15 and shifted by the negative
        // offsets; in the main report no transform is passed.
        if( !isMainReport() )
        {
            // translate by the current offset
            double transX = -getOffsetX();
            double transY = -getOffsetY();
            at = new AffineTransform( 15.0, 0, 0, 15.0, transX, transY );
        }
        GraphicsSVG g;
        if( jb.getBeanClassName().endsWith( "JMathComponent" ) )
        {
            // For a JMathComponent bean, create returns this same graphics, so drawing on a
            // created graphics goes through the one instance disposed below.
            g = new GraphicsSVG( auxStream, at )
            {
                @Override
                public Graphics create()
                {
                    return this;
                }
            };
        }
        else
        {
            g = new GraphicsSVG( auxStream, at );
        }

        try
        {
            jb.paintContent( g );
        }
        finally
        {
            // The graphics is disposed even when painting throws; the clip is then not closed,
            // because the exception leaves the method before the closing bytes are written.
            g.dispose();
        }

        SVGUtils.writeBytes( stream, endClips );
    }

    private void startTransform( AffineTransform at )
    {
        // Must be paired with endTransform, as onPageStart and writePage do for the main report.
        SVGUtils.writeStartTransform( auxStream, at );
    }

    private void endTransform()
    {
        SVGUtils.writeEndTransform( auxStream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportsGroupTree()
    {
        return true;
    }

    @Override
    protected int getCurrentX()
    {
        return super.getCurrentX();
    }

    @Override
    protected int getCurrentY()
    {
        return super.getCurrentY();
    }

    @Override
    protected int drawCrossTab( com.inet.report.renderer.base.CrossTabRenderer state, int minimumCellHeightInTwips ) throws ReportException
    {
        CrosstabLayout layout = new CrosstabLayout();
        // Header and footer rows are not repeated in this output.
        state.setHeaderRepeat( false );
        state.setFooterRepeat( false );
        state.setBorderThicknessFunction( (BiFunction<Integer, Boolean, Integer>)(lineWidth, horizontal) -> BorderMeasures.getBorderThickness( lineWidth, horizontal ) );
        // This renderer serves both as the output and as the factory for the crosstab processor.
        return layout.layoutRows( state, minimumCellHeightInTwips, this, this );
    }

    @Override
    public CrossTabProcessor createProcessor( CrossTabState state )
    {
        // Each call builds a new processor around the state's element with a controller for this
        // renderer.
        return new CrossTabRenderer( state.getElement(), new CrossTabRenderController( this ), false );
    }

}
