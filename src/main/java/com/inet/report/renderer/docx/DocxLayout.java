/*
 * Receives layout events from the report renderer and turns them into DOCX content, using the
 * document part from the base class and a set of text boxes. Text and chunk output goes to
 * currentWriter, which is the root box outside tables and a new memory-backed box for each cell;
 * endCell copies the cell box into the document and resets currentWriter to the root. Table calls
 * are expected in the order startTable, startRow, startCell, endCell, endRow, endTable, and the
 * first row is only written by the first startCell, because that cell supplies the inset used for
 * the table's x. startReport must run before any output, since the root box is built from parts
 * the base class creates there.
 */
package com.inet.report.renderer.docx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.EmfGraphics;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ImageModel;
import com.inet.report.renderer.docx.models.ListStyle;
import com.inet.report.renderer.docx.models.TableModel;
import com.inet.report.renderer.docx.models.TableModel.CellBorder;
import com.inet.report.renderer.docx.models.TextBox;
import com.inet.report.renderer.docx.models.TextBox.TextRotation;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Layout that writes the report as a DOCX document. The content is written into a root {@link TextBox}.
 * Every table cell gets its own {@link TextBox}, which is written to the document when the cell ends.
 */
public class DocxLayout extends DocxWriterBase implements EditableLayout, LayoutSink {

	/**
	 * Box bound to the main document content sink; it is created in startReport with zero size and
	 * flushed before a table's first row and in finishReport.
	 */
	private TextBox rootWriter;
	/**
	 * Target of all chunk, tab and newline output: the root box, or the open cell's box between
	 * startCell and endCell.
	 */
	private TextBox currentWriter;

	/**
	 * Table being laid out, or null outside startTable and endTable; it also shifts image
	 * coordinates and supplies fallback hyperlinks.
	 */
	private TableModel currentTable;
	/**
	 * True only while the cell at column 0, row 0 is open; endCell passes it to writeRawBlocks and
	 * then resets it.
	 */
	private boolean inFirstCell = false;

	/**
	 * Set by startTable and cleared once the first startCell has written the table row; while it
	 * is set, startRow writes nothing.
	 */
	private boolean tableStartPending = false;

	/**
	 * Chunk type of the previous drawChunk call, -1 before the first; used to close a bullet's
	 * paragraph when a list end tag follows it directly.
	 */
	private int lastChunkType = -1;


	public DocxLayout( ZipArchiveOutput zipArchive )
	{
		super( zipArchive );
	}

	@Override
	public void startReport( PageLayout pageSetup ) throws IOException
	{
		// The base call must come first, because it creates the settings, font table and document
		// parts that the root box is built from.
		super.startReport( pageSetup );

		rootWriter = TextBox.create( 0, 0, 0, 0, new Adornment( -1 ), null, null, settingsPart,
									 fontTablePart, documentPart.getContentSink() );
		rootWriter.setSuppressFormatting( true );

		currentWriter = rootWriter;
	}

	@Override
	public void finishReport( DocumentProperties props, String appName ) throws IOException
	{
		// The root box exists only after startReport has run.
		if( rootWriter != null )
		{
			rootWriter.flush();
		}
		super.finishReport( props, appName );
	}

