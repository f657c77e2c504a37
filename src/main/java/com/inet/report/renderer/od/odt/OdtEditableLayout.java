/*
 * Writes report content into the ODT body as editable flowing elements (paragraphs, tabs, tables
 * and paragraph-anchored image frames) instead of drawing graphics. Renderer calls reach it
 * through drawChunk, tab, newline, drawImage and the table methods. Styles are asked for by value
 * from the OdtDocumentWriter, whose registerStyle writes a style only the first time its key is
 * seen and returns its "s" plus number name. Paragraph and tab state (inParagraph, tabStops) and
 * table row state (rowStyles, rowIndex) are shared with OdtLayout. newline closes any open
 * paragraph and clears the tab stops, and each startTable must be matched by an endTable that
 * closes the same table:table element.
 */
package com.inet.report.renderer.od.odt;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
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
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.opendocument.ColorBlend;
import com.inet.report.renderer.od.base.ManifestFile;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Creates the content of a document in a way that keeps editability.
 */
@InternalApi
public class OdtEditableLayout extends OdtLayout implements EditableLayout
{

    /**
     * Creates the layout.
     *
     * @param output in which all images will be stored
     * @param docWriter main document writer
     * @param bodyWriter writer for the document body
     * @param pManifest Manifest file
     */
    public OdtEditableLayout( @Nonnull ZipArchiveOutput output, @Nonnull OdtDocumentWriter docWriter,
                              @Nonnull FastXmlUtf8Writer bodyWriter, @Nonnull ManifestFile pManifest )
    {
        super( output, docWriter, bodyWriter, pManifest );
    }

    /**
     * Nothing is written at a page start, so the content of consecutive pages goes into one
     * continuous body.
     */
    @Override
    void startPage()
    {
    }

    /**
     * Returns the image bytes that were actually stored, which may be a PNG conversion of the
     * input; for an unsupported type with no Image object the original data comes back and nothing
     * is written.
     */
    @Override
    public byte[] drawImage( @Nullable Image img, byte @Nullable [] imgData, @Nullable String imageId,
                             @Nonnull Rectangle borderRect, @Nonnull Rectangle imageRect, @Nonnull Adornment pAdornment,
                             String linkTarget, String tooltip )
        throws ReportException
    {
        // The type is detected from the bytes themselves, so the switch below depends on the
        // detected value, not on any name the caller passed.
        String mediaType = MimeTypes.getMimeTypeFromData( imgData );
        switch( mediaType )
        {
            case "image/png":
            case "image/jpeg":
            case "image/gif":
            case "image/bmp":
            case "image/svg+xml":
            case "image/emf":
            case "image/wmf":
                // types that are directly supported
                break;

            default:
                if( img == null )
                {
                    // we cannot convert this image
                    return imgData;
                }

                // convert the image to PNG
                try( FastByteArrayOutputStream output = new FastByteArrayOutputStream() )
                {
                    // This conversion requires img to be a BufferedImage, because it is cast
                    // before being encoded.
                    ImageIO.write( (BufferedImage)img, "png", output );
                    // update the type and data to the new converted image
                    imgData = output.toByteArray();
                    // The manifest entry must carry the type of the converted data, not the
                    // detected original type.
                    mediaType = "image/png";
                }
                catch( IOException e )
                {
                    // unexpected error
                    BaseUtils.printStackTrace( e );
                    // return the original image data
                    return imgData;
                }
                break;
        }

        try
        {
            // A paragraph is opened because the frame is anchored to a paragraph (text:anchor-type
            // below).
            beginParagraph( null );

            // add the image to the manifest
            String uri = manifestFile.addPicture( imageId, mediaType, imgData );

            // determine style
            String drawStyle = documentWriter.getFrameStyleName( pAdornment, 0, 0 );

            // determine dimensions
            String svgX = ColorBlend.formatTwipsCmString( imageRect.x );
            // Twips become centimetre strings, e.g. a y of 1440 twips (one inch) becomes a length
            // of 2.54 cm.
            String svgY = ColorBlend.formatTwipsCmString( imageRect.y );
            String svgWidth = ColorBlend.formatTwipsCmString( imageRect.width );
            String svgHeight = ColorBlend.formatTwipsCmString( imageRect.height );

            // An empty link target counts as no link; the same test at the end decides whether
            // draw:a is closed, so both tests must stay identical to keep the XML balanced.
            if( linkTarget != null && !linkTarget.isEmpty() )
            {
                bodyWriter.writeStartElement( "draw:a" );
                bodyWriter.writeAttribute( "xlink:type", "simple" );
                bodyWriter.writeAttribute( "xlink:href", linkTarget );
            }

            // The frame style is registered with width and height 0; the real size is given by the
            // svg attributes written here.
            bodyWriter.writeStartElement( "draw:frame" );
            bodyWriter.writeAttribute( "draw:style-name", drawStyle );
            bodyWriter.writeAttribute( "text:anchor-type", "paragraph" );
            bodyWriter.writeAttribute( "svg:x", svgX );
            bodyWriter.writeAttribute( "svg:y", svgY );
            bodyWriter.writeAttribute( "svg:width", svgWidth );
            bodyWriter.writeAttribute( "svg:height", svgHeight );

            bodyWriter.writeStartElement( "draw:image" );
            bodyWriter.writeAttribute( "xlink:href", uri );
            bodyWriter.writeAttribute( "xlink:type", "simple" );
            bodyWriter.writeEndElement();

            bodyWriter.writeEndElement(); // draw:frame

            if( linkTarget != null && !linkTarget.isEmpty() )
            {
                // Closes the draw:a opened above, after the frame so the link wraps the whole
                // image.
                bodyWriter.writeEndElement(); // draw:a
            }

            flagItemContent();
            return imgData;
        }
        catch( IOException ex )
        {
            // The IOException is rethrown unchecked rather than wrapped in a ReportException.
            throw ErrorCode.throwAny( ex );
        }
    }

