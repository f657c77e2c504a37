package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Dump a layout as RTF code
 *
 * Notes:
 * Chunks are sequencies of elements beeing the same in its unchangeable properties
 * like font style, font name, style attributes and so on.
 */
class RtfLayoutRenderer extends RtfLayoutBase implements EditableLayout, LayoutSink {
    /**
     * Writes layout chunks, tabs, images and tables as RTF. Each paragraph gets a pair of streams:
     * one for paragraph controls such as tab stops, and one for the text. Both are registered with
     * the document writer.
     */
    private RtfDocumentWriter context;
    private RtfTextWriter textWriter;
    private RtfImageWriter imageWriter;
    private RtfCellWriter cellWriter;

    private boolean firstParagraph;   // flag for the first empty paragraph that is treated special
    private MemoryStream textStream;  // textstream for controles, tabs and tab distances
    private MemoryStream outputStream;// output stream for text
    private MemoryStream listSettings; // to restore previous settings

    private ArrayList<Integer> tabPositions;
    private ArrayList<Boolean> tabWritten; // writing information for each viewed tab
    private int lastTabX;

    private int[] borderBounds = new int[4];
    private int[] imageBounds = new int[4];

    private boolean skippingNestedList;
    private boolean inList;            //flag for beeing inside a list
    private int listCount;
    private boolean bulletPending;
    private boolean bulletOpen;
    private boolean bulletBraceOpen;
    private RtfBulletFormat listWriter;
    private int indentOffset;
    private int bulletWidth;

    private boolean inTable; //flag for beeing inside a table
    private int tableX;
    private int tableY;
    private int cellX;
    private int cellY;
    private TableWriter tableWriter;
    private int[] columnWidths;
    private int[] rowHeights;

    private int hyperlinkColor = -1;

    private RtfFramePositioner headerWriter;

    /**
     * Constructor for the class that is used for writing Layouts into RTF OutputStream
     * @param doc The document writer
     */
    public RtfLayoutRenderer( RtfDocumentWriter doc ) {
        this.context = doc;
        textWriter = new RtfTextWriter( doc );
        headerWriter = new RtfFramePositioner( doc );
        imageWriter = new RtfImageWriter( doc );
        cellWriter = new RtfCellWriter( doc );

        textStream = new MemoryStream();
        // The tab-stop stream is registered before the text stream. newline() and endTable()
        // repeat this pairing for every later paragraph.
        doc.addObject( 0, textStream );
        outputStream = new MemoryStream();
        doc.addObject( 0, outputStream );


        tabPositions = new ArrayList<Integer>();
        tabWritten = new ArrayList<Boolean>();

        textWriter.setParagraphStream( textStream );
        imageWriter.setOutputStream( outputStream );

        firstParagraph = true;
    }