	@Override
	public byte[] drawImage( @Nullable Image img, byte @Nullable [] imgData, @Nullable String mediaKey,
                             @Nonnull Rectangle paintRect, @Nonnull Rectangle sourceRect,
                             @Nonnull Adornment adornment, String hyperlinkURL, String tooltip) throws ReportException {
		// If both arguments are the same object, a copy is made so that the table offset below is
		// not added twice to one rectangle.
		if( paintRect == sourceRect )
		{
			sourceRect = new Rectangle( sourceRect );
		}

		// Only a decoded image without bytes is encoded as PNG, and the cast requires it to be a
		// BufferedImage; if encoding fails, the trace is printed and imgData stays null.
		if( imgData == null && img != null )
		{
			try( ByteArrayOutputStream bos = new ByteArrayOutputStream() )
			{
				ImageIO.write( (BufferedImage)img, "png", bos );
				imgData = bos.toByteArray();
			}
			catch( IOException ex )
			{
				BaseUtils.printStackTrace( ex );
			}
		}

		// shift rect by current table bounds
		if( currentTable != null )
		{
			// The caller's rectangles are changed in place; a table at x=100 moves a paintRect at
			// x=20 to x=120.
			paintRect.x += currentTable.getX();
			paintRect.y += currentTable.getY();

			sourceRect.x += currentTable.getX();
			sourceRect.y += currentTable.getY();
		}

		// If there is no own link, createHyperlink falls back to the current table's owner link.
		Hyperlink hyperLink = createHyperlink( hyperlinkURL, tooltip, currentTable );
		ImageModel imgModel = new ImageModel( (BufferedImage) img, imgData, paintRect, sourceRect, adornment, hyperLink, mediaKey, true );

		try
		{
			// Inside a table the image goes to the document part as a paragraph element; otherwise
			// the current box writes it through the render context.
			if( currentTable != null )
			{
				documentPart.writeParagraphElement( imgModel );
			}
			else
			{
				currentWriter.writeImage( imgModel, contentWriter );
			}
			// For a BufferedImage without data, the returned bytes are the PNG encoding made
			// above.
			return imgData;
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	@Override
	public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String url, String tooltip )
			throws ReportException {
		// Creates the base class's shared EMF canvas, or returns the one that already exists.
		Supplier graphicsSupplier = () -> createImageCanvas( width, height );

		// Runs when drawing ends. It takes the recorded bytes and clears the shared canvas so the
		// next createGraphics starts fresh; if there are no bytes, nothing is written.
		Runnable onFinish = () ->
		{
			byte[] imgData = getImageBytes();
			clearImageCanvas();
			if( imgData == null )
			{
				return;
			}

			Rectangle paintRect = new Rectangle( x, y, width, height );

			// Unlike drawImage, table position is not added here; only the left margin is removed,
			// so x=500 with margin.left=100 gives 400.
			if( currentTable != null )
			{
				// Move x to the left by the table margin
				Insets margin = currentTable.getMargin();
				paintRect.x -= margin.left;
			}

			Rectangle sourceRect = new Rectangle( paintRect );

			Hyperlink hyperLink = createHyperlink( url, tooltip, currentTable );
			ImageModel imgModel = new ImageModel( null, imgData, paintRect, sourceRect, adornment, hyperLink, null, true );

			try
			{
				if( currentTable != null )
				{
					documentPart.writeParagraphContent( imgModel );
				}
				else
				{
					currentWriter.writeRawBlocks( imgModel, contentWriter );
				}
			}
			catch( IOException e )
			{
				// Errors are logged and not rethrown, because the Runnable cannot throw
				// IOException.
				BaseUtils.error( "An error occurred while adding EMF file to the report in docx format:" );
				BaseUtils.error( e );
			}
		};

		PageLayout pageSetup = getPageLayout();
		// The page width and height come from the layout stored in startReport.
		return new EmfGraphics( x, y, width, height, graphicsSupplier, onFinish, pageSetup.getWidth(),
				pageSetup.getHeight() );
	}

	@Override
	public void removeGraphics( Graphics2D g2d, Exception e )
	{
		// Drops the shared canvas so that a failed drawing leaves no recorded data for the next
		// createGraphics.
		clearImageCanvas();
	}

	@Override
	public void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String hyperlinkURL,
							String tooltip, Insets margin ) throws ReportException {
		Hyperlink hyperLink = Hyperlink.of( hyperlinkURL, tooltip );

		// Nothing is written yet; the table start and the first row's spacing are written by the
		// first startCell.
		currentTable = new TableModel( x, y, colWidths, rowHeights, adornment, hyperLink, margin );
		tableStartPending = true;
	}

