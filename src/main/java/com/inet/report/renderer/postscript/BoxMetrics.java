/*
 * Turns the page elements of a report into PostScript operators and spreads them over the writer's
 * streams: container backgrounds go to the header stream, boxes flagged as MSO go to the trailer
 * stream, created graphics and their adornments go to the font stream, and text, lines, images and
 * clips go to the document stream. The position of every element is the sum of the page margin,
 * the container offset of the main report, the subreport offset and the container offset inside
 * the subreport. While a subreport is open, its background, border and MSO boxes are gathered in
 * two private streams. endSubreport inserts them into the document stream at the length it had
 * when the subreport started, so they come before the subreport content. Each start call that
 * writes a clip saves the graphics state, and the matching end call writes the restore, so start
 * and end calls must nest in pairs.
 */
package com.inet.report.renderer.postscript;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Paints the elements of a report page as PostScript into the streams of the document writer.
 */
class BoxMetrics implements PaintedLayout {

    /**
     * Writer that supplies the target streams, the page margins, the current stream, the page
     * content writer and the image writer.
     */
    private final PostScriptDocumentWriter context;

    /**
     * Stream for the container backgrounds of the main report.
     *
     * @see PostScriptDocumentWriter#getHeaderStream()
     */
    private final MemoryStream bodyStream;

    /**
     * Holds the background and border of the open subreport until endSubreport inserts it into the
     * main stream and resets it.
     */
    private final MemoryStream subreportStream;
    /**
     * Collects MSO boxes drawn inside a subreport; endSubreport appends it to the subreport
     * stream, so this data lands after the subreport border.
     */
    private final MemoryStream msoBodyStream;
    /**
     * Trailer stream of the writer; receives MSO boxes drawn outside any subreport.
     */
    private final MemoryStream msoSubreportStream;
    /**
     * Document stream of the writer; receives text box adornments and clips, lines, images and the
     * subreport clip.
     */
    private final MemoryStream mainStream;
    /**
     * Font stream of the writer; receives the adornments drawn by createGraphics.
     */
    private final MemoryStream graphicsStream;

    /**
     * Holds at most one entry, the result of the latest createGraphics call, because each call
     * clears the list first.
     */
    private ArrayList<PostScriptGraphics> graphics;

    /**
     * Length of the main stream when the current subreport started; it is the insert position in
     * endSubreport and is 0 outside a subreport.
     */
    private int subreportStart;
    /**
     * Background of the current main report container, or -1 when none is recorded; endContainer
     * resets it. It is handed to the adornment renderer as the surrounding color.
     */
    private int containerColor = -1;
    /**
     * Background of the current container inside a subreport, or -1; only endSubreport resets it,
     * endContainer leaves it alone.
     */
    private int subreportColor = -1;
    private final AdornmentRenderer borderPainter;
    /**
     * True while painting the main report, false between startSubreport and endSubreport; it
     * selects which offsets, colors and streams are used.
     */
    private boolean inContainer = true;

    /**
     * When true, createGraphics draws only the adornment and returns null.
     */
    private boolean noGraphics;

    /**
     * Absolute x, y, width and height of the current text box or image border; image chunks clip
     * to it. endTextBox sets all four to 0.
     */
    private int[] textBounds = new int[4];

    /**
     * Absolute rectangle handed to the image writer for the current image or image chunk.
     */
    private int[] imageBounds = new int[4];

    /**
     * Container offset of the main report, set by startContainer only while in the main report.
     */
    private transient int offsetY;

    private transient int offsetX;
    /**
     * Container offset inside the open subreport; startContainer sets it while in a subreport and
     * endSubreport sets it back to 0.
     */
    private transient int textOffsetY;
    private transient int textOffsetX;
    /**
     * Position of the open subreport; it is 0 outside a subreport because endSubreport clears it.
     */
    private int subreportOffsetX;
    private int subreportOffsetY;
    /**
     * Rotation of the current text box, used for text chunks and to pick the direction of currency
     * parts; endTextBox sets it back to 0.
     */
    private int textRotation;
    private int glyphOrientation;