    /**
     * Draw a text chunk. position ascent and descent will be ignored.
     * @param ch chunk to be drawn
     * @param align for table cells
     */
    @Override
    public void drawChunk( Chunk ch, int align, int bgcolor ) throws ReportException {
        // 1 is text, 3 is bullet, 4 is list begin/end, 5 is indent and 7 is hyperlink. Any other
        // chunk type is ignored.
        switch( ch.getChunkType() ) {
            case 1: // text
                if( inTable && tableWriter != null ) {
                    // The cell alignment goes into the cell properties buffer before the text, so
                    // it applies to this text.
                    RtfTextWriter.writeParagraphAlign( tableWriter.getCellPropsBuffer(), align, false );
                    textWriter.writeCellText( ch, cellX, cellY, 0, null, tableWriter.getCellPropsBuffer(), bgcolor );
                } else {
                    // Write a pending list mark before the text
                    if( bulletPending && !skippingNestedList ) {
                        // This brace opens the group for the list item. newline() closes it
                        // through bulletBraceOpen, or the list end tag closes it while bulletOpen
                        // is still set.
                        outputStream.write( '{' );

                        // The level indent is the bullet position plus the bullet width. For
                        // example, a bullet at 720 that is 360 wide gives 1080.
                        int child = listWriter.getBulletPosition( getListLevel() );
                        listWriter.writeLevelIndent( child + bulletWidth, getListLevel(), outputStream );
                        bulletPending = false;
                        bulletOpen = true;
                        bulletBraceOpen = true;
                    } else if( bulletOpen && inList ) {
                        // TODO, here we assume that the combination listitem / parent listitem follow each other
                        // immediately
                    }
                    // -1 means no hyperlink is open. While one is open, the chunk must be a
                    // TextChunk so it can take the link color.
                    if( hyperlinkColor != -1 ) {
                        ch = ((TextChunk)ch).convertToTextChunkWithHyperlinkStyle( hyperlinkColor );
                    }
                    textWriter.writeChunk( ch, outputStream, bgcolor );
                }
                break;
            case 4: // list begin or end
                ListChunk lch = (ListChunk)ch;
                indentOffset = 0;
                bulletWidth = 0;

                // reset text stream
                // if there is a tab already in the output stream - just delete it
                if( textStream != null ) {
                    textStream.reset();
                    String strFromStream = outputStream.toString();
                    // Tab stops are discarded when a list starts or ends, so a trailing "\tab"
                    // written by tab() is removed too. "\tab" is 4 bytes.
                    if( strFromStream.endsWith( "tab" ) ) {
                        outputStream.setLength( outputStream.size() - 4 );
                    }
                }

                if( lch.isBeginningTag() ) {
                    // Lists nested deeper than level 9 are skipped
                    if( getListLevel() == 9 ) {
                        skippingNestedList = true;
                        break;
                    }
                    // A null listWriter means no list is open, so counting starts again from level
                    // 0.
                    if( listWriter == null ) {
                        setListLevel( 0 );
                    }

                    inList = true;
                    setListLevel( getListLevel() + 1 );

                    // Only the outermost list creates a bullet format. listCount starts at 0, so
                    // the first list gets number 1.
                    if( getListLevel() == 1 ) {
                        listSettings = getListTable().getListTableStream();
                        if( listWriter != null ) {
                            listWriter.writeListDefinition( listSettings );
                            listWriter.writeListOverride( getListTable().getListOverrideStream() );
                        }
                        listWriter = getListTable().createBulletFormat( ++listCount, 0, context.getFontMetrics() );
                    }
                    listWriter.setLevelNumberType( lch.getListType(), getListLevel() );
                } else {
                    // If this is the end of a skipped nested list, skip it too
                    if( skippingNestedList ) {
                        skippingNestedList = false;
                        break;
                    }

                    setListLevel( getListLevel() - 1 );

                    // Back at level 0 the list is complete. Its override and definition are
                    // written, and the writer is released.
                    if( getListLevel() == 0 ) {
                        listWriter.writeListOverride( getListTable().getListOverrideStream() );
                        listWriter.writeListDefinition( getListTable().getListTableStream() );
                        listWriter.setUsed( true );
                        listWriter = null;
                        inList = false;
                    }

                    // This closes the paragraph and the brace opened for the pending bullet when
                    // no newline followed the last text.
                    if( bulletOpen ) {
                        // bulletOpen will be true if no new line was sent after last printed text
                        outputStream.write( RtfTextWriter.parCode );
                        outputStream.write( '}' );
                        outputStream.write( '\n' );
                        bulletOpen = false;
                    }
                }
                // Both begin and end tags clear indent and bullet state, so nothing carries across
                // list boundaries.
                indentOffset = 0;
                bulletWidth = 0;
                bulletPending = false;
                bulletOpen = false;
                break;

            case 5: // indent
                // Indents accumulate until the next bullet uses them. The bullet case then resets
                // the total to 0.
                indentOffset += ((IndentChunk)ch).getWidth();
                break;

            case 3: // bullet
                BulletChunk bch = (BulletChunk)ch;
                bulletWidth = bch.getWidth();

                // depth check
                if( getListLevel() > 0 && !skippingNestedList ) {
                    bulletPending = true;
                    bulletOpen = false;
                    // The bullet sits at the last tab position plus the collected indent. For
                    // example, a tab at 360 plus an indent of 720 gives 1080.
                    listWriter.setBulletPosition( lastTabX + indentOffset, getListLevel() );
                    // line break before the list label
                    outputStream.write( '\n' );
                    listWriter.writeListLabel( bch, getListLevel(), outputStream );

                    indentOffset = 0;
                }
                break;

            case 7: // hyperlink
                HyperlinkChunk hlch = (HyperlinkChunk)ch;
                if( hlch.isBeginningTag() ) {
                    RtfUtils.writeHyperlinkField( outputStream, hlch.getURL(), true );
                    hyperlinkColor = hlch.getColor();
                } else {
                    // This closes the hyperlink field. Resetting the color stops later text from
                    // getting the link style.
                    outputStream.write( BaseUtils.getBytes( "}}}" ) ); //end field
                    hyperlinkColor = -1;
                }
                break;

        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.LayoutSink#tabs(java.util.List)
     */
    @Override
    public void tabs( @Nonnull List<? extends TabInfo> tabInfos ) {
        // We don't use this information during the current tab redesign
        // so currently nothing to do.
    }

    /**
     * Set a tab stop and write a tab for each new tab position.
     * @param xOffset offset to printable left border
     * @param align Text alignment LEFT, CENTER, RIGHT
     */
    @Override
    public void tab( int xOffset, int align ) {
        // A tab at 0 or less is moved to 1.
        if( xOffset <= 0 ) { // it does not make sense to place the tab at 0.
            xOffset = 1;
        }
        // The position is stored even inside lists, because the bullet case uses lastTabX to place
        // the bullet.
        lastTabX = xOffset;
        if( inList ) { // tabs are not relevant in lists
            return;
        }
        Integer xOffsetInt = new Integer( xOffset );
        // Each distinct position is defined once per paragraph. Center and right stops need a \tqc
        // or \tqr qualifier before \tx; left stops have none.
        if( !tabPositions.contains( xOffsetInt ) ) {
            tabPositions.add( xOffsetInt );
            switch( align ) {
                case 2: // center
                    textStream.write( BaseUtils.getBytes( "\\tqc" ) );
                    break;

                case 3: textStream.write( BaseUtils.getBytes( "\\tqr" ) ); // right
                    break;
            }
            textStream.write( BaseUtils.getBytes( "\\tx" ) );
            textStream.writeIntAsString( xOffset );
        }
        // A "\tab" is written only when a new position was added. For example, tabs at 500, 500
        // and 900 write two tabs.
        if( tabWritten.size() < tabPositions.size() ) {
            outputStream.write( BaseUtils.getBytes( "\\tab" ) );
            tabWritten.add( Boolean.TRUE );
        }
    }

    /**
     * Line separator. x position is lost.
     *
     */
    @Override
    public void newline() {
        // The paragraph mark is written first in every case. Inside a table it goes into the cell
        // properties buffer.
        if( inTable ) {
            tableWriter.getCellPropsBuffer().write( RtfTextWriter.parCode );
            // TODO RTF lists inside tables?
            return;
        }
        outputStream.write( RtfTextWriter.parCode );
        if( inList ) {
            // After the first line of a list item, the item's brace is closed and \fi is set to
            // the bullet position plus the bullet width.
            if( bulletOpen ) {
                if( bulletBraceOpen ) {
                    outputStream.write( '}' );
                    bulletBraceOpen = false;
                }
                outputStream.write( '\n' );
                outputStream.write( BaseUtils.getBytes( "\\fi" ) );
                int child = listWriter.getBulletPosition( getListLevel() );
                outputStream.writeIntAsString( child + bulletWidth );
                bulletOpen = false;
            }
            // Clear tab position arrays to start from a clean state
            if( !tabPositions.isEmpty() ) {
                tabPositions.clear();
                tabWritten.clear();
            }
            return;
        }

        if( bulletBraceOpen && !inList ) {
            bulletBraceOpen = false;
        }

        // The first paragraph without tabs reuses the streams from the constructor. Every other
        // paragraph gets a new registered pair, so its tab stops stay separate from the previous
        // paragraph's.
        if( firstParagraph && tabPositions.isEmpty() ) {
            firstParagraph = false;
        } else {
            textStream = new MemoryStream();
            context.addObject( 0, textStream );
            textWriter.setParagraphStream( textStream );

            outputStream = new MemoryStream();
            context.addObject( 0, outputStream );
        }
        tabPositions.clear();
        tabWritten.clear();
    }

    /**
     * Draw an image. The image could either be provided as bitmap image and/or as source data.
     * The adornment is for background and borders. Nothing is drawn inside a table.
     * @param image If null, it must have imageData
     * @param imageData If null, it must have an image
     * @param imageName of the source image or null
     * @param borderRect coordinates and size of the complete bounding rectangle
     * @param imageRect coordinates and size of the internal image rectangle
     * @param adornment border and background for the image, null if not
     *        drawable.
     * @param imageUrl null or contains an url of any anchors
     * @param toolTip for the image
     * @return always null
     */
    @Override
    public byte[] drawImage(
            Image image,
            byte[] imageData,
            String imageName,
            Rectangle borderRect,
            Rectangle imageRect,
            Adornment adornment,
            String imageUrl,
            String toolTip ) throws ReportException {
        // Images inside tables are dropped.
        if( inTable ) {
            // TODO table support for images
            return null;
        }

        borderBounds[0] = borderRect.x;
        borderBounds[1] = borderRect.y;
        borderBounds[2] = borderRect.width;
        // A zero height is replaced by 1. The width is passed through unchanged.
        borderBounds[3] = borderRect.height == 0 ? 1 : borderRect.height;

        imageBounds[0] = imageRect.x;
        imageBounds[1] = imageRect.y;
        imageBounds[2] = imageRect.width;
        imageBounds[3] = imageRect.height == 0 ? 1 : imageRect.height;

        imageWriter.writeImage( image, imageData, borderBounds, imageBounds, adornment, outputStream );
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.LayoutSink#createGraphics(int, int, int, int, com.inet.report.renderer.doc.Adornment, java.lang.String, java.lang.String)
     */
    @Override
    public Graphics2D createGraphics( int x,
                                      int y,
                                      int width,
                                      int height,
                                      Adornment adornment,
                                      String hyperlinkUrl,
                                      String toolTip ) throws ReportException {
        // Inside a table no graphics area is opened. Outside one, beginGraphics here is paired
        // with endGraphics in removeGraphics().
        if( inTable ) {
            return null;
        }

        // TODO: Handle adornment, border, and hyperlink correctly
        beginGraphics( width, height );
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.LayoutSink#removeGraphics(java.awt.Graphics2D, java.lang.Exception)
     */
    @Override
    public void removeGraphics( Graphics2D g, Exception e ) {
        // No graphics object was created, only the graphics area is closed
        if( inTable ) {
            return;
        }
        endGraphics();
    }

    /**
     * Start a table at the given position.
     *
     * @param x coordinate of left border in parent layout
     * @param y coordinate of upper border in parent layout
     * @param columnWidths array of column widths [minimum 1 entry]
     * @param rowHeights array of row heights where the last one might be zero
     *        for tables with a minimum row height parameter or zero row height
     * @param adornment for background and borders
     * @param url hyperlink target
     * @param toolTip tooltip text as string
     * @throws ReportException
     */
    @Override
    public void startTable(
            int x, int y, int[] columnWidths, int[] rowHeights,
            Adornment adornment, String url, String toolTip,
            Insets tableInsets ) throws ReportException {
        // Column widths and row heights are kept so startCell can compute cell offsets.
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        this.tableX = x;
        this.tableY = y;

        // Ensure we are not in the same paragraph as the text that came before the table
        outputStream.write( RtfTextWriter.parCode );

        // inTable is set only after the table writer exists, because text chunks check both.
        tableWriter = new TableWriter( tableX, tableY, columnWidths, rowHeights, context, true );
        inTable = true;
    }

    /**
     * End a layouted table.
     * @throws ReportException
     */
    @Override
    public void endTable() throws ReportException {
        tableWriter.endTable();
        tableWriter = null;
        inTable = false;

        // A new output stream is registered so that text after the table comes after the table
        // output.
        outputStream = new MemoryStream();
        context.addObject( 0, outputStream );
    }

    /**
     * Start a new row.
     * @throws ReportException
     */
    @Override
    public void startRow() throws ReportException {
        // Row and cell calls go straight to tableWriter, so they are valid only between startTable
        // and endTable.
        tableWriter.drawRowFrame();
    }
    @Override
    public void endRow() throws ReportException {
        tableWriter.finishRow();
    }

    /**
     * Start a new cell in the current row.
     *
     * @param column Numerical column number within the table.
     * @param row Numerical row number within the table.
     * @param colSpan the number of columns spanned by this cell where
     *  1 is a regular column (not spanned)
     * @param rowSpan the number of rows spanned by this cell where
     *  1 is a regular row (not spanned)
     * @param cellAdornment the complete cell adornment including background,
     *   border, padding and text alignment
     * @param textboxAdornment the optional adornment (background and border)
     *   for drawing the text box that contains 'cell content'. Might be null
     *   if there is no text box and no additional adornment for 'cell content'.
     * @param textboxInsets the additional insets of a textbox within the cell
     *   but outside the 'cell content'. Might be null - then insets 0 are assumed.
     * @param verticalAlignment of the textbox
     * @param textRotation of the cell in degrees (0, 90, 180, 270)
     * @param glyphOrientation of the text in the cell
     *   (GlyphConstants.ORIENTATION_AUTO or ORIENTATION_UPRIGHT for horizontal text)
     * @param hyperlinkUrl URL or name of an an anchor (starting with "#") or null
     *   to activate a hyperlink.
     * @param toolTip to be displayed for the hyperlink (ignored if no hyperlink)
     * @throws ReportException
     */
    @Override
    public void startCell(
            int column,
            int row,
            int colSpan,
            int rowSpan,
            CellAdornment cellAdornment,
            Adornment textboxAdornment,
            Insets textboxInsets,
            int verticalAlignment,
            int textRotation,
            int glyphOrientation, String hyperlinkUrl, String toolTip ) throws ReportException {
        // TODO cell alignment, spans, cell adornment

        int x = tableX;
        // x is tableX plus the widths of the preceding columns. For example, column 2 with widths
        // 1000 and 1500 gives tableX + 2500. The column number must not exceed
        // columnWidths.length.
        for( int i = 0; i < column; i++ ) {
            x += columnWidths[i];
        }
        int y = tableY;
        for( int i = 0; i < row; i++ ) {
            y += rowHeights[i];
        }

        // A null textboxInsets counts as zero insets.
        cellX = x + (textboxInsets == null ? 0 : textboxInsets.left);
        cellY = y + (textboxInsets == null ? 0 : textboxInsets.top);

        tableWriter.addCell( column, row, colSpan, rowSpan,
                cellAdornment, textboxInsets, 0, glyphOrientation );
        Adornment adorn = null;
        if( textboxAdornment != null ) {
            // Only the background color of the text box adornment reaches the cell format.
            adorn = new Adornment( textboxAdornment.getBackColor() );
        }
        cellWriter.writeCellFormat( adorn, 0, tableWriter.getCellPropsBuffer(), false );
    }
    @Override
    public void endCell() throws ReportException {
        // The cell tag ends the cell's content in the properties buffer. The cell offsets are then
        // reset for text outside cells.
        tableWriter.getCellPropsBuffer().write( TableWriter.CELL_TAG );
        tableWriter.getCellPropsBuffer().write( '\n' );

        cellX = 0;
        cellY = 0;
    }

    /**
     * The text flows in the body of the page, it has no container offset.
     *
     * @return 0
     */
    @Override
    protected int getOffsetX() {
        return 0;
    }

    /**
     * The text flows in the body of the page, it has no container offset.
     *
     * @return 0
     */
    @Override
    protected int getOffsetY() {
        return 0;
    }

    @Override
    protected void resetBullet() {
        bulletPending = false;
        bulletOpen = false;
        bulletBraceOpen = false;
    }

    @Override
    RtfFramePositioner getHeaderWriter() {
        return headerWriter;
    }

    @Override
    void resetLineState() {
        lastTabX = 0;
        firstParagraph = true;
    }
}