	@Override
	public void startRow() throws ReportException
	{
		if( tableStartPending )
		{
			// Row output is triggered by the first cell, since we do not have the margins beforehand
			return;
		}
		try
		{
			// The first row's height is taken in startCell, so each later row takes its height
			// here.
			int height = currentTable.nextRowHeight();
			documentPart.writeGridSpacing( height );
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	@Override
	public void startCell( int col, int row, int colspan, int rowspan, CellAdornment borders, Adornment shading,
						   Insets margin, int vAlign, int rotation, int glyph, String hyperlinkURL, String tooltip )
			throws ReportException {
		// Only the cell at (0,0) counts as the first cell.
		this.inFirstCell = (row == 0) && (col == 0);

		// The size spans the covered columns and rows: column widths 1000 and 2000 with colspan 2
		// give 3000, and a cell margin of 100 on the left and right gives 2800.
		int cellWidth = currentTable.sumColumnWidths( col, colspan );
		int cellHeight = currentTable.sumRowHeights( row, rowspan );

		// Reduce the cell size by its insets
		if( margin != null )
		{
			cellWidth -= margin.left + margin.right;
			cellHeight -= margin.top + margin.bottom;
		}

		// The first cell is shrunk again by the table margin, so a table margin of 50 on each side
		// turns 2800 into 2700.
		if( this.inFirstCell )
		{
			// 1. Use a default adornment for the first cell
			shading = new Adornment( -1 );

			// 2. Shrink the cell by the margins, so that we get the actual space available
			Insets tableMargin = currentTable.getMargin();
			cellWidth -= tableMargin.left + tableMargin.right;
			cellHeight -= tableMargin.top + tableMargin.bottom;
		}

		TextRotation rotationDir = toRotationType( rotation );
		Hyperlink hyperlink = createHyperlink( hyperlinkURL, tooltip, currentTable );

		// Each cell gets its own box at origin 0,0 backed by a memory stream; the box is copied
		// into the document in endCell.
		currentWriter = TextBox.create(
				0, 0, cellWidth, cellHeight, shading, rotationDir, hyperlink,
				settingsPart, fontTablePart, createWriterForMemoryStream() );
		currentWriter.setSuppressFormatting( true );

		// The first cell gets the left table margin as inset, if no inset was specified
		if( margin == null && this.inFirstCell )
		{
			Insets tableMargin = currentTable.getMargin();
			margin = new Insets( 0, tableMargin.left, 0, 0 );
		}

		try
		{
			if( tableStartPending )
			{
				// The first cell outputs the table start, since only it knows the margins. The table goes
				// into the same content as the root box, so its open paragraph is closed first.
				rootWriter.flush();
				// The table's x includes the first cell's left inset, so a table at 1000 with
				// inset 50 starts at 1050.
				int x = currentTable.getX() + margin.left;
				documentPart.writeTableRow( x, currentTable.getY(), currentTable.getColumnWidths(),
											currentTable.getAdornment() );

				// This row's grid spacing is written here because startRow returned early while
				// the start was pending.
				int height = currentTable.nextRowHeight();
				documentPart.writeGridSpacing( height );

				// Cleanup state needed only for first cell
				tableStartPending = false;
			}

			// Cells that the table model reports before this column are written with their span
			// and adornment ahead of this cell's own.
			for( CellBorder cell : currentTable.getCellsBefore( col ) )
			{
				// Output the cells before this column
				documentPart.writeCell( cell.getSpan(), cell.getAdornment() );
			}
			documentPart.writeCellWithInsets( colspan, rowspan, borders, margin );
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}

		// The cell is recorded after it is written, so later getCellsBefore calls see it.
		currentTable.placeCell( col, row, colspan, rowspan, borders );
	}

	@Override
	public void endCell() throws ReportException
	{
		try
		{
			// The cell box is flushed before its buffered content is copied into the document.
			currentWriter.flush();

			documentPart.writeRawBlocks( currentWriter, inFirstCell );
			documentPart.beginTable();
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}

		// Output after the cell goes to the main content again.
		inFirstCell = false;
		currentWriter = rootWriter;
	}

	@Override
	public void endRow() throws ReportException
	{
		try
		{
			// Output trailing cells
			for( CellBorder cell : currentTable.getCellsBefore( currentTable.getColumnCount() ) )
			{
				documentPart.writeCell( cell.getSpan(), cell.getAdornment() );
			}
			documentPart.flushTable();
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	@Override
	public void endTable() throws ReportException
	{
		// The table is cleared before beginRow, so later images and links get no table offset or
		// fallback even if beginRow fails.
		currentTable = null;
		try
		{
			documentPart.beginRow();
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	@Override
	public void drawChunk( Chunk chunk, int horzAlign, int background ) throws ReportException
	{
		// Alignment 0 becomes 1; other values pass through unchanged.
		horzAlign = convertDefaultAlignIfNeeded( horzAlign );

		try
		{
			// Types 1 to 7 are handled, and any other type writes nothing but is still recorded in
			// lastChunkType.
			switch( chunk.getChunkType() )
			{
				case 1: // text
					TextChunk textChunk = (TextChunk)chunk;
					// A background of -1 means no background colour.
					Optional<Integer> bgColor = (background == -1) ? Optional.empty() : Optional.of( background );
					
					currentWriter.writeText( textChunk.getText(), textChunk.getFontContext(), horzAlign, bgColor );
					break;
				case 2: // line break
					LineBreakChunk newlineChunk = (LineBreakChunk)chunk;

					if( newlineChunk.isWordWrapLineBreak() )
					{
						// Word wrap gaps are written as text
						currentWriter.writeRawText( newlineChunk.getWordWrapDiff() );
					}
					else if( newlineChunk.isOnlyLineBreak() )
					{
						currentWriter.endParagraph();
					}
					else
					{
						// Write an empty line between paragraphs
						currentWriter.endParagraph();
						// Two paragraph ends leave an empty paragraph between the two paragraphs.
						currentWriter.endParagraph();
					}
					break;
				case 3: // bullet
					BulletChunk bulletChunk = (BulletChunk)chunk;
					// DISK is passed to fromType as the fallback style.
					ListStyle bulletType = ListStyle.fromType( bulletChunk.getBulletType(), ListStyle.DISK );

					currentWriter.setListLevel( bulletChunk.getValue(), bulletType, horzAlign );
					break;
				case 4: // list
					ListChunk listChunk = (ListChunk)chunk;
					if( listChunk.isBeginningTag() )
					{
						ListStyle listType = ListStyle.fromType( listChunk.getListType(), ListStyle.DISK );
						currentWriter.setList( listType );
					}
					else
					{
						// the previous chunk was a bullet
						if( lastChunkType == 3 )
						{
							currentWriter.endParagraph();
						}

						// Tell TextBox that list item was output
						currentWriter.endListItem();
					}
					break;
				case 5: // indent
					IndentChunk tabChunk = (IndentChunk)chunk;
					if( tabChunk.isTab() )
					{
						// A tab chunk writes one tab with alignment 1; other indent chunks write
						// nothing.
						currentWriter.writeTab( 1 );
					}
					// else indentation
					break;
				case 6: // image
					ImageChunk imageChunk = (ImageChunk)chunk;

					// The chunk size is multiplied by 15, so 40 × 20 becomes 600 × 300.
					int width = imageChunk.getWidth() * 15;
					int height = imageChunk.getHeight() * 15;
					currentWriter.writeImage( imageChunk.getImage(), width, height, horzAlign, contentWriter );
					break;
				case 7: // hyperlink
					HyperlinkChunk hyperlinkChunk = (HyperlinkChunk)chunk;
					if( hyperlinkChunk.isBeginningTag() )
					{
						currentWriter.setHyperlink( hyperlinkChunk.getURL(), hyperlinkChunk.getColor(), mediaPart );
					}
					else
					{
						currentWriter.clearHyperlink();
					}
					break;
				default:
					break;
			}
		}
		catch( IOException ex )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( ex );
		}
		// This is reached only when no IOException occurred.
		this.lastChunkType = chunk.getChunkType();
	}

	@Override
	public void tabs( @Nonnull List<? extends TabInfo> tabs )
	{
		// a first tabulator at offset 0 is ignored
		if( !tabs.isEmpty() && (tabs.get( 0 ).getOffset() == 0) )
		{
			// For offsets 0, 720 and 1440, only 720 and 1440 remain; subList is a view of the
			// caller's list.
			tabs = tabs.subList( 1, tabs.size() );
		}
		currentWriter.setTabs( tabs );
	}

	@Override
	public void tab( int pos, int align ) throws ReportException
	{
		// Alignment 0 becomes 1 before the checks below.
		align = convertDefaultAlignIfNeeded( align );

		// the first tabulator is identical with page start
        if(pos == 0) {
            return;
        }
		// tabs have been removed?
        if(currentWriter.getTabs().isEmpty()) {
			return;
		}

		try
		{
			// Only the alignment is passed; the position only decides whether a tab is written at
			// all.
			currentWriter.writeTab( align );
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}

	@Override
	public void newline() throws ReportException {
		try {
			// A newline closes the current paragraph of the current box.
			currentWriter.endParagraph();
		}
		catch( IOException e )
		{
			throw ReportExceptionFactory.createReportExceptionWithCause( e );
		}
	}
}
