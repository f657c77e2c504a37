/*
 * Turns report layout callbacks into DOCX markup: containers, subreports, text boxes filled chunk
 * by chunk, boxes, lines, images, EMF drawings and tables. Positions are shifted into the current
 * container, or, while a table is open, reduced by the table's margin. One text box at a time is
 * held in a field: startTextBox or startCell creates it, drawChunk writes into it, and endTextBox
 * or endCell flushes it into the document part and clears it. Table output follows startTable,
 * startRow, startCell, endCell, endRow and endTable, and the table's opening markup waits until
 * the first cell arrives. startReport opens a paragraph that finishReport closes.
 */
package com.inet.report.renderer.docx;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.encode.EmfGraphics;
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
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.docx.models.BoxModel;
import com.inet.report.renderer.docx.models.Bounds;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ImageModel;
import com.inet.report.renderer.docx.models.Line;
import com.inet.report.renderer.docx.models.ListStyle;
import com.inet.report.renderer.docx.models.SubreportContext;
import com.inet.report.renderer.docx.models.TableModel;
import com.inet.report.renderer.docx.models.TextBox;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * {@link StyledLayout} implementation for the DOCX format.
 */
@InternalApi
public class DocxStyledLayout extends DocxWriterBase implements StyledLayout, TableLayout {

    /**
     * Container set by startContainer and cleared by endContainer; translateX and translateY add
     * its origin to positions, and endSubreport restores it from the subreport context.
     */
    private Bounds currentContainer;
    /**
     * Text box being filled; drawChunk and drawCurrency write into it, so one must have been
     * created by startTextBox or startCell first.
     */
    private TextBox textBox;
    /**
     * Open table, or null outside tables; every drawing method checks it to choose between
     * container translation and margin adjustment, and between table and free-floating output.
     */
    private TableModel table;
    /**
     * Active subreport, whose origin startContainer adds to each new container's position; null
     * outside subreports.
     */
    private SubreportContext subreport;

    /**
     * True from startTable until the first startCell writes the table's opening row, so startRow
     * writes nothing for the first row.
     */
    private boolean tableStartPending = false;
    /**
     * Type number of the last chunk drawChunk handled, -1 before any; the list end tag reads it to
     * see whether a bullet came just before.
     */
    private int lastChunkType = -1;

    /**
     * Creates a new layout that writes to the given zip stream.
     *
     * @param zipOutputStream
     *            the output stream
     */
    public DocxStyledLayout( ZipArchiveOutput zipOutputStream ) {
        // The zip output is handed to the base class, which owns the document parts used here.
        super( zipOutputStream );
    }

    @Override
    public void startReport( PageLayout pageLayout ) throws IOException {
        super.startReport( pageLayout );
        // A paragraph is opened right after the base class starts the report and stays open until
        // finishReport.
        documentPart.getContentSink().write( "<w:p>" );
    }

    @Override
    public void finishReport( DocumentProperties properties, final String applicationName ) throws IOException {
        // the paragraph tag is custom to this renderer and is not opened in a base class
        documentPart.getContentSink().write( "</w:p>" ); //$NON-NLS-1$
        // The paragraph is closed before the base class finishes the report, so the closing tag
        // lands in the content before the base class writes its final output.
        super.finishReport( properties, applicationName );
    }