    /**
     * Returning null means callers get no Graphics2D from this layout, so content that needs free
     * drawing is not produced here.
     */
    @Override
    public Graphics2D createGraphics( int left, int top, int width, int height, @Nonnull Adornment pAdornment,
                                      String linkTarget, String tooltip )
        throws ReportException
    {
        // We do not use graphics in ODT
        return null;
    }

    @Override
    public void removeGraphics( Graphics2D g, Exception ex )
    {
    }

    /**
     * Each numeric type code is cast to one chunk class, so a code must always match the chunk's
     * real subclass or a ClassCastException follows; align reaches only line breaks and backColor
     * only text and currency.
     */
    @Override
    public void drawChunk( @Nonnull Chunk chunk, int align, int backColor )
        throws ReportException
    {
        switch( chunk.getChunkType() )
        {
            case 1:
                writeTextChunk( (TextChunk)chunk, backColor );
                break;

            case 2:
                writeLineBreak( (LineBreakChunk)chunk, align );
                break;
            case 5:
                writeIndent( (IndentChunk)chunk );
                break;
            case 3:
                writeBullet( (BulletChunk)chunk );
                break;
            case 4:
                writeList( (ListChunk)chunk );
                break;
            case 6:
                writeImage( (ImageChunk)chunk );
                break;
            case 7:
                setHyperlink( (HyperlinkChunk)chunk );
                break;
            case 8:
                writeCurrency( (CurrencyChunk)chunk, backColor );
                break;
            // Unknown chunk types are dropped silently, with no output and no error.
            default:
                // just ignore anything we are not supporting
                break;
        }
    }

    /**
     * For example, stops at offsets 0, 720 and 1440 are kept as just 720 and 1440.
     */
    @Override
    public void tabs( @SuppressWarnings( "hiding" ) @Nonnull List<? extends @Nonnull TabInfo> tabStops )
    {
        // skip a leading tab stop at offset zero, we want to avoid generating this default tab
        if( !tabStops.isEmpty() && tabStops.get( 0 ).getOffset() == 0 )
        {
            // subList gives a view backed by the caller's list, not a copy.
            tabStops = tabStops.subList( 1, tabStops.size() );
        }
        this.tabStops = tabStops;
    }

    @Override
    public void tab( int x, int alignment )
        throws ReportException
    {
        // A tab at x 0, or after newline has cleared the stops, writes nothing until tabs is
        // called again.
        if( x == 0 || tabStops.isEmpty() )
        {
            // We do not need a new tab
            return;
        }
        try
        {
            // Opens a paragraph lazily, so a tab can be the first item on a line.
            if( !inParagraph )
            {
                beginParagraph( null );
            }
            bodyWriter.writeEmptyElement( "text:tab" );
            flagItemContent();
            // We do not care about alignment here
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    /**
     * Ends the current line by closing any open paragraph; calling it with no open paragraph only
     * resets the tab stops.
     */
    @Override
    public void newline()
        throws ReportException
    {
        if( inParagraph )
        {
            try
            {
                closeParagraph();
            }
            catch( IOException ex )
            {
                throw ErrorCode.throwAny( ex );
            }
        }
        // Stops from tabs apply to one line only; later tab calls are ignored until new stops are
        // set.
        tabStops = Collections.emptyList();
    }

    @Override
    public void startTable( int pLeftIndent, int y, int @Nonnull [] columnWidths, int @Nonnull [] rowHeights,
                            @Nonnull Adornment pAdornment, String linkTarget, String tooltip,
                            @SuppressWarnings( "hiding" ) @Nonnull Insets cellMargins )
        throws ReportException
    {
        // Row state is reset for each table, so rows counted from a previous table never carry
        // over.
        rowStyles = rowHeights;
        rowIndex = 0;

        try
        {
            // ODF text does not allow a table inside text:p, so an open paragraph must be closed
            // first.
            if( inParagraph )
            {
                closeParagraph();
            }

            // For example, columns of 2000 and 3000 twips sum to 5000; on a page 11906 wide with
            // 1134 margins on each side and no indent, adornmentStyle gets 11906 - 2268 - 0 - 5000
            // = 4638 twips of remaining space.
            int totalWidth = 0;
            for( int width : columnWidths )
            {
                totalWidth += width;
            }

            Adornment adornment = pAdornment;
            // A null adornment is replaced by the blank one, so the table still gets a style name.
            if( adornment == null )
            {
                adornment = Adornment.BLANK_ADORNMENT;
            }

            bodyWriter.writeStartElement( "table:table" );
            bodyWriter.writeAttribute( "table:style-name",
                                       documentWriter.adornmentStyle( adornment, pLeftIndent, totalWidth ) );

            // One table:table-column is written per width, in order; each style goes through
            // registerStyle, so an identical key is written only once.
            for( int width : columnWidths )
            {
                String columnStyle = documentWriter.columnStyle( width );
                bodyWriter.writeStartElement( "table:table-column" );
                bodyWriter.writeAttribute( "table:style-name", columnStyle );
                bodyWriter.writeEndElement();
            }
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    @Override
    public void endTable()
        throws ReportException
    {
        try
        {
            // Closes the table:table from startTable; every element opened inside the table must
            // already be closed, or this would close the wrong element.
            bodyWriter.writeEndElement();
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }
}
