/*
 * Turns layout callbacks into drawing commands on the DocCanvas of a RenderTarget. The callbacks
 * cover containers, subreports, groups, text boxes and their chunks, boxes, lines, images and
 * graphics. Positions are kept absolute through a stack of offsets: each container or subreport
 * pushes its position plus the origin, and popping restores the outer position. A subreport draws
 * into its own target, and endSubreport flushes that target into the root canvas buffer. Each
 * group start and end is recorded as a GroupEntry carrying the current band top and group base,
 * and getGroups hands the list out for serialization. setOrigin and startPage must run before a
 * page's callbacks, and every start call needs its matching end call.
 */
package com.inet.report.renderer.java;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Implements a PaintedLayout engine by generating portable report document.
 */
public class JavaLayoutPainter implements PaintedLayout
{

    /**
     * One entry of the group list, covering the vertical range startY..endY and the group bases
     * startBase..endBase; the start values are set when the entry is built and the end values are
     * filled in by endGroup.
     */
    static class GroupEntry
    {
        /**
         * Nesting level of the group; the root entry made in the constructor has level 0.
         */
        int level;

        private CharSequence url;

        private CharSequence label;

        private int startY;

        private int endY;

        private int startBase;

        private int endBase;

        GroupEntry( int level, String label, String url, int startY, int startBase )
        {
            this.level = level;
            this.label = label;
            this.url = url;
            this.startY = startY;
            this.startBase = startBase;
        }

        /**
         * Writes tag 91 and then the entry body, whose byte length is inserted afterwards at the
         * position where the body starts; idx is the entry's position in the list.
         */
        void writeTo( MemoryStream buffer, int idx )
        {
            // group data tag
            buffer.writeUTF8Int( 91 );
            int sizeIdx = buffer.size();
            buffer.writeUTF8Int( level );
            // Only a non-root entry whose start and end y and base are all equal writes 3, e.g. a
            // group opened and closed at band top 400 on base 2; the root entry and every other
            // entry write 2.
            boolean flat = level > 0 && ( startBase == endBase ) && ( startY == endY );
            buffer.writeUTF8Int( flat ? 3 : 2 );
            buffer.writeUTF8Int( idx );
            buffer.writeStringJava2( url );
            buffer.writeStringJava2( label );
            buffer.writeUTF8Int( startY );
            buffer.writeUTF8Int( endY );
            buffer.writeUTF8Int( startBase );
            buffer.writeUTF8Int( endBase );
            // The inserted length counts everything from level to endBase, but not the tag written
            // before sizeIdx.
            buffer.insertUTF8Int( sizeIdx, buffer.size() - sizeIdx );
        }

    }

    /**
     * Top-level target; output from a subreport is flushed into its canvas buffer.
     */
    private RenderTarget rootTarget;

    /**
     * Target that receives all drawing calls, either the root target or the target of the open
     * subreport.
     */
    private RenderTarget currentTarget;

    /**
     * Offsets saved by pushOffset, one for each open container or subreport, and restored by
     * popOffset.
     */
    private Stack<Point> offsetStack = new Stack<Point>();

    /**
     * Draws bullet shapes in absolute coordinates; its renderer is switched whenever currentTarget
     * changes.
     */
    private DocGraphics pen;

    /**
     * Origin added to every relative position in pushOffset and createGraphics.
     */
    private int originX;

    private int originY;

    /**
     * Rotation of the open text box, applied to all chunks drawn inside it until the next
     * startTextBox.
     */
    private int rotation;

    private int glyphOrientation;

    /**
     * Absolute position of the current container or subreport; it is changed in place by
     * pushOffset, popOffset and setOrigin rather than replaced.
     */
    private Point currentOffset;

    /**
     * Position of the open subreport relative to the origin, added to container positions;
     * endSubreport sets it back to zero.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Canvas buffer size taken before createGraphics writes anything, so removeGraphics can
     * truncate back to it.
     */
    private int grMark;

    /**
     * All group entries in start order, with the root entry at index 0.
     */
    private List<GroupEntry> groups = new ArrayList<GroupEntry>();

    /**
     * Groups still open; endGroup closes the most recently started one.
     */
    private Stack<GroupEntry> groupStack = new Stack<GroupEntry>();