    /**
     * Only keeps references to the writer's streams, so everything written here ends up in the
     * writer's own output.
     */
    BoxMetrics( PostScriptDocumentWriter context ) {
        this.context = context;
        this.borderPainter = new AdornmentRenderer( this );

        graphics = new ArrayList<PostScriptGraphics>();

        // Stream handles for ordering the writing in the document
        this.bodyStream = context.getHeaderStream(); // -> (1) any data within the main body also for leftover of background/adornments
        this.msoBodyStream = context.getTrailerStream(); // -> (2) all data MSO specific
        this.mainStream = context.getDocumentStream(); // -> (3) page content, with subreport attributes, but not subreport itself
        this.graphicsStream = context.getFontStream(); // -> (4) content of created graphics

        this.subreportStream = new MemoryStream();
        this.msoSubreportStream = new MemoryStream();
        subreportStart = 0;

        setInContainer( true );
    }

    /**
     * Records the container offset and color in the main report or subreport fields, then fills
     * the background rectangle unless the color is transparent. On the transparent path the
     * current stream is not changed.
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow ) throws ReportException {
        final MemoryStream target;
        if( inContainer ) {
            setOffsetX( x );
            setOffsetY( y );
            containerColor = backgroundColor;
            target = bodyStream;
        } else {
            setTextOffsetX( x );
            setTextOffsetY( y );
            subreportColor = backgroundColor;
            target = subreportStream;
        }

        // no background is written if all alpha bits are set
        if( ( backgroundColor & 0xFF000000 ) == 0xFF000000 ) {
            return;
        }

        // In the main report the subreport offsets are 0, so only the margin is added. In a
        // subreport the container sits inside the subreport, itself inside a main container.
        // Example: top margin 720, main container at 1000, subreport at 200, container at 50 gives
        // y = 50 + 720 + 200 + 1000 = 1970.
        int xmp = getSubreportOffsetX();
        int ymp = getSubreportOffsetY();
        if( !inContainer ) {
            xmp += getOffsetX();
            ymp += getOffsetY();
        }

        PsPath box = PsShapes.createRect( x + context.getLeftMargin() + xmp, y + context.getTopMargin() + ymp, width, height );

        PsShapes.fillPath( target, box, 1, backgroundColor );
        // Later text chunks read the current stream, so they go to this background's stream until
        // another call switches it.
        context.setCurrentStream( target );
    }

    @Override
    public void endContainer() throws ReportException {
        // Only the main report color is cleared; a subreport container keeps its color until
        // endSubreport.
        if( inContainer ) {
            containerColor = -1;
        }
    }

    /**
     * Starts a subreport and writes the border.
     */
    @Override
    public void startSubreport( int x, int y, final int width, int height, Adornment adornment, final String tooltip ) throws ReportException {
        // Offsets and state must be set before the border is drawn, because drawAdornment is given
        // positions relative to them.
        setSubreportOffsetX( x );
        setSubreportOffsetY( y );
        setInContainer( false );

        // save offset within mainStream...
        subreportStart = mainStream.getLength();
        final MemoryStream currentTarget = subreportStream;
        context.setCurrentStream( currentTarget );

        // Both differences are 0 here because the subreport offset was just set to x and y.
        borderPainter.drawAdornment( x - getSubreportOffsetX(), y - getSubreportOffsetY(), width, height, context.getLeftMargin(), context.getTopMargin(),
                adornment, adornment.getBackColor(), true, currentTarget );

        // Writes a save and a clip to the main stream; the matching restore comes from
        // endSubreport. The subreport offset is not added because x and y already are the
        // subreport position.
        PsStreamUtils.writeClipRect( x + context.getLeftMargin() + getOffsetX(),
                y + context.getTopMargin() + getOffsetY(), width, height, mainStream );
    }