    /**
     * {@inheritDoc}
     */
    public void startBand( int y, int[] heights ) throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow )
                                                                                                         throws ReportException {
        // Inside a subreport the container is placed relative to the subreport origin, e.g.
        // subreport at (1000, 2000) and container x 50, y 10 give a container at (1050, 2010).
        if( subreport != null ) {
            x += subreport.getX();
            y += subreport.getY();
        }
        // Kept for the following drawing calls, which add this container's x and y to their own
        // positions.
        currentContainer = new Bounds( x, y, width, height );
        try {
            // The container's background is written at once, before any content placed inside it.
            documentPart.writeBackground( currentContainer, new Adornment( backgroundColor ), false );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endContainer() throws ReportException {
        // Later positions are used as given until the next startContainer.
        currentContainer = null;
    }

    /**
     * {@inheritDoc}
     */
    public void endBand() throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String tooltip )
                                                                                                               throws ReportException {
        // translate position
        x = translateX( x );
        // The subreport position is translated by the enclosing container, and that absolute
        // origin is what later containers are offset by.
        y = translateY( y );

        // The context also keeps the container that was current here, and endSubreport reads its
        // region back into currentContainer.
        subreport = new SubreportContext( x, y, currentContainer );
        // Opens a section in the document part; endSubreport closes it with endSection.
        documentPart.beginSection();

        // draw subreport border
        try {
            Bounds region = new Bounds( x, y, width, height );
            // The border is drawn over the translated region with the flag set to true, while
            // container backgrounds pass false.
            documentPart.writeBackground( region, adornment, true );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endSubreport() throws ReportException {
        // Restores the container from the subreport context, then drops the subreport so new
        // containers are no longer offset.
        currentContainer = subreport.getRegion();
        subreport = null;
        documentPart.endSection();
    }

    /**
     * {@inheritDoc}
     */
    public void startGroup( int groupLevel, String groupLabel, String requestUrl ) throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void endGroup() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment,
                              int vAlign, int rotation, int glyphOrientation, String url,
                              String toolTip, boolean isRichHtml ) throws ReportException {
        // The rotation is converted once and passed to the text box at creation.
        TextBox.TextRotation rotationType = toRotationType( rotation );
        // Outside a table the position moves into the current container; inside a table the table
        // margin is subtracted, e.g. x 100 with a left margin of 30 gives 70, and y uses the top
        // margin the same way.
        if( table == null ) {
            x = translateX( x );
            y = translateY( y );
        } else {
            Insets borderWidths = table.getMargin();
            x -= borderWidths.left;
            y -= borderWidths.top;
        }
        // The text box writes to its own memory writer and stays buffered until endTextBox flushes
        // it into the document.
        textBox = TextBox.create( x, y, width, height, adornment, rotationType, createHyperlink( url, toolTip,
                                                                                                table ), settingsPart,
                                  fontTablePart, createWriterForMemoryStream() );
    }

    /**
     * {@inheritDoc}
     */
    public void drawChunk( Chunk chunk, int x, int y, int align ) throws ReportException {
        // The align value is normalised once here and used by every chunk branch below that takes
        // an alignment.
        align = convertDefaultAlignIfNeeded( align );

        try {
            // The chunk type number picks the branch and the class the chunk is cast to; a type
            // with no case writes nothing but is still recorded in lastChunkType.
            switch( chunk.getChunkType() ) {

                case 1 : {
                    TextChunk content = (TextChunk)chunk;
                    textBox.writeText( content.getText(), content.getFontContext(), align, Optional.empty() );
                    break;
                }

                case 2 : {
                    LineBreakChunk chunkObject = (LineBreakChunk)chunk;
                    // The break's indentation and line spacing are handed to the text box before
                    // any paragraph is ended here.
                    textBox.setIndentation( chunkObject.getFirstLineIndent(), chunkObject.getLeftIndent(),
                                        chunkObject.getRightIndent(), chunkObject.getLineSpacingAbsolute(),
                                        chunkObject.getLineSpacingRelative() );

                    int breakHeight = chunkObject.getHeight();
                    // Only a positive height changes the run size; it is divided by 25 with
                    // integer division, e.g. 300 gives 12 and 310 also gives 12.
                    if( breakHeight > 0 ) {
                        int heightInPoints = breakHeight / 25;
                        textBox.setRunSize( heightInPoints );
                    }

                    // A word-wrap break writes its wrap difference as raw text, a plain line break
                    // ends one paragraph, and any other break ends two, leaving an empty paragraph
                    // in between.
                    if( chunkObject.isWordWrapLineBreak() ) {
                        textBox.writeRawText( chunkObject.getWordWrapDiff() );
                    } else if( chunkObject.isOnlyLineBreak() ) {
                        textBox.endParagraph();
                    } else {
                        textBox.endParagraph();
                        textBox.endParagraph();
                    }

                    break;
                }

                case 3 : {
                    BulletChunk bulletChunk = (BulletChunk)chunk;
                    // The bullet type is mapped to a list style, falling back to DISK, and the
                    // chunk's value sets the list level.
                    ListStyle style = ListStyle.fromType( bulletChunk.getBulletType(), ListStyle.DISK );
                    textBox.setListLevel( bulletChunk.getValue(), style, align );
                    break;
                }

                case 4 : {
                    ListChunk listChunk = (ListChunk)chunk;
                    // The opening tag sets the list style; the closing tag ends the current list
                    // item.
                    if( listChunk.isBeginningTag() ) {
                        ListStyle style = ListStyle.fromType( listChunk.getListType(), ListStyle.DISK );
                        textBox.setList( style );
                    } else {
                        // add one more line break if the last chunk was a bullet
                        if( lastChunkType == 3 ) {
                            textBox.endParagraph();
                        }

                        textBox.endListItem();
                    }
                    break;
                }

                case 5 : {
                    IndentChunk tab = (IndentChunk)chunk;
                    // Only an indent that is a tab writes anything, and then exactly one tab.
                    if( tab.isTab() ) {
                        textBox.writeTab( 1 );
                    }
                    break;
                }

                case 6 : {
                    ImageChunk content = (ImageChunk)chunk;
                    // Both sizes are multiplied by 15 before the image is written, e.g. a 40 by 20
                    // image is passed as 600 by 300.
                    int widthInEmu = content.getWidth() * 15;
                    int heightInEmu = content.getHeight() * 15;
                    textBox.writeImage( content.getImage(), widthInEmu, heightInEmu, align, contentWriter );
                    break;
                }

                case 7 : {
                    HyperlinkChunk hyperlink = (HyperlinkChunk)chunk;
                    // The opening tag starts a hyperlink with the chunk's URL and colour, using
                    // the media part; the closing tag ends it.
                    if( hyperlink.isBeginningTag() ) {
                        textBox.setHyperlink( hyperlink.getURL(), hyperlink.getColor(), mediaPart );
                    } else {
                        textBox.clearHyperlink();
                    }
                    break;
                }

                case 8 : {
                    // Currency chunks are laid out with tab stops by drawCurrency.
                    drawCurrency( (CurrencyChunk)chunk );
                    break;
                }
            }
        } catch( IOException ex ) {
            // An IOException leaves lastChunkType unchanged because the assignment below is
            // skipped.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
        // Recorded after handling so the next chunk can tell what came before it, as the list end
        // tag does for bullets.
        lastChunkType = chunk.getChunkType();
    }

    /**
     * Sets the text box's tab stops for this chunk, then writes prefix, a tab, the value and, if a
     * suffix exists, another tab and the suffix, all with align 1 and the chunk's font.
     */
    private void drawCurrency( CurrencyChunk chunk ) throws IOException {
        // draw currency field as prefix, value and suffix separated by tabs
        FontContext fc = chunk.getFontContext();
        String prefix = chunk.getPrefix();
        String value = chunk.getValue();
        String suffix = chunk.getSuffix();
        int suffixSize = chunk.getSuffixSize();
        // The first tab stop sits where the suffix starts, e.g. width 2000 and suffix size 300 put
        // it at 1700 and, with a suffix, the second at 2000.
        int suffixOffset = chunk.getWidth() - suffixSize;
        // Copied into locals so the anonymous TabInfo classes below can capture them.
        int widthOffset = chunk.getWidth();

        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        // The first stop always exists, so the value ends up aligned to the suffix start even when
        // there is no suffix.
        tabs.add( new TabInfo() {

            @Override
            public int getOffset() {
                return suffixOffset;
            }

            @Override
            public int getAlignment() {
                return 3;
            }
        } );
        // A second stop at the full width is added only for a non-empty suffix, matching the
        // second tab written below.
        if( !suffix.isEmpty() ) {
            tabs.add( new TabInfo() {

                @Override
                public int getOffset() {
                    return widthOffset;
                }

                @Override
                public int getAlignment() {
                    return 3;
                }
            } );
        }
        // The tab stops must be set before the tabs that refer to them are written.
        textBox.setTabs( tabs );
        textBox.writeText( prefix, fc, 1, Optional.empty() );
        textBox.writeTab( 3 );
        textBox.writeText( value, fc, 1, Optional.empty() );
        if( !suffix.isEmpty() ) {
            textBox.writeTab( 3 );
            textBox.writeText( suffix, fc, 1, Optional.empty() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endTextBox() throws ReportException {
        try {
            // Flushing first puts everything still buffered in the text box into the blocks
            // written next.
            textBox.flush();
            // Inside a table the blocks are written through the flagged variant with true, whereas
            // endCell passes false for the cell's own text box.
            if( table != null ) {
                documentPart.writeBlocksWithFlag( textBox, true );
            } else {
                documentPart.writeBlocks( textBox );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // Cleared so a chunk arriving without a new startTextBox or startCell fails instead of
        // writing into a finished box.
        textBox = null;
    }

    /**
     * {@inheritDoc}
     */
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, String toolTip,
                         boolean mso ) throws ReportException {
        // Same position rule as text boxes: container translation outside tables, margin
        // subtraction inside.
        if( table == null ) {
            x = translateX( x );
            y = translateY( y );
        } else {
            Insets borderWidths = table.getMargin();
            x -= borderWidths.left;
            y -= borderWidths.top;
        }

        // align to border width if possible
        if( adornment.getTopStyle() != 0 ) {
            // For top style 2 the line width is tripled on a clone, so the caller's adornment
            // keeps its width.
            if( adornment.getTopStyle() == 2 ) {
                int originalWidth = adornment.getLineWidth() * 3;
                adornment = adornment.clone();
                adornment.setLinewidth( originalWidth );
            }
            int borderWidth = adornment.getLineWidth();
            // When the box is larger than the border, it shrinks by the full border width and
            // moves by half of it, e.g. width 1000 and border 20 give width 980 and x plus 10; the
            // height is handled the same way.
            if( width > borderWidth ) {
                width -= borderWidth;
                x += borderWidth / 2;
            }
            if( height > borderWidth ) {
                height -= borderWidth;
                y += borderWidth / 2;
            }
        }

        // The hyperlink is built with the table, which is null outside tables.
        Hyperlink hyperlink = createHyperlink( url, toolTip, table );
        BoxModel box = new BoxModel( x, y, width, height, adornment, hyperlink );
        try {
            // Inside a table the box is written as a floating shape; otherwise as a shape using
            // the mso flag.
            if( table != null ) {
                documentPart.writeFloatingShape( box );
            } else {
                documentPart.writeShape( box, mso );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean mso )
                                                                                                          throws ReportException {
        // The line style is chosen with a flag that is true only for a line with zero height.
        int lineStyle = adornment.getLineStyle( height == 0 );
        int lineColor = adornment.getBorderColor();
        int lineWidth = adornment.getLineWidth();
        if( table == null ) {
            x = translateX( x );
            y = translateY( y );
        } else {
            Insets borderWidths = table.getMargin();
            x -= borderWidths.left;
            y -= borderWidths.top;
        }
        // The adjusted position, style, colour and width go into one Line model.
        Line line = new Line( x, y, width, height, lineStyle, lineColor, lineWidth );
        try {
            // Inside a table the flagged frame variant is used; otherwise a plain frame.
            if( table != null ) {
                documentPart.writeFrameWithFlag( line );
            } else {
                documentPart.writeFrame( line );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void startSignature( int x, int y, int width, int height, Adornment adornment,
                                CertificateInfo certificateInfo ) throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void endSignature() throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formFieldType,
                               String[] values, FontContext fontContext, String formName ) throws ReportException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String url,
                             String toolTip, boolean down, boolean alphaNumeric ) throws ReportException {
        // do nothing
    }

    /**
     * Without a container the value is returned unchanged; otherwise the container's x is added,
     * e.g. 40 in a container at x 1000 gives 1040.
     */
    private int translateX( int origin ) {
        return currentContainer == null ? origin : currentContainer.getX() + origin;
    }

    /**
     * Same as translateX for the vertical axis.
     */
    private int translateY( int origin ) {
        return currentContainer == null ? origin : currentContainer.getY() + origin;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] drawImage( @Nullable Image img, byte @Nullable [] imgData, @Nullable String imageKey,
                             @Nonnull Rectangle borderRect, @Nonnull Rectangle imageRect, @Nonnull Adornment adornment,
                             String url, String toolTip ) throws ReportException {
        // do not return the same object for different uses, later adjustment of one rectangle should not influence the
        // other for the image position rendering etc
        if( borderRect == imageRect ) {
            imageRect = new Rectangle( imageRect );
        }
        // convert to PNG
        if( imgData == null && img != null ) {
            // PNG bytes are produced only when no bytes were given and an image object exists; if
            // encoding fails the error is printed and imgData stays null.
            try ( FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream() ) {
                ImageIO.write( (BufferedImage)img, "png", fbaos );
                imgData = fbaos.toByteArray();
            } catch( IOException e1 ) {
                BaseUtils.printStackTrace( e1 );
            }
        }

        // Both rectangles are changed in place, which is why they had to be separate objects;
        // inside a table only x is reduced by the left margin and y is left as given.
        if( table == null ) {
            borderRect.x = translateX( borderRect.x );
            borderRect.y = translateY( borderRect.y );
            imageRect.x = translateX( imageRect.x );
            imageRect.y = translateY( imageRect.y );
        } else {
            Insets borderWidths = table.getMargin();
            borderRect.x -= borderWidths.left;
            imageRect.x -= borderWidths.left;
        }
        Hyperlink hyperlink = createHyperlink( url, toolTip, table );
        // The image object is cast to BufferedImage here as well as for the PNG encoding.
        ImageModel imageModel = new ImageModel( (BufferedImage)img, imgData, borderRect, imageRect, adornment, hyperlink,
                                                imageKey, false );
        try {
            if( table != null ) {
                // Inside a table the image is written inline; otherwise as a positioned element.
                documentPart.writeInlineElement( imageModel );
            } else {
                documentPart.writeElement( imageModel );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

        // Returns the given bytes, the freshly encoded PNG, or null when there were none and
        // encoding was not possible.
        return imgData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String url,
            String toolTip ) throws ReportException {
        // The canvas is created only when the returned graphics opens, with the requested width
        // and height.
        Supplier onOpen = () -> createImageCanvas( width, height );
        // Runs when the graphics closes, so table and currentContainer are read then, not when
        // createGraphics was called.
        Runnable onClose = () -> {
            byte[] emfBytes = getImageBytes();
            // The canvas is cleared right after its bytes are taken, before the null check, so it
            // is released whether or not anything is written.
            clearImageCanvas();

            if( emfBytes == null ) {
                // some problem occurred inside graphics, nothing to write
                return;
            }

            // adjust location, similar to other usages of table != null
            Rectangle location = new Rectangle( x, y, width, height );
            // Outside a table the location is translated into the current container; inside a
            // table only x is reduced by the left margin.
            if( table == null ) {
                location.x = translateX( location.x );
                location.y = translateY( location.y );
            } else {
                Insets borderWidths = table.getMargin();
                location.x -= borderWidths.left;
            }
            // do not return the same object for different uses, later adjustment of one rectangle should not influence the
            // other for the image position rendering etc
            Rectangle clip = new Rectangle( location );

            Hyperlink hyperlink = createHyperlink( url, toolTip, table );
            ImageModel imageModel = new ImageModel( null, emfBytes, location, clip, adornment, hyperlink, null, false );

            // writing image to report
            try {
                if( table != null ) { // insert the emf into a table cell
                    documentPart.writeInlineElement( imageModel );
                } else {
                    documentPart.writeElementContent( imageModel );
                }
            } catch( IOException e ) {
                // The callback cannot throw checked exceptions, so a write failure is logged and
                // the drawing is dropped.
                BaseUtils.error( "An error occurred while adding EMF file to the report in docx format:" ); //$NON-NLS-1$
                BaseUtils.error( e );
            }
        };

        PageLayout pageLayout = getPageLayout();
        // The page size from the page layout is passed to the graphics together with the position
        // and the open and close callbacks.
        return new EmfGraphics( x, y, width, height, onOpen, onClose, pageLayout.getWidth(), pageLayout.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeGraphics( Graphics2D g, Exception ex ) {
        // get rid of unclosed buffer, g is already unusable
        clearImageCanvas();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url,
                            String toolTip, Insets cellMargins ) throws ReportException {
        // The table origin is translated into the current container; inside cells positions are
        // then adjusted by the table margin instead.
        x = translateX( x );
        y = translateY( y );
        Hyperlink hyperlink = Hyperlink.of( url, toolTip ); // no information on valid checking, will use
                                                                // object at writing
        table = new TableModel( x, y, colWidths, rowHeights, adornment, hyperlink, cellMargins );
        // The opening markup is deferred until the first cell, because that cell's left inset
        // shifts the table's start x.
        tableStartPending = true;
    }

    /**
     * {@inheritDoc}
     */
    public void startRow() throws ReportException {
        // While the start is pending, the first row's grid spacing is written by startCell
        // together with the table's opening row.
        if( tableStartPending ) {
            return;
        }
        try {
            // Takes the next row height from the table model, so each call moves on by one row.
            documentPart.writeGridSpacing( table.nextRowHeight() );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void startCell( int col, int row, int colSpan, int rowSpan, CellAdornment cellAdornment,
                           Adornment textboxAdornment, Insets insets, int vAlign, int rotation,
                           int glyphOrientation, String url, String toolTip ) throws ReportException {
        if( textboxAdornment != null ) { // null when cell is auto merged or auto split
            // The text box size is the sum of the spanned column widths and row heights minus the
            // insets, e.g. columns 100 and 200 spanned from column 0 with left and right insets of
            // 5 give width 290.
            int textBoxWidth = table.sumColumnWidths( col, colSpan );
            int textBoxHeight = table.sumRowHeights( row, rowSpan );
            if( insets != null ) {
                textBoxWidth = textBoxWidth - insets.left - insets.right;
                textBoxHeight = textBoxHeight - insets.top - insets.bottom;
            }

            TextBox.TextRotation rotationType = toRotationType( rotation );
            Hyperlink hyperlink = createHyperlink( url, toolTip, table );
            // The text box starts at 0, 0 because the cell positions it; its content is written
            // when endCell runs.
            textBox = TextBox.create( 0, 0, textBoxWidth, textBoxHeight, textboxAdornment, rotationType, hyperlink,
                                      settingsPart, fontTablePart, createWriterForMemoryStream() );
        }

        if( insets == null && col == 0 && row == 0 ) {
            // first cell: the table margins offer no option for the left margin, so it is passed as cell padding
            insets = new Insets( 0, table.getMargin().left, 0, 0 );
        }

        try {
            if( tableStartPending ) {
                // The table's opening row is written at the table x plus the first cell's left
                // inset, followed by the first row's grid spacing, and the pending flag is then
                // cleared.
                int dx = table.getX() + insets.left;
                documentPart.writeTableRowMerged( dx, table.getY(), table.getColumnWidths(), table.getAdornment() );
                documentPart.writeGridSpacing( table.nextRowHeight() );
                tableStartPending = false;
            }

            // A cell is written for each entry the table model returns before this column, each
            // with its span and adornment, ahead of the cell itself.
            for( TableModel.CellBorder border : table.getCellsBefore( col ) ) {
                documentPart.writeCell( border.getSpan(), border.getAdornment() );
            }
            documentPart.writeCellWithInsetsMerged( colSpan, rowSpan, cellAdornment, insets );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // The cell is recorded in the table model only after its markup has been written.
        table.placeCell( col, row, colSpan, rowSpan, cellAdornment );
    }

    /**
     * {@inheritDoc}
     */
    public void endCell() throws ReportException {
        try {
            // finish textbox in cell if there is one
            if( textBox != null ) {
                textBox.flush();
                documentPart.writeBlocksWithFlag( textBox, false );
            }
            // The document part's endTable is called at the end of every cell.
            documentPart.endTable();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // Cleared so the next cell or text box starts with a fresh box.
        textBox = null;
    }

    /**
     * {@inheritDoc}
     */
    public void endRow() throws ReportException {
        try {
            // Asking for cells before the column count writes entries for any columns left after
            // the last placed cell before the row is flushed.
            for( TableModel.CellBorder border : table.getCellsBefore( table.getColumnCount() ) ) {
                documentPart.writeCell( border.getSpan(), border.getAdornment() );
            }
            documentPart.flushTable();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endTable() throws ReportException {
        // The table is cleared before endRow runs, so it is gone even if writing fails and later
        // calls take the non-table paths.
        table = null;
        try {
            documentPart.endRow();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endMulticolumnRegion() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void repeatGroupHeaders() {
        // do nothing
    }
}
