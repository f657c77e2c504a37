package com.inet.report.renderer.od.odt;

import static com.inet.report.renderer.opendocument.ColorBlend.formatCmFloat;
import static com.inet.report.renderer.opendocument.ColorBlend.formatTwipsCmString;
import static com.inet.report.renderer.opendocument.ColorBlend.twipsToCmFloat;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.font.layout.FontContext;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.encode.EmfGraphics;
import com.inet.report.encode.EmfOutput;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.ZOrderManager;
import com.inet.report.renderer.doc.ZOrderManager.ZOrderType;
import com.inet.report.renderer.od.base.ManifestFile;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Writes the report content as frames anchored to the pages of the document.
 *
 *
 */
@InternalApi
public class OdtStyledLayout extends OdtLayout implements StyledLayout
{
    /**
     * True if a draw:a element is open around the current frame.
     */
    private boolean hasOpenLink;

    /**
     * Section/container origin offset including the subreport offset.
     */
    private int originX;

    /**
     * This is the Y part of the origin offset.
     */
    private int originY;

    /**
     * A value of -1 means none. A shadowed frame without its own background uses this color, or
     * white if it is also -1.
     */
    private int containerBackgroundColor;

    /**
     * Origin offset for all sections being put into subreport TextBoxes.
     */
    private int subreportX;

    /**
     * This is the Y part of the subreport origin offset.
     */
    private int subreportY;

    /**
     * This is the current page, counted from 1 once startPage has run. It is written as
     * text:anchor-page-number.
     */
    private int pageNumber;

    /**
     * Used to preserve origin offset at start of subreportes.
     *
     * @see #startSubreport(int, int, int, int, Adornment, String)
     * @see #endSubreport()
     */
    private int savedOriginX;

    /**
     * This is the Y part of the saved origin.
     */
    private int savedOriginY;

    /**
     * Keeps track of the assigned z-indexes.
     */
    private final ZOrderManager zOrderManager = new ZOrderManager();