    /**
     * Y value stored as group start and end, reset by startPage and moved by top-level containers.
     */
    private int bandTop;

    /**
     * PageBase of current group.
     */
    private int groupBase = 1;

    /**
     * Constructs a new LayoutPainter.
     * 
     * @param rootTarget the target device.
     */
    public JavaLayoutPainter( RenderTarget rootTarget )
    {
        this.rootTarget = rootTarget;
        this.currentTarget = rootTarget;
        // The pen starts on the root canvas and follows currentTarget through startSubreport and
        // endSubreport.
        this.pen = new DocGraphics( rootTarget.getCanvas() );
        currentOffset = rootTarget.getOffset();
        // Root entry with level 0, an empty label, no url, y 0 and base 1, so the list is never
        // empty and writeTo gives the root index 0.
        groups.add( new GroupEntry( 0, "", null, 0, 1 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startBand( int y, int[] heights ) throws ReportException
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endBand() throws ReportException
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int bgcolor, boolean underlayFollow )
                    throws ReportException
    {
        currentTarget.getCanvas();
        // Inside a subreport at (100, 200), a container at (10, 20) is pushed as (110, 220), and
        // pushOffset then adds the origin.
        pushOffset( x + offsetX, y + offsetY );
        // A bgcolor of -1 means no background; otherwise the background is drawn at 0,0 on the
        // background canvas.
        if( bgcolor != -1 )
        {
            Adornment adornment = new Adornment( bgcolor );
            currentTarget.getBackgroundCanvas().drawAdornment( 0, 0, width, height, adornment, false, false );
        }
        // Only outside subreports the band top moves to the container's absolute bottom, e.g.
        // origin y 500, container y 300 and height 200 give 800 + 200 = 1000.
        if( offsetY == 0 )
        {
            bandTop = currentOffset.y + height;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endContainer() throws ReportException
    {
        popOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String toolTip )
                    throws ReportException
    {
        // currentOffset already includes the origin, so subtracting the origin makes the position
        // relative to it, and pushOffset adds it back; with origin y 500, currentOffset y 800 and
        // subreport y 100, y becomes 400 and the pushed offset y becomes 900.
        x += currentOffset.x - originX;
        y += currentOffset.y - originY;
        pushOffset( x, y );
        // Remembered so that startContainer shifts the subreport's containers and leaves bandTop
        // alone while the subreport is open.
        offsetX = x;
        offsetY = y;

        DocCanvas canvas = currentTarget.getCanvas();
        canvas.drawAdornment( 0, 0, width, height, adornment, true, false );
        canvas.reset();
        canvas.drawString( 0, 0, width, height, toolTip );
        // The subreport gets its own target on the canvas's renderer at the new offset, and the
        // pen is moved to it so bullets land in the subreport output.
        currentTarget = new RenderTarget( canvas.getRenderer(), currentOffset );
        pen.setRenderer( currentTarget.getCanvas() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSubreport() throws ReportException
    {
        // The offset from before startSubreport is restored before the subreport output is
        // flushed.
        popOffset();
        currentTarget.getCanvas().reset();
        // Flushing must happen while currentTarget still points at the subreport target, because
        // the next line drops that reference.
        currentTarget.flushTo( rootTarget.getCanvas().getBuffer() );
        currentTarget = rootTarget;

        DocCanvas canvas = rootTarget.getCanvas();
        canvas.reset();
        canvas.endClip();
        pen.setRenderer( canvas );
        // Clearing these stops later containers from being shifted by the closed subreport's
        // position.
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGroup( int level, String name, String reqUrl ) throws ReportException
    {
        // For a url starting with "instance", everything before the first '&' is dropped and the
        // '&' is kept, e.g. "instance=3&grp=1" becomes "&grp=1".
        if( reqUrl.startsWith( "instance" ) ) //$NON-NLS-1$
        {
            reqUrl = reqUrl.substring( reqUrl.indexOf( '&' ) );
        }
        // The group starts at the current band top, which is the bottom of the last top-level
        // container or the page top, and at the current group base.
        GroupEntry group = new GroupEntry( level, name, reqUrl, bandTop, groupBase );
        groupStack.push( group );
        groups.add( group );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup()
    {
        // Closes the innermost open group with the band top and group base current at this call.
        GroupEntry group = groupStack.pop();
        group.endY = bandTop;
        group.endBase = groupBase;
    }

    /**
     * Starts a new text box. Note: After each call to this method a call to {@link #endTextBox()} must
     * follow some time in the future.
     * 
     * @param x the left position of the box. Units are 1/20th of a point (twips).
     * @param y the top position of the box. Units are 1/20th of a point (twips).
     * @param width the box width. Units are 1/20th of a point (twips).
     * @param height the box height. Units are 1/20th of a point (twips).
     * @param canGrow true if the text box can grow (shrinks if false).
     * @param adornment the adornment (border and background) of the box.
     * @param vAlign vertical alignment
     * @param rotation the text rotation in degree
     * @param glyphOrientation the glyph orientation.
     * @param url the hyperlink for this text box. Can be null (no hyperlink)
     * @param toolTip the tooltip of this text box.
     * @param isRichHtml true, if the text is rich HTML
     * @throws ReportException shit happens
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign,
                              int rotation, int glyphOrientation, String url, String toolTip, boolean isRichHtml )
                    throws ReportException
    {
        DocCanvas canvas = currentTarget.getCanvas();
        // Stored so drawChunk, drawText, drawBullet and drawCurrency lay out rotated text until
        // the next text box starts.
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        canvas.drawAdornment( x, y, width, height, adornment, true, true );
        if( url != null )
        {
            // The link area covers the whole box and uses the same applet kind, 1, as links on
            // text and image chunks.
            canvas.drawApplet( x, y, width, height, (byte)1, url, toolTip );
        }
        canvas.drawString( x, y, width, height, toolTip );
    }

    /**
     * Set by an opening hyperlink chunk and cleared by the closing one; text and image chunks
     * drawn in between also get a link area.
     */
    private HyperlinkChunk activeHyperlink = null;

    /**
     * Draws a layouted text chunk to the text box.
     * 
     * @param x the x coordinate of the text chunk (units are 1/20's of a point).
     * @param y the y coordinate of the text chunk (units are 1/20's of a point).
     * @param chunk the layouted text chunk.
     * @param alignment the alignment of the chunk.
     * @throws ReportException shit happens
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int alignment ) throws ReportException
    {
        switch( chunk.getChunkType() )
        {
            case 7: // hyperlink
                HyperlinkChunk linkChunk = (HyperlinkChunk)chunk;
                if( linkChunk.isBeginningTag() )
                {
                    activeHyperlink = linkChunk;
                }
                else
                {
                    activeHyperlink = null;
                }
                break;
            case 1: // text
                TextChunk textChunk = (TextChunk)chunk;
                if( activeHyperlink != null )
                {
                    //For hyperlink elements, we have to do two things here:
                    //first the actual hyperlink for the selected text portion,
                    //second we have to force the configured color
                    textChunk = textChunk.convertToTextChunkWithHyperlinkStyle( activeHyperlink.getColor() );
                    FontLayout jfl = textChunk.getFontLayout();
                    int ascent = jfl.getAscent();
                    int width = textChunk.getWidth();
                    // The link rectangle spans from the top of the ascent to the bottom of the
                    // descent, e.g. ascent 200, descent 50 and width 1000 at (100, 800) give (100,
                    // 600, 1000, 250).
                    int height = ascent + jfl.getDescent();
                    int linkX = x;
                    int linkY = y - ascent;
                    switch( rotation )
                    {
                        // With rotation 90, width and height swap and the rectangle ends at x and
                        // y; a 1000-wide, 250-high chunk gives a 250 by 1000 area at (x - 250, y -
                        // 1000).
                        case 90:
                            //swap
                            int tmp = width;
                            width = height;
                            height = tmp;
                            linkX = x - width;
                            linkY = y - height;
                            break;
                        // With rotation 180, the text runs left from x, so the area starts at x -
                        // width and extends down from the baseline.
                        case 180:
                            linkX = x - width;
                            linkY = y;
                            break;
                        // With rotation 270, the dimensions swap and the area starts at x and the
                        // baseline y.
                        case 270:
                            //swap
                            tmp = width;
                            width = height;
                            height = tmp;
                            linkY = y;
                            break;
                        default:
                            break;
                    }
                    currentTarget.getCanvas().drawApplet( linkX, linkY, width, height, (byte)1,
                                          activeHyperlink.getURL(), null );
                }
                // The text is drawn after its link area, and is drawn in both the linked and the
                // unlinked case.
                drawText( x, y, textChunk, alignment );
                break;
            case 3: // bullet
                drawBullet( x, y, (BulletChunk)chunk, alignment );
                break;
            case 8: // currency
                drawCurrency( x, y, (CurrencyChunk)chunk );
                break;
            case 6: // image
                ImageChunk imgChunk = (ImageChunk)chunk;
                // Image dimensions are multiplied by 15, so a 10 by 20 image covers 150 by 300
                // units.
                int awtWidth = imgChunk.getWidth() * 15;
                int awtHeight = imgChunk.getHeight() * 15;
                if( activeHyperlink != null )
                {
                    currentTarget.getCanvas().drawApplet( x, y, awtWidth, awtHeight, (byte)1,
                                          activeHyperlink.getURL(), null );
                }
                byte[] pngImage = PNGEncoder.getPNGImageData( (RenderedImage)imgChunk.getImage() );
                currentTarget.getCanvas().drawImage3( pngImage, x, y, awtWidth, awtHeight );
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 draws a filled 75-unit square, type 2 an outlined 90-unit circle, types 5 to 9 a
     * numbered label, and any other type a filled 90-unit circle; shapes are placed at y minus the
     * chunk's height offset.
     */
    private void drawBullet( int x, int y, BulletChunk chunk, int alignment )
    {
        switch( chunk.getBulletType() )
        {
            case 1:
                int disk_y = y - chunk.getHeightOffset();
                // The pen takes absolute coordinates, so currentOffset is added here, while canvas
                // drawText below takes the relative x and y.
                pen.fillRect( x + currentOffset.x, disk_y + currentOffset.y, 75, 75 );
                break;
            case 2:
                int circle_y = y - chunk.getHeightOffset();
                pen.drawArc( x + currentOffset.x, circle_y + currentOffset.y, 90, 90, 0, 360 );
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontContext fc = chunk.getFontContext();
                // The label is the converted number followed by "." and a space.
                String listText = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() ) + '.';
                String text = listText + ' ';
                int symbolWidth = chunk.getSymbolWidth();
                int fcColor = 0;
                // Without a font context, the chunk's symbol width and colour 0 are used; with
                // one, the width is measured on the label, trailing space included.
                if( fc != null )
                {
                    fcColor = fc.getColor();
                    symbolWidth = fc.getFontLayout().stringWidth( text );
                }
                currentTarget.getCanvas().drawText( text, x, y, alignment, symbolWidth, symbolWidth, rotation, fcColor, 0, fc );
                break;
            default:
                int circle_y2 = y - chunk.getHeightOffset();
                pen.fillArc( x + currentOffset.x, circle_y2 + currentOffset.y, 90, 90, 0, 360 );
                break;
        }
    }

    /**
     * Draws a text to the current text document parser.
     * 
     * @param x the line left in twips.
     * @param y the line top in twips.
     * @param chunk the text chunk to draw.
     * @param align the text alignment.
     */
    private void drawText( int x, int y, TextChunk chunk, int align )
    {
        String text = chunk.getText();
        int width = chunk.getWidth();
        // Chunks with null or empty text, or with no positive width, draw nothing.
        if( text == null || text.length() == 0 || width <= 0 )
        {
            return;
        }
        currentTarget.getCanvas().drawText( text, x, y, align, width, width, rotation, chunk.getColor(), glyphOrientation,
                              chunk.getFontContext() );
    }

    /**
     * Draws the prefix left-aligned at x, the value right-aligned so it ends where the suffix area
     * begins, and the suffix at the far end of the chunk width.
     */
    private void drawCurrency( int x, int y, @Nonnull CurrencyChunk chunk )
    {
        FontContext fc = chunk.getFontContext();
        FontLayout jfl = fc.getFontLayout();
        int color = fc.getColor();
        int width = chunk.getWidth();
        String textLeft = chunk.getPrefix();
        String textRight = chunk.getValue();
        String suffix = chunk.getSuffix();
        int suffixWidth = chunk.getSuffixSize();
        int leftWidth = jfl.stringWidth( textLeft );
        // Space left between the prefix and the suffix area.
        int midWidth = width - leftWidth - suffixWidth;
        int rightWidth = jfl.stringWidth( textRight );
        int moveX;
        int moveY;
        // Unit step along the text line for the rotation, so a distance along the line becomes an
        // x or y shift; 90 steps up, 180 left and 270 down.
        switch( rotation )
        {
            case 90:
                moveX = 0;
                moveY = -1;
                break;
            case 180:
                moveX = -1;
                moveY = 0;
                break;
            case 270:
                moveX = 0;
                moveY = 1;
                break;
            default:
                moveX = 1;
                moveY = 0;
        }

        DocCanvas canvas = currentTarget.getCanvas();
        // alignment 1 = left, 3 = right
        canvas.drawText( textLeft, x, y, 1, leftWidth, leftWidth, rotation, color, glyphOrientation,
                  fc );
        // With width 2000, prefix 300, suffix size 200 and value 600, mid is 1500 and the offset
        // is 300 + 900 = 1200; a value wider than mid starts right after the prefix.
        int offset = leftWidth + Math.max( 0, midWidth - rightWidth );
        canvas.drawText( textRight, x + moveX * offset, y + moveY * offset, 3, rightWidth,
                  rightWidth, rotation, color, glyphOrientation, fc );
        if( suffix != null && !suffix.isEmpty() )
        {
            int suffixSize = jfl.stringWidth( suffix );
            offset = width - suffixSize;
            canvas.drawText( suffix, x + moveX * offset, y + moveY * offset, 3, suffixSize,
                      suffixSize, rotation, color, glyphOrientation, fc );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTextBox() throws ReportException
    {
        DocCanvas canvas = currentTarget.getCanvas();
        // Closes what startTextBox opened: pending text lines are finished before the canvas state
        // is reset and the clip is ended.
        canvas.finishTextLines();
        canvas.reset();
        canvas.endClip();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean mso )
                    throws ReportException
    {
        // mso selects the target's separate mso canvas instead of the normal canvas.
        DocCanvas canvas = mso ? currentTarget.getMsoCanvas() : currentTarget.getCanvas();
        canvas.drawAdornment( x, y, width, height, adornment, false, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment attr, boolean mso ) throws ReportException
    {
        // Width and height are turned into the end point of the line.
        currentTarget.getCanvas().drawLine( x, y, x + width, y + height, attr );
    }

    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo )
                    throws ReportException
    {
        // TODO: implement!
    }

    @Override
    public void endSignature() throws ReportException
    {
        // TODO: implement!
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int type, String[] parameters,
                               FontContext fontContext, String name ) throws ReportException
    {
        // TODO: Implement layout extraction
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String hyperlink,
                             String toolTip, boolean down, boolean alphaNumeric )
    {

        // Triangle image sized to the box in the adornment's fore colour, pointing according to
        // down.
        BufferedImage image = ImageUtils.createTriangleImage( width, height,
                                                              RDC.toJavaColor( adornment.getForeColor() ), down,
                                                              alphaNumeric );
        DocCanvas canvas = currentTarget.getCanvas();
        canvas.drawAdornment( x, y, width, height, adornment, false, false );
        byte[] imageData = PNGEncoder.getPNGImageData( (Image)image );
        canvas.drawImage3( imageData, x, y, width, height );
        canvas.drawString( x, y, width, height, toolTip );
        // The sort link uses applet kind 2, unlike kind 1 used for other links.
        canvas.drawApplet( x, y, width, height, (byte)2, hyperlink, toolTip );
        canvas.endClip();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image image, byte[] data, String name, Rectangle borderRect, Rectangle imageRect,
                             Adornment adornment, String hyperlink, String toolTip ) throws ReportException
    {
        DocCanvas canvas = currentTarget.getCanvas();
        if( adornment != null )
        {
            // The border is drawn before the null checks, so it stays even when no image is drawn.
            canvas.drawAdornment( borderRect.x, borderRect.y, borderRect.width, borderRect.height, adornment, true, false );
        }
        if( image == null && data == null )
        {
            return null;
        }
        byte[] pngImage;
        // Data that already starts with the PNG signature is passed on unchanged; any other data
        // is decoded and re-encoded as PNG.
        if( data != null && data[0] == (byte)0x89 && data[1] == (byte)'P' && data[2] == (byte)'N' && data[3] == (byte)'G' )
        {
            pngImage = data;
        }
        else
        {
            if( image == null )
            {
                try
                {
                    // If decoding fails, nothing is drawn and a read error is logged, although the
                    // adornment has already been written.
                    image = ImageIO.read( new ByteArrayInputStream( data ) );
                    // ImageIO returns null for a format it cannot read, and then nothing more is
                    // drawn.
                    if( image == null )
                    {
                        return null;
                    }
                }
                catch( IOException e )
                {
                    BaseUtils.error( e );
                    return null;
                }
            }
            pngImage = PNGEncoder.getPNGImageData( image );
        }

        if( hyperlink != null )
        {
            canvas.drawApplet( imageRect.x, imageRect.y, imageRect.width, imageRect.height, (byte)1,
                      hyperlink, toolTip );
        }
        canvas.drawImage3( pngImage, imageRect.x, imageRect.y, imageRect.width, imageRect.height );
        canvas.drawString( borderRect.x, borderRect.y, borderRect.width, borderRect.height, toolTip );
        canvas.endClip();
        // Returns the PNG bytes that were actually written.
        return pngImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlink,
                                      String toolTip ) throws ReportException
    {
        DocCanvas canvas = currentTarget.getCanvas();
        // Marked before the adornment, tooltip and link are written, so removeGraphics discards
        // those together with the graphics output.
        grMark = canvas.getBuffer().size();
        canvas.drawAdornment( x, y, width, height, adornment, true, false );
        if( toolTip != null )
        {
            canvas.drawString( x, y, width, height, toolTip );
        }
        if( hyperlink != null )
        {
            canvas.drawApplet( x, y, width, height, (byte)1, hyperlink, toolTip );
        }

        // A copy is used so the base transform and clip set here leave the shared pen unchanged.
        DocGraphics g = pen.copy();
        g.setRenderer( canvas );
        // Rounded down to multiples of 15, e.g. 100 becomes 90.
        width = width / 15 * 15;
        height = height / 15 * 15;

        // Scales by 15 around the origin, then moves by the box's position relative to the origin
        // divided by 15, so graphics point (0, 0) lands on absolute (x + currentOffset.x, y +
        // currentOffset.y).
        AffineTransform transform = new AffineTransform( 15f, 0f, 0f, 15f, originX, originY );
        transform.concatenate( new AffineTransform( 1.0, 0.0, 0.0, 1.0, ( x + currentOffset.x - originX ) / 15.0,
                                                    ( y + currentOffset.y - originY ) / 15.0 ) );
        g.setBaseTransform( transform );
        // The clip is in graphics units, e.g. a width of 90 gives 90 / 15 + 1 = 7.
        g.setDeviceClip( new Rectangle( 0, 0, width / 15 + 1, height / 15 + 1 ) );
        return g;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeGraphics( Graphics2D g2d, Exception e )
    {
        // Truncates the current canvas buffer back to the size recorded by the last
        // createGraphics.
        currentTarget.getCanvas().getBuffer().setLength( grMark );
    }

    private void pushOffset( int x, int y )
    {
        // A copy of the current offset is saved because currentOffset is then changed in place to
        // the new position plus the origin.
        offsetStack.push( new Point( currentOffset ) );
        currentOffset.setLocation( x + originX, y + originY );
    }

    private void popOffset()
    {
        currentOffset.setLocation( offsetStack.pop() );
    }

    /**
     * Sets the origin for this LayoutPainter.
     * 
     * @param x the x origin.
     * @param y the y origin.
     */
    public void setOrigin( int x, int y )
    {
        // Sets the current offset directly and leaves the offset stack untouched.
        originX = x;
        originY = y;
        currentOffset.x = x;
        currentOffset.y = y;
    }

    /**
     * Sets the group base for this LayoutPainter.
     * 
     * @param b the group base.
     */
    public void setGroupBase( int b )
    {
        // Applies to groups started or ended after this call.
        groupBase = b;
    }

    /**
     * Returns the group information.
     * 
     * @return the group information.
     */
    public List<GroupEntry> getGroups()
    {
        // Returns the list itself with the root entry first; groupsBytes writes each entry with
        // its list index.
        return groups;
    }

    /**
     * Starts a new page.
     */
    public void startPage()
    {
        // Groups started before any top-level container begin at the page's origin y.
        bandTop = originY;
    }

}