    @Override
    public void endSubreport() throws ReportException {
        // Closes the clip that startSubreport opened in the main stream.
        PsStreamUtils.restoreGraphicsState( mainStream );

        setSubreportOffsetX( 0 );
        setSubreportOffsetY( 0 );

        setTextOffsetX( 0 );
        setTextOffsetY( 0 );

        subreportColor = -1;

        setInContainer( true );

        // insert data before subreport offset...
        msoSubreportStream.writeTo( subreportStream );
        mainStream.insertBytes( subreportStart, subreportStream );
        // Both buffers and the insert position are cleared so the next subreport starts empty.
        subreportStream.reset();
        msoSubreportStream.reset();
        subreportStart = 0;
    }

    @Override
    public void startGroup( int groupLevel, String groupLabel, String requestUrl ) throws ReportException {

    }

    @Override
    public void endGroup() {

    }

    /**
     * Draws the adornment of a box.
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, final String toolTip, final boolean mso ) throws ReportException {
        // Non-MSO boxes go to the main stream; MSO boxes go to the trailer stream or, inside a
        // subreport, to the buffer merged in endSubreport.
        MemoryStream target = mainStream;
        if( mso ) {
            // MSO specific data goes into separate streams
            if( inContainer ) {
                target = msoBodyStream;
            } else {
                target = msoSubreportStream;
            }
        }

        context.setCurrentStream( target );
        borderPainter.drawAdornment( x, y, width, height, context.getLeftMargin(), context.getTopMargin(), adornment,
                ( inContainer ? containerColor : subreportColor ), false, target );
    }

    /**
     * Creates a clip path and an appropriate adornment.
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign, int rotation, int glyphOrientation,
                              String url, String toolTip, boolean isRichHtml ) throws ReportException {
        // Rotation and glyph orientation are kept for the chunks drawn until endTextBox.
        textRotation = rotation;
        this.glyphOrientation = glyphOrientation;
        // Write the textbox adornment in the document stream
        MemoryStream target = mainStream;
        context.setCurrentStream( target );
        borderPainter.drawAdornment( x, y, width, height, context.getLeftMargin(), context.getTopMargin(), adornment,
                ( inContainer ? containerColor : subreportColor ), true, target );

        // Absolute position: x plus the left margin, the main container offset, the subreport
        // offset and the container offset inside the subreport. Example: x 100, margin 720,
        // offsets 1000, 0 and 0 gives 1820.
        textBounds[0] = x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX();
        textBounds[1] = y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY();
        textBounds[2] = width;
        textBounds[3] = height;

        // Saves the graphics state and clips to the text box; endTextBox must follow to restore
        // it.
        PsStreamUtils.writeClipRect( x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX(),
                y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY(), width, height, target );
    }

    @Override
    public void endTextBox() throws ReportException {
        // Ends the clip of startTextBox, so this must pair with it.
        PsStreamUtils.restoreGraphicsState( mainStream );
        textRotation = 0;
        glyphOrientation = 0;
        textBounds[0] = textBounds[1] = textBounds[2] = textBounds[3] = 0;
    }

    /**
     * Just delegates to the PostScript context writer.
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int align ) throws ReportException {
        // make sure a current stream is set
        if( context.getCurrentStream() == null ) {
            context.setCurrentStream( context.getDocumentStream() );
        }

        switch( chunk.getChunkType() ) {
            case 1: // text
                 {
                    MemoryStream stream = context.getCurrentStream();
                    if( stream == null ) {
                        stream = context.getDocumentStream();
                    }
                    // Uses the rotation and glyph orientation stored by startTextBox.
                    context.getPageContentWriter().drawTextChunk( chunk, x, y, align, textRotation, glyphOrientation, stream );
                    // Pending bullets held by the page content writer are written out after the
                    // text chunk.
                    if( context.getPageContentWriter().getBullets() != null ) {
                        context.getPageContentWriter().flushBullets();
                    }
                }
                break;
            case 3: // bullet
                {
                BulletChunk bchunk = (BulletChunk) chunk;
                context.getPageContentWriter().drawBullet( bchunk, x, y, align );
            }
                break;
            case 4: // list
                {
                ListChunk lchunk = (ListChunk) chunk;
                // A list chunk paints nothing; it only updates the list label state of the page
                // content writer.
                context.getPageContentWriter().updateListLabel( lchunk );
            }
                break;
            case 6: // image
                {
                // The current stream stays on the document stream after an image chunk.
                context.setCurrentStream( context.getDocumentStream() );

                ImageChunk ichunk = (ImageChunk) chunk;
                imageBounds[0] = x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX();
                imageBounds[1] = y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY();
                // The chunk size is multiplied by 15; a chunk 40 wide gives 600.
                imageBounds[2] = ichunk.getWidth() * 15;
                imageBounds[3] = ichunk.getHeight() * 15;
                // The image is clipped to the enclosing text box, the origin is moved to the chunk
                // position, then the image is written and the clip restored.
                PsStreamUtils.writeClipRect( textBounds[0], textBounds[1], textBounds[2], textBounds[3], context.getDocumentStream() );
                context.getDocumentStream().writeASCII( x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX() + "  " +
                        ( y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY() ) + " m\n" );
                context.getImageWriter().writeImage( ichunk.getImage(), imageBounds, context.getDocumentStream(), null, true, false, null );
                PsStreamUtils.restoreGraphicsState( context.getDocumentStream() );
            }
                break;
            case 8: // currency
                {
                CurrencyChunk cchunk = (CurrencyChunk) chunk;
                MemoryStream streamTracker = context.getCurrentStream();
                if( streamTracker == null ) {
                    streamTracker = context.getDocumentStream();
                }
                // Currency parts go to the current stream, or the document stream if none is set.
                drawCurrency( cchunk, x, y, streamTracker );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits a currency value into prefix, numeral and suffix, each drawn as its own text chunk.
     * dxRemeasure and dyRemeasure form a unit step along the text direction. Rotations other than
     * 90, 180 and 270 are handled like 0.
     */
    private void drawCurrency( CurrencyChunk cchunk, int x, int y, MemoryStream streamTracker ) {
        FontContext font = cchunk.getFontContext();
        FontLayout layout = font.getFontLayout();
        int width = cchunk.getWidth();
        String prefix = cchunk.getPrefix();
        String numeral = cchunk.getValue();
        String suffix = cchunk.getSuffix();
        int suffixWidth = cchunk.getSuffixSize();

        int prefixWidth = layout.stringWidth( prefix );
        // Room left for the numeral between the prefix and the suffix zone reserved by the chunk.
        int suffixBlockWidth = width - prefixWidth - suffixWidth;
        int numeralWidth = layout.stringWidth( numeral );

        int dxRemeasure = 0;
        int dyRemeasure = 0;
        switch( textRotation ) {
            case 0:
            default:
                dxRemeasure = 1;
                dyRemeasure = 0;
                break;

            case 90:
                dxRemeasure = 0;
                dyRemeasure = -1;
                break;

            case 180:
                dxRemeasure = -1;
                dyRemeasure = 0;
                break;

            case 270:
                dxRemeasure = 0;
                dyRemeasure = 1;
                break;
        }

        TextChunk pfxChunk = new TextChunk( prefix, font );
        pfxChunk.setWidth( prefixWidth );
        context.getPageContentWriter().drawTextChunk( pfxChunk, x, y, 1, textRotation, glyphOrientation, streamTracker );

        // Right-aligns the numeral inside that room. Example: width 2000, prefix 300, suffix size
        // 200 gives room 1500; a numeral of 900 starts at 300 + 600 = 900. If the numeral is wider
        // than the room, it starts right after the prefix.
        int dValueOff = prefixWidth + Math.max( 0, ( suffixBlockWidth - numeralWidth ) );
        TextChunk valueChunk = new TextChunk( numeral, font );
        valueChunk.setWidth( numeralWidth );
        // With rotation 90 the step is (0, -1), so the same offset moves the numeral up by 900
        // instead of right.
        context.getPageContentWriter().drawTextChunk( valueChunk, x + dxRemeasure * dValueOff, y + dyRemeasure * dValueOff, 3, textRotation, glyphOrientation, streamTracker );

        // No suffix chunk is drawn for a null or empty suffix.
        if( suffix != null && !suffix.isEmpty() ) {
            int suffixNumWidth = layout.stringWidth( suffix );
            // Uses the measured suffix width so its end meets the chunk width. Example: width 2000
            // and suffix 180 gives offset 1820.
            int dSuffixOff = width - suffixNumWidth;
            TextChunk suffixChunk = new TextChunk( suffix, font );
            suffixChunk.setWidth( suffixNumWidth );
            context.getPageContentWriter().drawTextChunk( suffixChunk, x + dxRemeasure * dSuffixOff, y + dyRemeasure * dSuffixOff, 3, textRotation, glyphOrientation, streamTracker );
        }
    }