    /**
     * @param zos the zip output stream
     * @param documentWriter the document writer that will create styles for lines and rectangles
     * @param bodyWriter the writer for the documents main content
     * @param manifestFile the joiner for manifest.xml
     */
    public OdtStyledLayout( @Nonnull ZipArchiveOutput zos, @Nonnull OdtDocumentWriter documentWriter,
                            @Nonnull FastXmlUtf8Writer bodyWriter, @Nonnull ManifestFile manifestFile )
    {
        // The paragraph opened below holds every frame this layout writes and is not closed in
        // this class.
        super( zos, documentWriter, bodyWriter, manifestFile );
        try
        {
            bodyWriter.writeStartElement( "text:p" );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("fallthrough")
    @Override
    public void startBand( int y, int[] heights ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void startPage()
    {
        // Starts at 0, so the first page is 1. Every frame reads this value as its anchor page, so
        // this must run before anything is drawn on the page.
        pageNumber++;
        zOrderManager.startPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow ) throws ReportException
    {
        // Container coordinates are relative to the current subreport offset. For example,
        // subreportX 1440 and x 200 give an originX of 1640 twips.
        originX = subreportX + x;
        originY = subreportY + y;
        containerBackgroundColor = backgroundColor;
        // Create rectangle without border but maybe background color
        if( backgroundColor != -1 )
        {
            try
            {
                writeEmptyTextBox( new Adornment( backgroundColor ), false, ZOrderManager.ZOrderType.SECTION_BACKGROUND, originX, originY, width, height, null );
            }
            catch( IOException e )
            {
                throw ErrorCode.throwAny( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endContainer() throws ReportException
    {
        // Only the container origin is reset. The subreport offset stays in effect until
        // endSubreport.
        originX = 0; // reset offset
        originY = 0;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("fallthrough")
    @Override
    public void endBand() throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, @Nonnull Adornment adornment, String tooltip ) throws ReportException
    {
        // This is a single saved slot, and endSubreport restores exactly these values.
        savedOriginX = originX;
        savedOriginY = originY;
        // The subreport offset is relative to the enclosing container, so elements inside it
        // become origin plus x.
        subreportX = originX + x;
        subreportY = originY + y;

        try
        {
            // The visible border is written before zOrderManager.startSubreport, so it takes its
            // z-index from the enclosing level.
            if( OdtDocumentWriter.hasVisibleAdornment( adornment ) )
            {
                writeEmptyTextBox( adornment, true, ZOrderManager.ZOrderType.OTHER_ELEMENT, subreportX, subreportY, width, height, null );
            }
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
        zOrderManager.startSubreport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSubreport() throws ReportException
    {
        // This mirrors startSubreport in reverse. The z-order level is closed first, then the
        // offsets are restored.
        zOrderManager.endSubreport();
        subreportX = 0;
        subreportY = 0;
        originX = savedOriginX;
        originY = savedOriginY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGroup( int level, String groupNameField, String location ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTextBox( int left, int top, int width, int height, boolean canGrow, @Nonnull Adornment adornment, int verticalAlign, int rotation, int directionHint, String url, String toolTip, boolean isBasicHtml ) throws ReportException
    {
        // These hold per-box state from the superclass. Clearing them here stops a link or list
        // from a previous text box leaking into this one.
        hyperlinkUrl = null;
        listState = null;
        try
        {
            // The frame and draw:text-box are left open so that drawChunk can write into them.
            // endTextBox closes both.
            openTextBox( adornment, true, ZOrderManager.ZOrderType.OTHER_ELEMENT, originX + left, originY + top, width, height, canGrow, verticalAlign, rotation, url );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("fallthrough")
    public void drawChunk( @Nonnull Chunk chunk, int x, int y, int align ) throws ReportException
    {
        // Chunks flow as text inside the open text box, so x and y are ignored here. Unknown chunk
        // types are dropped without output.
        switch( chunk.getChunkType() )
        {
            case 1: // text
                writeTextChunk( (TextChunk)chunk, -1 );
                return;
            case 2: // line break
                writeLineBreak( (LineBreakChunk)chunk, align );
                return;
            case 3: // bullet
                writeBullet( (BulletChunk)chunk );
                return;
            case 4: // list
                writeList( (ListChunk)chunk );
                return;
            case 5: // indent
                writeIndent( (IndentChunk)chunk );
                return;
            case 6: // image
                writeImage( (ImageChunk)chunk );
                return;
            case 7: // hyperlink
                setHyperlink( (HyperlinkChunk)chunk );
                return;
            case 8: // currency
                writeCurrency( (CurrencyChunk)chunk, -1 );
                return;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTextBox() throws ReportException
    {
        try
        {
            // A draw:text-box needs content. An empty text:p is written only when no paragraph is
            // open and no list is open.
            if( inParagraph )
            {
                closeParagraph();
            }
            else if( listStack == null || listStack.size() <= 0 )
            {
                bodyWriter.writeEmptyElement( "text:p" );
            }
            // Open lists are closed after the paragraph and before the text box, so the XML
            // nesting stays balanced.
            if( listStack != null )
            {
                while( listStack.size() > 0 )
                {
                    endList();
                }
            }
            bodyWriter.writeEndElement();// draw:text-box
            endFrame();
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, @Nonnull Adornment adornment, String url, String toolTip, boolean isMsoElement ) throws ReportException
    {
        // An invisible box writes nothing and uses up no z-index.
        if( !OdtDocumentWriter.hasVisibleAdornment( adornment ) )
        {
            return;
        }
        try
        {
            // This is an external border, so the frame is not enlarged around the given rectangle.
            writeEmptyTextBox( adornment, false, isMsoElement ? ZOrderManager.ZOrderType.MSO_BOX : ZOrderManager.ZOrderType.OTHER_ELEMENT, originX + x, originY + y, width, height, url );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int width, int height, @Nonnull Adornment adornment, boolean isMsoElement ) throws ReportException
    {
        // The end points are absolute. For example, originX 1000, x 100 and width 500 give x1 =
        // 1100 and x2 = 1600 twips. A width or height of 0 gives a vertical or horizontal line.
        x += originX;
        y += originY;
        final String lineStyle = documentWriter.lineStyle( adornment );
        try
        {
            bodyWriter.writeStartElement( "draw:line" );
            bodyWriter.writeAttribute( "draw:style-name", lineStyle );
            writeZOrderAttributes( ZOrderType.OTHER_ELEMENT );
            bodyWriter.writeAttribute( "svg:x1", formatTwipsCmString( x ) );
            bodyWriter.writeAttribute( "svg:y1", formatTwipsCmString( y ) );
            bodyWriter.writeAttribute( "svg:x2", formatTwipsCmString( x + width ) );
            bodyWriter.writeAttribute( "svg:y2", formatTwipsCmString( y + height ) );
            bodyWriter.writeEndElement();
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( @Nullable Image image, byte[] imageData, @Nullable String imageKey, @Nonnull Rectangle borderRect, @Nonnull Rectangle imageRect, @Nonnull Adornment adornment, String url, String toolTip ) throws ReportException
    {
        // The format is detected from the bytes rather than taken from the image object.
        String mimetype = MimeTypes.getMimeTypeFromData( imageData );
        switch( mimetype )
        {
            case "image/png":
            case "image/jpeg":
            case "image/gif":
            case "image/bmp":
            case "image/svg+xml":
            case "image/emf":
            case "image/wmf":
                // ok
                break;

            default:
                // Without a decoded image the data cannot be converted. Only the border, if
                // visible, is drawn, and the original bytes are returned unchanged.
                if( image == null )
                {
                    if( !OdtDocumentWriter.hasVisibleAdornment( adornment ) )
                    {
                        return imageData;
                    }

                    try
                    {
                        writeEmptyTextBox( adornment, true, ZOrderManager.ZOrderType.OTHER_ELEMENT, originX + borderRect.x, originY + borderRect.y, borderRect.width, borderRect.height, url );
                    }
                    catch( IOException e )
                    {
                        throw ErrorCode.throwAny( e );
                    }

                    return imageData;
                }
                // This conversion requires image to be a BufferedImage; any other Image type fails
                // with a ClassCastException.
                try( FastByteArrayOutputStream bout = new FastByteArrayOutputStream() )
                {
                    // Convert other formats to PNG
                    ImageIO.write( (BufferedImage)image, "png", bout );
                    imageData = bout.toByteArray();
                    mimetype = "image/png";
                }
                catch( IOException e )
                {
                    throw ErrorCode.throwAny( e );
                }
        }
        // The returned bytes are the ones actually embedded, which may be the PNG conversion
        // rather than the input.
        writeImage( mimetype, imageData, imageKey, borderRect, imageRect, adornment, url, toolTip );
        return imageData;
    }

    /**
     * Write an embedded image to the document.
     *
     * @param mimetype the MIME type of the image
     * @param imageData the binary image data
     * @param imageKey the key of the image, can be null
     * @param borderRect the border rectangle containing the image
     * @param imageRect the image dimensions
     * @param adornment the adornment
     * @param url the hyperlink (optional)
     * @param toolTip the tooltip, currently not used
     */
    private void writeImage( @Nonnull String mimetype, byte[] imageData, @Nullable String imageKey, Rectangle borderRect, Rectangle imageRect, @Nonnull Adornment adornment, String url, String toolTip )
    {
        try
        {
            // The manifest entry is created before any XML is written, and its path becomes the
            // xlink:href.
            String imagePath = manifestFile.addPicture( imageKey, mimetype, imageData );
            FastXmlUtf8Writer out = bodyWriter;
            // Use a surrounding border frame if the image rectangle differs from the border
            boolean hasInnerFrame = !imageRect.equals( borderRect );
            if( hasInnerFrame )
            {
                // Write a frame containing the border
                openTextBox( adornment, true, ZOrderType.OTHER_ELEMENT, originX + borderRect.x, originY + borderRect.y, borderRect.width, borderRect.height, false, 0, 0, url );
                // The outer frame already carries the border and the link. Blanking them here
                // avoids a second border and a second draw:a, since hasOpenLink tracks only one.
                adornment = Adornment.BLANK_ADORNMENT;
                url = null;
            }
            // Always write a frame containing only the image
            writeFrame( adornment, true, ZOrderType.OTHER_ELEMENT, originX + imageRect.x, originY + imageRect.y, imageRect.width, imageRect.height, false, 0, 0, url );
            out.writeStartElement( "draw:image" );
            out.writeAttribute( "xlink:href", imagePath );
            out.writeAttribute( "xlink:type", "simple" );
            out.writeEndElement();
            // These close the inner image frame and the outer text box. The following endFrame
            // then closes the outer frame and its link.
            if( hasInnerFrame )
            {
                out.writeEndElement(); // draw:frame
                out.writeEndElement(); // draw:text-box
            }
            endFrame();
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int fieldType, String[] items, FontContext fontContext, String fieldName ) throws ReportException
    {
        // Allowed, but currently not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, boolean down, boolean alphaNumeric ) throws ReportException
    {
        // Allowed, but currently not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo ) throws ReportException
    {
        // Allowed, but currently not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSignature() throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTable( int x, int y, @Nonnull final int[] columnWidths, @Nonnull final int[] rowHeights, @Nonnull Adornment adornment, String url, String toolTip, @Nonnull Insets padding ) throws ReportException
    {
        rowStyles = rowHeights;
        rowIndex = 0;
        int width = 0;
        for( int columnWidth : columnWidths )
        {
            width += columnWidth;
        }
        int height = 0;
        for( int rowHeight : rowHeights )
        {
            height += rowHeight;
        }

        // The table frame is only for the border
        if( adornment == null )
        {
            adornment = Adornment.BLANK_ADORNMENT;
        }

        try
        {
            openTextBox( adornment, true, ZOrderType.OTHER_ELEMENT, originX + x, originY + y, width, height, false, 0, 0, url );
            bodyWriter.writeStartElement( "table:table" );
            bodyWriter.writeAttribute( "table:style-name", documentWriter.ensureTableStyle() );
            for( int columnWidth : columnWidths )
            {
                final String columnStyleName = documentWriter.columnStyle( columnWidth );
                bodyWriter.writeStartElement( "table:table-column" );
                bodyWriter.writeAttribute( "table:style-name", columnStyleName );
                bodyWriter.writeEndElement();
            }
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException
    {
        try
        {
            bodyWriter.writeEndElement(); // table:table
            bodyWriter.writeEndElement(); // draw:text-box
            endFrame();
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endMulticolumnRegion()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void repeatGroupHeaders()
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( final int x, final int y, final int width, final int height, @Nonnull final Adornment adornment, final String url, final String toolTip ) throws ReportException
    {
        // The origin is added in writeImage only when the graphics is closed, so the picture is
        // placed using originX and originY at close time.
        final EmfOutput output = new EmfOutput( width, height, false );
        Supplier<EmfOutput> customGraphicsRootGen = () -> output;
        Runnable action4close = () ->
        {
            final byte[] data = output.toByteArray();
            Rectangle borderRect = new Rectangle( x, y, width, height );
            // With identical rectangles, writeImage writes a single frame and no border frame.
            Rectangle imageRect = new Rectangle( x, y, width, height );
            writeImage( "image/emf", data, null, borderRect, imageRect, adornment, url, toolTip );
        };
        return new EmfGraphics( 0, 0, width, height, customGraphicsRootGen, action4close, width, height );
    }

    /**
     * Writes the start tags for an enclosing draw:text-box frame
     *
     * @param adornment the enclosing border
     * @param internalBorder true if the "adornment" should be treated as an internal border, false if it should be treated as an external border
     * @param zOrderType The z-order type. Attributes will be added to the last element currently started.
     * @param x the X position
     * @param y the Y position
     * @param width the outer width
     * @param height the outer height
     * @param canGrow true if the height could be larger than the given height, false otherwise
     * @param verticalAlign the vertical align position
     * @param rotation the rotation of the enclosing element
     * @param url the hyperlink (optional)
     * @throws IOException if an I/O error occurs
     */
    private void openTextBox( @Nonnull Adornment adornment, boolean internalBorder, @Nonnull ZOrderType zOrderType, int x, int y, int width, int height, boolean canGrow, int verticalAlign, int rotation, @Nullable String url ) throws IOException
    {
        // Callers must close draw:text-box themselves before calling endFrame.
        writeFrame( adornment, internalBorder, zOrderType, x, y, width, height, canGrow, verticalAlign, rotation, url );

        bodyWriter.writeStartElement( "draw:text-box" );
        if( adornment.getRoundingHeight() > 0 )
        {
            // The corner radius is half the rounding height. For example, roundingHeight 400 gives
            // 200 twips, about 0.35 cm.
            bodyWriter.writeAttribute( "draw:corner-radius", formatCmFloat( twipsToCmFloat( adornment.getRoundingHeight() / 2 ) ) );
        }
    }

    /**
     * Writes a frame with empty textbox
     * 
     * @param adornment the adornment for the border and the background color
     * @param internalBorder true if the "adornment" should be treated as an internal border, false if it should be treated as an external border
     * @param zOrderType The z-order type. Attributes will be added to the last element currently started.
     * @param x the X position
     * @param y the Y position
     * @param width the outer width
     * @param height the outer height
     * @param url the hyperlink (optional)
     * @throws IOException if an I/O error occurs
     */
    private void writeEmptyTextBox( @Nonnull Adornment adornment, boolean internalBorder, @Nonnull ZOrderType zOrderType, int x, int y, int width, int height, @Nullable String url ) throws IOException
    {
        openTextBox( adornment, internalBorder, zOrderType, x, y, width, height, false, 0, 0, url );
        // The empty paragraph gives the text box the content it needs. The box and frame are
        // closed immediately afterwards.
        bodyWriter.writeEmptyElement( "text:p" );
        bodyWriter.writeEndElement();
        endFrame();
    }

    /**
     * Writes the start tag of a draw:frame, enclosed in a draw:a element if a hyperlink is given.
     *
     * @param adornment the adornment for the border and the background color
     * @param internalBorder true if the "adornment" should be treated as an internal border, false if it should be treated as an external border
     * @param zOrderType The z-order type. Attributes will be added to the last element currently started.
     * @param x the X position
     * @param y the Y position
     * @param width the outer horizontal size
     * @param height the outer vertical size
     * @param canGrow true if the height could be larger than the given height, false otherwise
     * @param verticalAlign the vertical align position
     * @param rotation the rotation of the enclosing element
     * @param url the hyperlink (optional)
     * @throws IOException if an I/O error occurs
     */
    private void writeFrame( @Nonnull Adornment adornment, boolean internalBorder, @Nonnull ZOrderType zOrderType, int x, int y, int width, int height, boolean canGrow, int verticalAlign, int rotation, @Nullable String url ) throws IOException
    {
        /*
         * The frame is measured from the center of the border line,
         * so width and height are increased if the border is on the inside of the given coordinates.
         * Shadows increase the size.
         */
        boolean suppressRotation = rotation == 0 && adornment.getRoundingHeight() == 0;
        // Only the top border style decides the size adjustment, and that adjustment is applied to
        // all four sides.
        int topStyle = adornment.getTopStyle();
        if( topStyle != 0 )
        {
            if( internalBorder )
            {
                // Make border outside
                int borderDistance = (topStyle == 2 ? 60 : 20) + 15;
                // With topStyle 2 the distance is 60 + 15 = 75, otherwise 20 + 15 = 35. For
                // example, x 1000 and width 2000 with style 2 become x 925 and width 2150.
                x -= borderDistance;
                y -= borderDistance;
                width += 2 * borderDistance;
                height += 2 * borderDistance;
            }
            if( !suppressRotation )
            {
                // Shrink rotated or rounded frames to be inside
                int lineWidth = adornment.getLineWidth();
                // Half the line width moves inward on each side, so the whole stroke lies within
                // the area. For example, line width 30 adds 15 to x and subtracts 30 from width.
                x += lineWidth / 2;
                y += lineWidth / 2;
                width -= lineWidth;
                height -= lineWidth;
            }
        }
        if( suppressRotation )
        {
            // The 75 twip shadow enlargement applies only to plain frames, not to rotated or
            // rounded ones.
            if( adornment.isShadow() )
            {
                // Enlarge the frame so that the shadow fits
                width += 75;
                height += 75;
            }
        }
        // A shadow without background color gets the container's background color, or white
        if( adornment.isShadow() && adornment.getBackColor() == -1 )
        {
            int bgColorFixed;
            if( containerBackgroundColor != -1 )
            {
                bgColorFixed = containerBackgroundColor;
            }
            else
            {
                // No bgColor in Adornment, no bgColor from container -> assume white
                bgColorFixed = 0xFFFFFF;
            }
            // A new Adornment is built, so the caller's instance is never changed.
            adornment = new Adornment( adornment.getTopStyle(), adornment.getLeftStyle(), adornment.getBottomStyle(), adornment.getRightStyle(), adornment.getLineWidth(), adornment.getBorderColor(),
                    bgColorFixed, adornment.getShadowStyle(), adornment.getRoundingWidth(), adornment.getRoundingHeight(),
                    adornment.getRoundingPosition() );
        }
        String styleName;
        // A growable frame gets no svg:height. Its height goes to the style call instead, and a
        // fixed frame passes 0.
        int width2 = canGrow ? height : 0;
        if( suppressRotation )
        {
            // No rotation and no rounding
            styleName = documentWriter.getFrameStyleName( adornment, verticalAlign, width2 );
        }
        else
        {
            // Rotation or rounding
            styleName = documentWriter.textFieldStyle( adornment, verticalAlign, width2 );
        }

        FastXmlUtf8Writer out = bodyWriter;
        // Only one draw:a can be open at a time. endFrame closes it together with the frame that
        // opened it.
        if( url != null )
        {
            out.writeStartElement( "draw:a" );
            out.writeAttribute( "xlink:type", "simple" );
            out.writeAttribute( "xlink:href", url );
            hasOpenLink = true;
        }
        out.writeStartElement( "draw:frame" );
        out.writeAttribute( "draw:style-name", styleName );
        // This must follow the draw:frame start tag directly, because the attributes go to the
        // element most recently started.
        writeZOrderAttributes( zOrderType );
        if( rotation != 0 )
        {
            double rot;
            String transx;
            String transy;
            int temp;
            rot = Math.toRadians( rotation );
            // Only 90, 180 and 270 degrees are supported. Any other non-zero rotation throws an
            // exception after the frame start tag has been written.
            switch( rotation )
            {
                case 270:
                    temp = width; //swap width and height for switched top/left
                    width = height;
                    height = temp;
                    // After the swap, height holds the original width, so the translation moves by
                    // the unrotated width.
                    transx = formatTwipsCmString( x + height );
                    transy = formatTwipsCmString( y );
                    break;
                case 180:
                    transx = formatTwipsCmString( x + width );
                    transy = formatTwipsCmString( y + height );
                    break;
                case 90:
                    temp = width; //swap width and height for switched top/left
                    width = height;
                    height = temp;
                    transx = formatTwipsCmString( x );
                    // After the swap, width holds the original height.
                    transy = formatTwipsCmString( y + width );
                    break;
                default:
                    throw new UnsupportedOperationException( "Rotation: " + rotation );
            }
            // The angle is written in radians as a raw double, followed by the translation in cm.
            out.writeAttribute( "draw:transform", "rotate(" + rot + ") translate(" + transx + "," + transy + ")" );
        }
        else
        {
            out.writeAttribute( "svg:x", formatTwipsCmString( x ) );
            out.writeAttribute( "svg:y", formatTwipsCmString( y ) );
        }
        out.writeAttribute( "svg:width", formatTwipsCmString( width ) );
        if( !canGrow )
        {
            out.writeAttribute( "svg:height", formatTwipsCmString( height ) );
        }
    }

    /**
     * Closes the draw:frame and possibly also the draw:a element
     * 
     * @throws IOException if an I/O error occurs
     */
    private void endFrame() throws IOException
    {
        bodyWriter.writeEndElement(); // draw:frame
        // The link flag is reset here, so the next frame starts without a link unless it is given
        // a URL.
        if( hasOpenLink )
        {
            bodyWriter.writeEndElement(); // draw:a
            hasOpenLink = false;
        }
    }

    /**
     * Sets the next free z-index and anchor attributes on the current open element.
     * 
     * @param zOrderType the z-order type
     * @throws IOException if an I/O error occurs
     */
    private void writeZOrderAttributes( @Nonnull ZOrderType zOrderType ) throws IOException
    {
        // Each call takes a new index from the manager, so calling this twice for one element
        // skips an index.
        bodyWriter.writeAttribute( "draw:z-index", Integer.toString( zOrderManager.getZIndex( zOrderType ) ) );
        // Anchor the element to the current page
        bodyWriter.writeAttribute( "text:anchor-type", "page" );
        // The element is bound to an absolute page number, so the frame stays on that page
        // whatever text flows around it.
        bodyWriter.writeAttribute( "text:anchor-page-number", Integer.toString( pageNumber ) );
    }

}