    /**
     * A zero width marks the line as vertical and a zero height as horizontal. A line with both
     * extents nonzero counts as neither, so its second line of style 2 is shifted in y.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment, final boolean mso ) throws ReportException {
        int useMso = 0;
        boolean isHorizontal = false;
        boolean isVertical = false;

        // check if it's horizontal or vertical
        if( width == 0 ) {
            isVertical = true;
        }

        if( height == 0 ) {
            isHorizontal = true;
        }

        // a line without any extent is not drawn
        if( isVertical && isHorizontal ) {
            return;
        }

        // draw the line
        context.setCurrentStream( mainStream );
        int yPadding = 0;
        int xPadding = 0;
        int borderWidth = adornment.getLineWidth();
        // From a line width of 20 on, the line is shifted by half its width across its direction.
        // Example: width 40 moves a horizontal line down by 20; width 19 moves nothing.
        if( borderWidth >= 20 ) {
            if( isHorizontal ) {
                yPadding = borderWidth / 2;
            }
            if( isVertical ) {
                xPadding = borderWidth / 2;
            }
        }
        int borderColor = adornment.getBorderColor();

        // create the path
        PsPath linePath = PsShapes.createLine( x + xPadding + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX(),
                y + yPadding + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY(),
                x + width -1 + xPadding + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX(),
                y + height -1 + yPadding + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY() );

        // draw the basic shape
        if( useMso != 0 ) {
            AdornmentRenderer.strokePath( inContainer ? msoBodyStream : msoSubreportStream, linePath, borderColor, adornment, isHorizontal );
        } else {
            AdornmentRenderer.strokePath( mainStream, linePath, borderColor, adornment, isHorizontal );
        }
        // line style 2 draws a second line beside the first one
        if( adornment.getLineStyle( isHorizontal ) == 2 ) {
            // Distance of the second line. Example: width 20 gives 2 * 20 / 15 / 0.05 = 53.3,
            // truncated to 53. The padding of the first line is not added here.
            int lineSpace = (int) ( 2 * ( borderWidth ) / 15.0F / 0.05 );
            PsPath borderPath;
            if( isVertical ) {
                // create the path
                borderPath = PsShapes.createLine( x + lineSpace + getSubreportOffsetX() + context.getLeftMargin() + getOffsetX() + getTextOffsetX(),
                        y + getSubreportOffsetY() + context.getTopMargin() + getOffsetY() + getTextOffsetY(),
                        x + width -1 + lineSpace + getSubreportOffsetX() + context.getLeftMargin() + getOffsetX() + getTextOffsetX(),
                        y + height -1 + getSubreportOffsetY() + context.getTopMargin() + getOffsetY() + getTextOffsetY() );
            } else {
                // create the path
                borderPath = PsShapes.createLine( x + getSubreportOffsetX() + getTextOffsetX() + context.getLeftMargin() + getOffsetX(),
                        y + lineSpace + getSubreportOffsetY() + context.getTopMargin() + getOffsetY() + getTextOffsetY(),
                        x + width -1 + getSubreportOffsetX() + context.getLeftMargin() + getOffsetX() + getTextOffsetX(),
                        y + height -1 + lineSpace + getSubreportOffsetY() + context.getTopMargin() + getOffsetY() + getTextOffsetY() );
            }

            // draw the shape
            if( useMso != 0 ) {
                AdornmentRenderer.strokePath( inContainer ? msoBodyStream : msoSubreportStream, borderPath, borderColor, adornment, isHorizontal );
            } else {
                AdornmentRenderer.strokePath( mainStream, borderPath, borderColor, adornment, isHorizontal );
            }
        }
    }

    /**
     * The adornment, clip and image are written to the document stream, while the current stream
     * is left on the font stream.
     */
    @Override
    public byte[] drawImage( Image img, byte[] imgData, String imageKey, Rectangle borderRect, Rectangle imageRect, Adornment adornment, String url, String toolTip )
            throws ReportException {
        context.setCurrentStream( context.getFontStream() );
        // Changes the passed adornment: a background of -1 takes the color of the surrounding
        // container.
        if( adornment.getBackColor() == -1 ) {
            adornment.setBackColor( inContainer ? containerColor : subreportColor );
        }
        borderPainter.drawAdornment( borderRect.x, borderRect.y, borderRect.width, borderRect.height, context.getLeftMargin(), context.getTopMargin(), adornment,
                ( inContainer ? containerColor : subreportColor ), true, context.getDocumentStream() );

        // The border rectangle becomes the clip area that later image chunks use.
        textBounds[0] = borderRect.x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX();
        textBounds[1] = borderRect.y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY();
        textBounds[2] = borderRect.width;
        textBounds[3] = borderRect.height;

        imageBounds[0] = imageRect.x + context.getLeftMargin() + getOffsetX() + getSubreportOffsetX() + getTextOffsetX();
        imageBounds[1] = imageRect.y + context.getTopMargin() + getOffsetY() + getSubreportOffsetY() + getTextOffsetY();
        imageBounds[2] = imageRect.width;
        imageBounds[3] = imageRect.height;

        MemoryStream stream = context.getDocumentStream();
        // Saves the state and clips to the image rectangle; the restore follows even when no image
        // is given, so the pair stays balanced.
        PsStreamUtils.writeClipRect( imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3], stream );
        stream.writeASCII( imageBounds[0] + "  " + imageBounds[1] + " m\n" );
        if( img != null ) {
            // Without an image key, the call passes true for the argument that follows the key.
            context.getImageWriter().writeImage( img, imageBounds, stream, imageKey, imageKey == null, false, null );
        }
        PsStreamUtils.restoreGraphicsState( stream );
        // The image data is returned unchanged.
        return imgData;
    }

    /**
     * Draws the adornment into the font stream and creates a graphics object at the combined
     * offsets. Page margins are not added to that position. Any earlier entry in the graphics list
     * is dropped.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String url, String toolTip ) throws ReportException {
        context.setCurrentStream( graphicsStream );
        borderPainter.drawAdornment( x, y, width, height, context.getLeftMargin(), context.getTopMargin(), adornment,
                ( inContainer ? containerColor : subreportColor ), true, graphicsStream );
        PostScriptGraphics result = null;
        if( !isNoGraphics() ) {
            result = new PostScriptGraphics( x + getOffsetX() + getSubreportOffsetX() + getTextOffsetX(),
                    y + getOffsetY() + getSubreportOffsetY() + getTextOffsetY(),
                    width, height, context );
            Rectangle2D.Double clipbounds;
            final double delta = 0.0;
            // Integer division truncates before widening: width 1000 gives a clip width of 66, not
            // 66.67.
            clipbounds = new Rectangle2D.Double(
                    delta,
                    delta,
                    width / 15,
                    height / 15 );
            result.setClip( clipbounds );
        }

        graphics.clear();
        if( result != null ) {
            graphics.add( result );
        }
        return result;
    }

    protected void setInContainer( boolean in ) {
        inContainer = in;
    }

    protected boolean isInContainer() {
        return inContainer;
    }

    private void setOffsetX( int x ) {
        this.offsetX = x;
    }

    protected int getOffsetX() {
        return offsetX;
    }

    private void setOffsetY( int y ) {
        this.offsetY = y;
    }

    protected int getOffsetY() {
        return offsetY;
    }

    private void setTextOffsetX( int textx ) {
        this.textOffsetX = textx;
    }

    protected int getTextOffsetX() {
        return textOffsetX;
    }

    private void setTextOffsetY( int texty ) {
        this.textOffsetY = texty;
    }

    protected int getTextOffsetY() {
        return textOffsetY;
    }

    private void setSubreportOffsetX( int subOffsetX ) {
        this.subreportOffsetX = subOffsetX;
    }

    protected int getSubreportOffsetX() {
        return subreportOffsetX;
    }

    private void setSubreportOffsetY( int subreportOffsetY ) {
        this.subreportOffsetY = subreportOffsetY;
    }

    protected int getSubreportOffsetY() {
        return subreportOffsetY;
    }

    /**
     * The positions of the painter, the image writer and the adornment renderer add these parts of the origin of the
     * current element: the container offset, the subreport offset and the container offset inside the subreport.
     *
     * @return the container offset of the main report
     */
    protected int getMarginLeft() {
        return getOffsetX();
    }

    /**
     * @return the container offset of the main report
     */
    protected int getMarginTop() {
        return getOffsetY();
    }

    /**
     * @return the subreport offset
     */
    protected int getPaddingLeft() {
        return getSubreportOffsetX();
    }

    /**
     * @return the subreport offset
     */
    protected int getPaddingTop() {
        return getSubreportOffsetY();
    }

    /**
     * @return the container offset inside the subreport
     */
    protected int getPaddingRight() {
        return getTextOffsetX();
    }

    /**
     * @return the container offset inside the subreport
     */
    protected int getPaddingBottom() {
        return getTextOffsetY();
    }

    /**
     * @return the container offset inside the subreport
     */
    protected int getBorderLeft() {
        return getTextOffsetX();
    }

    /**
     * @return the container offset inside the subreport
     */
    protected int getBorderTop() {
        return getTextOffsetY();
    }

    /**
     * @return the container offset of the main report
     */
    protected int getLeftInset() {
        return getOffsetX();
    }

    /**
     * @return the subreport offset and the container offset inside the subreport
     */
    protected int getLeftOffset() {
        return getSubreportOffsetX() + getTextOffsetX();
    }

    /**
     * @return the container offset of the main report
     */
    protected int getTopInset() {
        return getOffsetY();
    }

    /**
     * @return the subreport offset
     */
    protected int getTopOffset() {
        return getSubreportOffsetY();
    }

    /**
     * @return the container offset inside the subreport
     */
    protected int getAdditionalTopOffset() {
        return getTextOffsetY();
    }

    /**
     * -1 when no main report container color is recorded.
     */
    protected int getContainerColor() {
        return containerColor;
    }

    protected int getSubreportColor() {
        return subreportColor;
    }

    /**
     * Bands produce no output in this format.
     */
    @Override
    public void startBand(int y, int[] heights) throws ReportException {
        // empty
    }

    @Override
    public void endBand() throws ReportException {
        // empty
    }

    /**
     * Returns the live list, so changes by the caller affect what createGraphics later clears.
     */
    protected ArrayList<PostScriptGraphics> getGraphics() {
        return graphics;
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, final boolean down, final boolean alphaNumeric )
            throws ReportException {

        // We won't draw graphics sorting controls within PostScript
    }

    /**
     * Does nothing; the entry stays in the graphics list until the next createGraphics call.
     */
    @Override
    public void removeGraphics( Graphics2D g, Exception ex ) {

    }

    boolean isNoGraphics() {
        return noGraphics;
    }

    /**
     * Signatures are rejected with a ReportException of code 0 every time, so no PostScript is
     * written for them.
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo )
            throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endSignature() throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Form fields are rejected the same way as signatures.
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formFieldType, String[] values, FontContext fontContext,
                               final String fieldName ) throws ReportException {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

}
