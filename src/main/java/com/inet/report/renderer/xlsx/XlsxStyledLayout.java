/*
 * Translates the layout engine's drawing callbacks into an XLSX sheet. Bands and containers
 * register rows and backgrounds in the writer's cell grid. Text boxes, boxes, lines, images and
 * subreport frames become shapes on the current sheet, and typed values (numbers, booleans, dates,
 * times) become grid cell values with registered number formats and styles. Every position is made
 * absolute by adding the offsets of the current container, subreport, container within the
 * subreport and table, which the start and end callbacks keep in fields. A text box is first
 * written as a shape with a text body; when its content lands in a grid cell as one plain value,
 * the value methods or endTextBox remove that last body and shape again. With sheet-per-group
 * output each level-1 group opens a new sheet whose rows count from the group's first container.
 */
package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BooleanFormatSpec;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.DateTimeFormatSpec;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueLayout;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * This implementation of {@link StyledLayout} writes formatted Excel sheets
 */
class XlsxStyledLayout implements StyledLayout, ValueLayout, TableLayout
{
    /**
     * Source of the writer, cell distribution, truncation, cell layout and indent settings; set in
     * the constructor and read by every call that depends on output options.
     */
    private PageSettings pageSettings;

    /**
     * Set by init; every drawing method goes through it to reach the cell grid, sheets, shapes and
     * text bodies, so init must run before any of them.
     */
    private XmlWriter writer;

    /**
     * Taken from the writer in init; turns cell and number formats into style indexes and maps
     * fill indexes back to colors.
     */
    private XlsxStyleWriter styleWriter;

    /** Position of the current container to the origin point */
    private transient int containerY, containerX;

    /** Position of the current container within a subreport */
    private transient int cellY, cellX;

    /** Position of a subreport to its parent container */
    private int subreportX, subreportY;

    /**
     * Width of the open subreport, set by startSubreport and cleared to 0 by endSubreport.
     */
    private int subreportWidth;

    /**
     * Width of the most recent container; startTextBox narrows any text box wider than this to it.
     */
    private int boundWidth;

    /**
     * Set when startGroup opens a new sheet; the next top-level container then records its y as
     * groupStartY, so rows of that sheet start at zero.
     */
    private boolean groupStartPending;

    /** Levels of the currently open groups */
    private ArrayList<Integer> groupLevels;

    /**
     * Report y of the first container on the current group sheet, subtracted from every later
     * top-level container y. Example: a first container at 5000 gives containerY 0, a later one at
     * 5400 gives 400.
     */
    private int groupStartY;

    /** Background color of the current top-level container */
    private int containerBackColor = -1;

    /**
     * Background for elements inside a subreport: the inner container's own color, or
     * subreportBackColor when that color is -1; -1 means no color.
     */
    private int fallbackBackColor = -1;

    /**
     * Background of the open subreport, falling back to containerBackColor when the subreport
     * adornment has none; reset to -1 by endSubreport.
     */
    private int subreportBackColor = -1;

    /**
     * True outside subreports; decides whether startContainer sets the container offsets or the
     * in-subreport offsets, and which background applies.
     */
    private boolean topLevel = true;

    /**
     * Shared counter for shape ids and the ids from nextGroupId; it is pre-incremented, so the
     * first id handed out is 1.
     */
    private int shapeCounter;

    /**
     * Pre-incremented id for each image registered by drawChunk or drawImage.
     */
    private int imageCounter;

    /**
     * Text body of the open text box, set by startTextBox and cleared by endTextBox; while
     * non-null, chunk and value calls add their text to it.
     */
    private TextBodyWriter textBody;

    /**
     * Absolute x, y, width and height of the element being drawn, passed as shape insets and used
     * to find the grid cell of a value; reset to zeros once an element is done, and a zero width
     * or height makes updateCellBox find no box.
     */
    private int[] bounds = new int[4];

    /**
     * Row heights of the current band, passed to the cell grid for each container; null between
     * bands.
     */
    private int[] bandHeights;

    /**
     * True between startTable and endTable; values then go into grid boxes of table cells instead
     * of the cell under a text box.
     */
    private boolean inTable;

    /**
     * Whether the open text box holds rich HTML, which keeps endTextBox from writing it as a plain
     * cell value.
     */
    private boolean richHtml;

    /**
     * Set when a text box or table cell starts and cleared once the first text chunk has set
     * alignment, font and value type, so later chunks do not overwrite them.
     */
    private boolean cellContentPending;

    /**
     * Grid box that receives the current value; set by startCell, updateCellBox or endTextBox and
     * cleared when the element ends.
     */
    private LayoutBox cellBox;

    /**
     * Cell style being built for the current text box or table cell; registered with the style
     * writer once the value type is known.
     */
    private CellFormat cellFormat;

    /**
     * Offset of the open table inside its container, added to every absolute position until
     * endTable sets it back to 0.
     */
    private int tableX, tableY;

    /**
     * Absolute edges of the open table; each array has one more entry than the table has columns
     * or rows, so a cell at index i with span s runs from edge i to edge i+s.
     */
    private int[] columnEdges, rowEdges;

    /**
     * Report y of the current band; startContainer passes each container's y relative to it to the
     * grid.
     */
    private int bandY;

    /**
     * Only stores the settings; writer and styleWriter stay null until init is called.
     */
    XlsxStyledLayout( PageSettings pageSettings )
    {
        this.pageSettings = pageSettings;
        this.groupLevels = new ArrayList<Integer>();
    }

    void init() throws ReportException
    {
        // The writer and its style writer are fetched from the page settings at init time, not at
        // construction.
        writer = pageSettings.getWriter();
        styleWriter = writer.getStyleWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull CellDistribution getCellDistribution()
    {
        // Delegates to the page settings; getBoxAt compares the writer's own distribution against
        // singlecell when deciding whether to merge.
        return pageSettings.getCellDistribution();
    }

    /**
     * Only where cell content is truncated is the text laid out in the box of its element, as the report
     * cuts it; otherwise each text stays whole on one line.
     */
    @Override
    public boolean isWrappingEnabled()
    {
        return pageSettings.isCellTruncate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesCellLayout()
    {
        return pageSettings.usesCellLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startBand( int y, int[] rowHeights ) throws ReportException
    {
        // Kept so startContainer can pass each container's y relative to the band, and the row
        // heights so the grid can split the band into rows.
        this.bandY = y;
        this.bandHeights = rowHeights;
        // Without a cell grid no band start is recorded.
        if( writer.getCellGrid() != null )
            writer.getCellGrid().startBand( y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endBand() throws ReportException
    {
        // Cleared so a container outside a band does not reuse the previous band's heights.
        bandHeights = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backColor, boolean underlayFollow )
            throws ReportException
    {
        // Top-level containers set the page-level offsets; containers inside a subreport set the
        // in-subreport offsets, which add to the subreport position.
        if( isTopLevel() )
        {
            setContainerX( x );
            // On a new group sheet the first top-level container fixes the y that becomes row zero
            // of that sheet.
            if( groupStartPending )
            {
                groupStartY = y;
                groupStartPending = false;
            }
            // groupStartY stays 0 until a group sheet is started, so without sheet-per-group the
            // container y is used as it is.
            setContainerY( y - groupStartY );
            containerBackColor = backColor;
        }
        else
        {
            setCellX( x );
            setCellY( y );
            // An inner container without its own color inherits the subreport background, which
            // may itself be -1.
            fallbackBackColor = backColor == -1 ? subreportBackColor : backColor;
        }

        // Remembered as the limit for the width of text boxes in this container.
        boundWidth = width;

        // Outside a subreport the subreport and cell offsets are 0. Example: containerX 100,
        // subreportX 50 and cellX 20 give absX 170.
        int absX = getContainerX() + getSubreportX() + getCellX();
        int absY = getContainerY() + getSubreportY() + getCellY();
        // The grid receives the background of the current level, the band's row heights and the
        // container's offset from the band top (y - bandY).
        if( writer.getCellGrid() != null )
            writer.getCellGrid().addContainer( absX, absY, width, height, bandHeights, topLevel ? containerBackColor : fallbackBackColor,
                    styleWriter, topLevel, y - bandY );
        // With repeated rows, rows from the writer's current row on are marked over as many rows
        // as the band has heights, which needs bandHeights set by startBand.
        if( writer.getRepeatedRowCount() > 0 && writer.getCellGrid() != null )
        {
            writer.getCellGrid().markRepeatedRows( writer.getCurrentRow(), absY, bandHeights.length );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endContainer() throws ReportException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String tooltip )
            throws ReportException
    {
        // From here until endSubreport, startContainer sets the in-subreport offsets and
        // backgrounds come from the subreport.
        setTopLevel( false );
        setSubreportX( x );
        setSubreportY( y );
        subreportWidth = width;
        // The subreport color is read before the adornment's background is cleared below; -1 falls
        // back to the enclosing container's color.
        subreportBackColor = adornment.getBackColor();
        if( subreportBackColor == -1 )
            subreportBackColor = containerBackColor;
        // Only the container offsets are added to the frame position, not the in-subreport or
        // table offsets.
        int absX = x + getContainerX();
        int absY = y + getContainerY();

        // Clears the background on the caller's adornment, so the frame shape is drawn without
        // fill; the color lives on in subreportBackColor and reaches cells through the container
        // backgrounds.
        adornment.setBackColor( -1 );

        XlsxShape shape = new XlsxShape( absX, absY, width, height, adornment, null, tooltip );
        shape.setType( XlsxShape.ShapeType.frame );
        // bounds is filled only to pass the frame area as insets; it is not reset here, and the
        // next element overwrites it.
        bounds[0] = absX;
        bounds[1] = absY;
        bounds[2] = width;
        bounds[3] = height;
        shape.setInsets( bounds );
        shape.setShapeId( ++shapeCounter );
        writer.addShape( shape, writer.getSheetIndex() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSubreport() throws ReportException
    {
        // Resets every subreport offset and background so the next top-level container starts from
        // the page offsets alone.
        setSubreportX( 0 );
        setSubreportY( 0 );
        setCellX( 0 );
        setCellY( 0 );
        subreportWidth = 0;
        subreportBackColor = -1;
        fallbackBackColor = -1;
        setTopLevel( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGroup( int level, String name, String url ) throws ReportException
    {
        // The stack of open levels lets endGroup restore the enclosing group's level.
        groupLevels.add( new Integer( level ) );
        writer.setGroupLevel( level );
        // Only level 1 groups get their own sheet; deeper groups only change the writer's group
        // level.
        if( writer.isSheetPerGroup() && level == 1 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "XlsxStyledLayout.startGroup -> Sheet " + ( writer.getSheetIndex() + 1 ) + ": " + name );
            }
            // The new sheet is named after the group, added, left unselected and inactive, and
            // given a fresh table with row counting restarted.
            writer.setSheetName( name );
            writer.addSheet();
            writer.setSheetSelected( false, writer.getSheetIndex() );
            writer.resetRows();
            writer.setSheetActive( false, writer.getSheetIndex() );
            writer.addTable( new XlsxTable( writer ) );
            // The next top-level container then records groupStartY, so the sheet's rows begin at
            // that container.
            groupStartPending = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endGroup()
    {
        // Cleared so a pending sheet start does not carry past the group that requested it.
        groupStartPending = false;
        // Needs a matching startGroup; the level below becomes the writer's group level, or 0 when
        // no group is left open.
        groupLevels.remove( groupLevels.size() - 1 );
        if( groupLevels.isEmpty() )
            writer.setGroupLevel( 0 );
        else
            writer.setGroupLevel( groupLevels.get( groupLevels.size() - 1 ) );
        // A group sheet with no rows written and whose last table has no blocks is removed again,
        // and the previous sheet is selected.
        if( writer.isSheetPerGroup() && writer.getCurrentRow() == 0 )
        {
            // remove empty sheet
            int sheet = writer.getTables().size() - 1;
            if( writer.getTable( sheet ).getBlocks().isEmpty() )
            {
                writer.getSheets().remove( sheet );
                writer.updateSheetCount();
                writer.selectPreviousSheet();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign,
            int rotation, int glyphOrientation, String url, String tooltip, boolean richHTML ) throws ReportException
    {
        // Origin of the text box's container and table; the box's own x and y are added below.
        // Example: offsets summing to 170 and x 30 give bounds[0] 200.
        int absX = getContainerX() + getSubreportX() + getCellX() + tableX;
        int absY = getContainerY() + getSubreportY() + getCellY() + tableY;

        richHtml = richHTML;
        int lineWidth = 0;
        // A visible border (line style not 0 and a border color set) widens the shape by its line
        // width on each side; line style 2 counts three times that width.
        if( adornment != null )
        {
            int lineStyle = adornment.getLineStyle( true );
            int color = adornment.getBorderColor();
            if( lineStyle != 0 && color != -1 )
            {
                lineWidth = adornment.getLineWidth();
                if( lineStyle == 2 )
                {
                    lineWidth *= 3;
                }
            }
        }
        // A zero width becomes 1 so the box keeps an extent, and the width is clamped to the
        // container's width.
        width = width == 0 ? 1 : width;
        if( boundWidth < width )
            width = boundWidth;
        bounds[0] = x + absX;
        bounds[1] = y + absY;
        bounds[2] = width;
        bounds[3] = height;
        // Background order: the adornment's own color, then the container or subreport color,
        // then, outside tables, the fill of the grid box at the text box's top-left corner.
        int backColor = -1;
        if( adornment != null )
            backColor = adornment.getBackColor();
        if( backColor == -1 )
        {
            if( topLevel )
            {
                backColor = containerBackColor;
            }
            else
            {
                backColor = fallbackBackColor;
            }
            if( !inTable && backColor == -1 )
            {
                // The fill index of a format already on that box is mapped back to a color;
                // cellBox is cleared again so the box is not taken as the value target.
                cellBox = writer.getCellGrid().findBoxAt( bounds[0], bounds[1] );
                if( cellBox != null )
                {
                    cellFormat = cellBox.getCellValue();
                    if( cellFormat != null )
                    {
                        int fill = cellFormat.getFillIndex();
                        backColor = styleWriter.getFillColor( fill );
                    }
                    cellBox = null;
                }
            }
        }
        // Built with the resolved background; drawChunk and the value methods fill in alignment,
        // font and value type later.
        cellFormat = new CellFormat( styleWriter, backColor, adornment, vAlign, rotation, glyphOrientation );

        // The text body and its shape are appended last to the sheet's lists; endTextBox and the
        // value methods rely on that when they remove the last entries again.
        textBody = new TextBodyWriter( x + absX, lineWidth, rotation, glyphOrientation, writer );
        textBody.setFieldName( url );
        textBody.setLabel( tooltip );
        writer.addTextBody( textBody, writer.getSheetIndex() );

        // also append the textbox as a xlsx shape to catch this textbox adornment
        XlsxShape shape = new XlsxShape( x + absX - lineWidth, y + absY - lineWidth, width + 2 * lineWidth, height + 2
                * lineWidth, adornment, url, tooltip );
        // The shape above is grown by lineWidth on each side: at x 1000 with lineWidth 20 it
        // starts at 980 and is 40 wider than the box, while bounds keeps the unexpanded area as
        // insets.
        shape.setType( XlsxShape.ShapeType.text );
        shape.setGroup( textBody );
        shape.setShapeId( ++shapeCounter );
        shape.setInsets( bounds );
        writer.addShape( shape, writer.getSheetIndex() );

        // Lets the first text chunk or value decide alignment, font and value type.
        cellContentPending = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int hAlign ) throws ReportException
    {
        // An open text body takes every chunk; inside a table without a text box the chunk goes to
        // the cell's grid box instead. Outside a table with no text box open, the chunk is not
        // drawn.
        if( !inTable || textBody != null )
        {
            // Do not write into textBody if we are within a table. These chunks have wrong position information from
            // Layout.
            if( textBody != null )
            {
                // Example: chunk x 10 in a text box whose offsets sum to 170 lands at 180.
                int absX = x + getContainerX() + getSubreportX() + getCellX() + tableX;
                int absY = y + getContainerY() + getSubreportY() + getCellY() + tableY;

                // Type 6 chunks are image chunks; they become images on the sheet anchored in the
                // text body's paragraph.
                if( chunk.getChunkType() == 6 )
                {
                    ImageChunk image = (ImageChunk)chunk;
                    BufferedImage img = image.getImage();
                    if( img == null )
                        return;
                    Rectangle imgbounds = new Rectangle();
                    imgbounds.x = absX;
                    imgbounds.y = absY;
                    // The chunk's image width and height are each multiplied by 15 for the image
                    // rectangle.
                    imgbounds.width = image.getWidth() * 15;
                    imgbounds.height = image.getHeight() * 15;
                    Rectangle borders = new Rectangle( this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3] );
                    // Images in a text box without area are skipped, and so is a chunk without an
                    // image.
                    if( borders.width < 1 || borders.height < 1 )
                    {
                        return;
                    }
                    textBody.setInParagraph( true );
                    ImageInfo imageInfo = new ImageInfo( writer, img, null, borders, imgbounds );
                    writer.registerImage( imageInfo );
                    imageInfo.setImageId( ++imageCounter );
                    // From here the y passed to addChunk carries the image id instead of a
                    // position.
                    absY = imageCounter;
                    writer.addImage( imageInfo, writer.getSheetIndex() );
                }

                textBody.addChunk( chunk, absX, absY, hAlign );
                // The first text chunk (type 1) sets alignment and font only when no alignment is
                // set yet, and gives the cell value type 35; later chunks leave the format alone.
                if( cellContentPending && chunk.getChunkType() == 1 && cellFormat != null )
                {
                    if( cellFormat.getAlignment() == 0 )
                    {
                        cellFormat.setAlignment( hAlign );
                        cellFormat.setFontContext( ( (TextChunk)chunk ).getFontContext() );
                    }
                    cellFormat.setNumFmt( 0, 35 );
                    cellContentPending = false;
                }
            }
        }
        else
        {
            // Same first-chunk handling for table cells, but with value type 11.
            if( cellContentPending && chunk.getChunkType() == 1 && cellFormat != null )
            {
                if( cellFormat.getAlignment() == 0 )
                {
                    cellFormat.setAlignment( hAlign );
                    cellFormat.setFontContext( ( (TextChunk)chunk ).getFontContext() );
                }
                cellFormat.setNumFmt( 0, 11 );
                cellContentPending = false;
            }
            // cellBox comes from startCell and is null when no grid box was found there.
            if( cellBox != null )
            {
                cellBox.addChunk( chunk );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTextBox() throws ReportException
    {
        // Use number format '@' to write the value as string if a format has not yet been set
        if( cellFormat.getValueType() == -1 && !inTable )
        {
            // A text box outside a table whose content set no value type gets type 35, as a first
            // text chunk would.
            cellFormat.setNumFmt( 0, 35 );
        }

        // Unless ruled out below, a box with value type 35 is tried as inline cell text.
        boolean addValue = true;
        // don't set a string value if there are any complex features such as rich HTML, bullets or images
        if( cellFormat.getValueType() == 35 && !inTable )
        {
            addValue &= !richHtml;
            if( addValue )
            {
                addValue &= !textBody.hasBullet();
                addValue &= !textBody.hasImage();
            }
        }

        // The style is registered before the inline writer runs so it gets the style index; inline
        // writing is tried only when XlsxShape.overlapsPrevious reports no overlap for the sheet's
        // shapes at bandY.
        if( cellFormat.getValueType() == 35 && addValue )
        {
            int styleIndex = styleWriter.addCellFormat( cellFormat );
            cellFormat.setStyleXf( styleIndex );

            ArrayList shapes = writer.getShapes( writer.getSheetIndex() );
            boolean noOverlap = !XlsxShape.overlapsPrevious( shapes, bandY );
            if( noOverlap )
            {
                InlineTextWriter iw = new InlineTextWriter( this, textBody, bounds, cellFormat, writer );

                // On success the text lives in the cell, so the text body and shape added last by
                // startTextBox are removed.
                if( iw.tryWrite() )
                {
                    // succeeded. Remove the current text body and shape from the lists
                    ArrayList bodies = writer.getTextBodies( writer.getSheetIndex() );
                    bodies.remove( bodies.size() - 1 );
                    shapes.remove( shapes.size() - 1 );
                }
            }
        }
        // A field id or label needs a grid box; when no value call found one, the box at the text
        // box's top-left is used, and without such a box the method returns here.
        if( textBody.getFieldId() != -1 || textBody.getLabel() != null )
        {
            if( cellBox == null )
            {
                final int startRow = writer.getCellGrid().getRowIndex( bounds[1] );
                final int startColumn = writer.getCellGrid().getColumnIndex( bounds[0] );
                cellBox = writer.getCellGrid().getBox( startRow, startColumn );
                if( cellBox == null )
                    return;
            }
        }
        // The field name becomes a defined name on the box, with the field id as its outline
        // level.
        if( textBody.getFieldId() != -1 )
        {
            cellBox.setName( textBody.getFieldName() );
            cellBox.setOutlineLevel( textBody.getFieldId() );
            writer.getCellGrid().addDefinedName( cellBox );
        }

        // The tooltip label becomes a cell comment on the box.
        if( textBody.getLabel() != null )
        {
            cellBox.setDescription( textBody.getLabel() );
            writer.getCellGrid().addComment( cellBox );
        }
        // Reset so the next text box or cell starts without this box's state.
        cellContentPending = false;
        richHtml = false;
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
        textBody = null;
        cellBox = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, String tooltip,
            boolean droppedInsideField ) throws ReportException
    {
        // Same absolute origin as for text boxes, with the box's own x and y included.
        int absX = x + getContainerX() + getSubreportX() + getCellX() + tableX;
        int absY = y + getContainerY() + getSubreportY() + getCellY() + tableY;
        // A box inside a field whose shape already exists only extends that shape's height and is
        // not drawn as a shape of its own.
        if( droppedInsideField )
        {
            // Dropped inside field, so this box must have been added before the text of the field.
            // Add the drawn box as shape of the field result
            XlsxShape shape = writer.findFieldShape( absX, absY, width, adornment );
            if( shape != null )
            {
                shape.growHeight( height );
                return;
            }
        }
        // On group sheets, a box inside a field with no field shape to grow takes a clone of an
        // enclosing shape's adornment, so the two shapes do not share one object.
        if( writer.isSheetPerGroup() && droppedInsideField )
        {
            // Drawn on a group sheet: take over the adornment of an enclosing shape, if there is one.
            XlsxShape shape = writer.findEnclosingShape( absX, absY, width, adornment );
            if( shape != null )
            {
                if( shape.getAdornment() != null )
                    adornment = shape.getAdornment().clone();
            }
        }
        bounds[0] = absX;
        bounds[1] = absY;
        bounds[2] = width;
        bounds[3] = height;
        if( adornment.getLineWidth() == 0 )
        {
            // lines with 0px width can be drawn and are actually visible. Map these to width 1px.
            adornment.setLinewidth( 10 );
        }

        XlsxShape shape = new XlsxShape( absX, absY, width, height, adornment, url, tooltip );
        shape.setInGroup( droppedInsideField );

        // Without rounding the box is a rectangle. Integer division makes a rounding at least half
        // a side count as full: height 100 with roundingH 60 gives 1, an ellipse if the width also
        // qualifies, while roundingH 40 gives 2 and a round rectangle.
        int roundingW = adornment.getRoundingWidth();
        int roundingH = adornment.getRoundingHeight();
        if( roundingW == 0 && roundingH == 0 )
        {
            shape.setType( XlsxShape.ShapeType.rect );
        }
        else
        {
            // TODO handle non-equal rounding width/height
            XlsxShape.ShapeType type = XlsxShape.ShapeType.roundRect;
            if( roundingH != 0 && roundingW != 0 && height / roundingH <= 1 && width / roundingW <= 1 )
            {
                type = XlsxShape.ShapeType.ellipse;
            }
            shape.setType( type );
        }

        shape.setInsets( bounds );
        shape.setShapeId( ++shapeCounter );
        writer.addShape( shape, writer.getSheetIndex() );
        // Reset so a later value lookup does not use this box's area.
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean droppedInsideField )
            throws ReportException
    {
        // A line with zero width and zero height has no extent and is skipped.
        boolean isHorizontal = false;
        if( height == 0 )
            isHorizontal = true;
        boolean isVertical = false;
        if( width == 0 )
            isVertical = true;
        if( isVertical && isHorizontal )
            return;// empty line
        int lineWidth = adornment.getLineWidth();
        if( lineWidth == 0 )
        {
            // lines with 0px width can be drawn and are actually visible. Map these to width 1px.
            lineWidth = 10;
            adornment.setLinewidth( 10 );
        }
        int lineColor = adornment.getBorderColor();
        // The line style is asked for the line's direction, horizontal when the height is 0.
        int lineStyle = adornment.getLineStyle( isHorizontal );
        if( lineStyle == 0 || lineColor == -1 )
        {
            // line is not visible
            return;
        }
        int yInc = 0;
        int xInc = 0;
        if( lineWidth >= 20 ) // 2pt
        {// move thick lines by half of their width
            if( isHorizontal )
                yInc = lineWidth / 2;
            if( isVertical )
                xInc = lineWidth / 2;
        }
        // Absolute position includes the thickness shift and every current offset.
        int absX = x + xInc + getContainerX() + getSubreportX() + getCellX() + tableX;
        int absY = y + yInc + getContainerY() + getSubreportY() + getCellY() + tableY;
        XlsxShape shape = new XlsxShape( absX, absY, width, height, adornment, null, null );
        shape.setType( XlsxShape.ShapeType.line );
        shape.setShapeId( ++shapeCounter );
        writer.addShape( shape, writer.getSheetIndex() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image img, byte[] data, String imageKey, Rectangle borders, Rectangle imgbounds,
            Adornment adornement, String url, String tooltip ) throws ReportException
    {
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "XLSX: drawImage borderRect[" + borders + "|imageRect[" + imgbounds + "|url:" + url + "]" );
        // create a shape with the image id
        int absX = getContainerX() + getSubreportX() + getCellX() + tableX;
        int absY = getContainerY() + getSubreportY() + getCellY() + tableY;
        // bounds carries the absolute border rectangle as insets of the shape.
        bounds[0] = borders.x + absX;
        bounds[1] = borders.y + absY;
        bounds[2] = borders.width;
        bounds[3] = borders.height;
        // Without an image only a plain shape with the adornment is added, and no image id is used
        // up.
        ImageInfo imageInfo = new ImageInfo( writer, img, imageKey, borders, imgbounds );
        if( img != null )
        {
            writer.registerImage( imageInfo );
            imageInfo.setImageId( ++imageCounter );
            writer.addImage( imageInfo, writer.getSheetIndex() );
        }
        XlsxShape imageShape = new XlsxShape( borders.x + absX, borders.y + absY, borders.width, borders.height,
                adornement, url, tooltip );
        if( img != null )
        {
            imageShape.setType( XlsxShape.ShapeType.image );
            imageShape.setImage( imageInfo );
        }
        imageShape.setShapeId( ++shapeCounter );
        imageShape.setInsets( bounds );
        writer.addShape( imageShape, writer.getSheetIndex() );
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
        // No bytes are returned to the caller.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornement, String url,
            String tooltip ) throws ReportException
    {
        // No graphics are returned, so nothing drawn through a Graphics2D reaches this output.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeGraphics( Graphics2D g, Exception e )
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startTable( int x, int y, int[] columns, int[] rows, Adornment adornment, String url, String tooltip,
            Insets margins ) throws ReportException
    {
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "startTable [ x: " + x + " |y: " + y + " |colWidths: " + Arrays.toString( columns )
                    + " |rowHeights: " + Arrays.toString( rows ) + " ]" );
        // From here chunk and value calls work on the table's cells, and tableX and tableY shift
        // every element in the table.
        inTable = true;
        tableX = x;
        tableY = y;
        int absX = x + getContainerX() + getSubreportX() + getCellX();
        int absY = y + getContainerY() + getSubreportY() + getCellY();
        columnEdges = new int[columns.length + 1];
        rowEdges = new int[rows.length + 1];

        // now compute the new column edges and row edges for every cell to store the cell extent
        columnEdges[0] = absX;
        int sum = absX;
        for( int i = 1; i < columnEdges.length; i++ )
        {
            sum += columns[i - 1];
            columnEdges[i] = sum;
        }
        rowEdges[0] = absY;
        sum = absY;
        for( int i = 1; i < rowEdges.length; i++ )
        {
            sum += rows[i - 1];
            rowEdges[i] = sum;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startRow() throws ReportException
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startCell( int x, int y, int colSpan, int rowSpan, CellAdornment cellAdornment,
            Adornment textboxAdornment, Insets margins, int vAlign, int rotation, int glyphOrientation, String url,
            String tooltip ) throws ReportException
    {
        // x and y index the edge arrays, and a span reaches to edge index plus span. Example: x 1
        // and colSpan 1 with the edges above give left 300 and right 600.
        final int cellLeft = columnEdges[x];
        final int cellRight = columnEdges[x + colSpan];
        final int cellTop = rowEdges[y];
        final int cellBottom = rowEdges[y + rowSpan];

        // find the corresponding start and end rows/columns
        final int startRow = writer.getCellGrid().getRowIndex( cellTop );
        final int startColumn = writer.getCellGrid().getColumnIndex( cellLeft );
        final int endRow = writer.getCellGrid().getRowIndex( cellBottom ) - 1;
        final int endColumn = writer.getCellGrid().getColumnIndex( cellRight ) - 1;
        cellBox = writer.getCellGrid().getBox( startRow, startColumn );
        if( cellBox != null )
        {
            // A cell never covers fewer grid rows than its row span.
            int horSpan = endColumn - startColumn + 1;
            cellBox.setWidth( horSpan );
            int vertSpan = endRow - startRow + 1;
            if( vertSpan < rowSpan )
                vertSpan = rowSpan;
            cellBox.setHeight( vertSpan );
            // Fill color order: textbox adornment, then cell adornment, then the fill of a format
            // already on the box.
            int fillColor = -1;
            if( textboxAdornment != null )
                fillColor = textboxAdornment.getBackColor();
            if( fillColor == -1 && cellAdornment != null )
                fillColor = cellAdornment.getBackColor();
            if( fillColor == -1 )
            {
                cellFormat = cellBox.getCellValue();
                if( cellFormat != null )
                {
                    int fill = cellFormat.getFillIndex();
                    fillColor = styleWriter.getFillColor( fill );
                }
            }
            cellFormat = new CellFormat( styleWriter, cellAdornment, fillColor, vAlign, rotation, glyphOrientation );

            // A left margin above the default indent is stored minus that indent. Example: left
            // 300 with default indent 100 gives 200; margins up to the default add no insets.
            if( margins != null && margins.left > 0 && margins.left - pageSettings.getDefaultIndent() > 0 )
            {
                // adjust the left indent of the cell
                Insets newMargins = new Insets( margins.top, margins.left - pageSettings.getDefaultIndent(), margins.bottom,
                        margins.right );
                cellFormat.setInsets( newMargins );
            }

            // The format is attached and the box merged over its span before any content arrives.
            cellBox.setCellValue( cellFormat );
            writer.getCellGrid().mergeBox( cellBox );
        }
        cellContentPending = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endCell() throws ReportException
    {
        // The format, now carrying what the draw methods set, becomes a style index; then the grid
        // box is updated.
        int styleIndex = styleWriter.addCellFormat( cellFormat );
        if( cellFormat != null )
            cellFormat.setStyleXf( styleIndex );
        writer.getCellGrid().updateBox( cellBox );
        // Cleared so the next cell or text box starts without this cell's format.
        cellFormat = null;
        cellBox = null;
        cellContentPending = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRow() throws ReportException
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTable() throws ReportException
    {
        // Column and row edges stay until the next startTable replaces them.
        tableX = 0;
        tableY = 0;
        inTable = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startMulticolumnRegion( int[] columnStarts, boolean acrossThenDown )
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endMulticolumnRegion()
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void repeatGroupHeaders()
    {// nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certInfo )
            throws ReportException
    {
        // Signatures and form fields are not written; these calls throw ReportException.
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSignature() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment border, int type, String[] values,
            FontContext fc, String formName ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawNumber( Number value, String stringValue, NumberFormatSpec valueFormat, FontContext fc, int align )
            throws ReportException
    {
        // In a text box the formatted text is added first as one chunk, with alignment 0 becoming
        // 3 for numbers; in a table the text body is all that is written.
        if( textBody != null )
        {
            TextChunk chunk = new TextChunk( stringValue, fc );
            chunk.setFirst( true );
            chunk.setLast( true );
            textBody.addChunk( chunk, 0, 0, align == 0 ? 3 : align );
            if( inTable )
            {
                return;
            }
        }

        if( cellFormat != null )
        {
            cellFormat.setFontContext( fc );
            cellFormat.setAlignment( align == 0 ? 3 : align );
            // The value's number format is registered and the cell gets value type 6.
            int numFmtId = styleWriter.addNumberFormat( valueFormat, value );
            cellFormat.setNumFmt( numFmtId, 6 );

            int styleIndex = styleWriter.addCellFormat( cellFormat );
            cellFormat.setStyleXf( styleIndex );
            // Outside a table the grid box under the text box is looked up now and receives the
            // finished format.
            if( textBody != null && !inTable )
            {
                updateCellBox();
            }

            // A null number is written as 0.
            double numValue = 0;
            if( value != null )
            {
                // if format is negating, swallow the minus sign
                numValue = value.doubleValue();
                // For number format type 2 with reversed display sign the value is negated.
                // Example: -5 is written as 5.
                if( valueFormat != null && valueFormat.getNumberFormatType() == 2 )
                {
                    numValue = valueFormat.isReverseSignForDisplay() ? -numValue : numValue;
                }
            }
            // cellBox is set by startCell or updateCellBox when a grid box was found.
            if( cellBox != null )
                cellBox.setNumericValue( numValue, stringValue );
        }
        // A grid box took the value, so the text body and shape added last by startTextBox are
        // removed again.
        if( textBody != null && !inTable && cellBox != null )
        {
            // Inline text was added but not used
            ArrayList textbodies = writer.getTextBodies( writer.getSheetIndex() );
            textbodies.remove( textbodies.size() - 1 );
            ArrayList shapes = writer.getShapes( writer.getSheetIndex() );
            shapes.remove( shapes.size() - 1 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBoolean( Boolean value, String stringValue, BooleanFormatSpec valueFormat, FontContext fc, int align ) throws ReportException
    {
        // In a table the boolean becomes 1 or 0 with value type 8; null and false both give 0.
        // Outside a table it stays text only.
        if( inTable )
        {
            if( cellFormat != null )
            {
                cellFormat.setFontContext( fc );
                cellFormat.setAlignment( align == 0 ? 1 : align );
                cellFormat.setNumFmt( 0, 8 );
                int styleIndex = styleWriter.addCellFormat( cellFormat );
                cellFormat.setStyleXf( styleIndex );
            }
            if( cellBox != null )
            {
                cellBox.setIntValue( Boolean.TRUE.equals( value ) ? 1 : 0, stringValue );
            }
        }
        else if( textBody != null )
        {
            // Booleans, dates and times default to alignment 1.
            TextChunk chunk = new TextChunk( stringValue, fc );
            chunk.setFirst( true );
            chunk.setLast( true );
            textBody.addChunk( chunk, 0, 0, align == 0 ? 1 : align );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawDate( Date value, String stringValue, DateFormatSpec valueFormat, FontContext fc, int align )
            throws ReportException
    {
        // The text goes into an open text box also inside tables, where nothing else is written.
        if( textBody != null )
        {
            TextChunk chunk = new TextChunk( stringValue, fc );
            chunk.setFirst( true );
            chunk.setLast( true );
            textBody.addChunk( chunk, 0, 0, align == 0 ? 1 : align );
        }

        if( inTable )
        {
            return;
        }
        // Outside tables the date goes into the grid box under the text box.
        if( textBody != null && cellFormat != null )
        {
            cellFormat.setAlignment( align == 0 ? 1 : align );
            cellFormat.setFontContext( fc );
            int formatId = XlsxValueFormat.getDateFormatId( valueFormat, styleWriter );
            cellFormat.setNumFmt( formatId, 9 );

            int styleIndex = styleWriter.addCellFormat( cellFormat );
            cellFormat.setStyleXf( styleIndex );
            updateCellBox();
            if( cellBox != null )
            {
                int num = 0;
                // The serial date is cut to a whole number, dropping any time part; a null date is
                // written as 0.
                if( value != null )
                    num = (int)XlsxValueFormat.toSerialDate( value, valueFormat.getTimeZone() );
                cellBox.setIntValue( num, stringValue );
                // As with numbers, the cell value replaces the text body and shape added last.
                ArrayList textbodies = writer.getTextBodies( writer.getSheetIndex() );
                textbodies.remove( textbodies.size() - 1 );
                ArrayList shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawTime( Date value, String stringValue, TimeFormatSpec valueFormat, FontContext fc, int align )
            throws ReportException
    {
        if( textBody != null )
        {
            TextChunk chunk = new TextChunk( stringValue, fc );
            chunk.setFirst( true );
            chunk.setLast( true );
            textBody.addChunk( chunk, 0, 0, align == 0 ? 1 : align );
        }

        if( inTable )
        {
            return;
        }
        if( textBody != null && cellFormat != null )
        {
            cellFormat.setAlignment( align == 0 ? 1 : align );
            cellFormat.setFontContext( fc );
            // The time format id is registered and the cell gets value type 10.
            int formatId = XlsxValueFormat.getTimeFormatId( valueFormat, styleWriter );
            cellFormat.setNumFmt( formatId, 10 );

            int styleIndex = styleWriter.addCellFormat( cellFormat );
            cellFormat.setStyleXf( styleIndex );
            updateCellBox();

            if( cellBox != null )
            {
                // time since midnight
                double num = 0;
                if( value != null )
                {
                    // Only the fraction of the serial value is kept. Example: 45000.75 becomes
                    // 0.75.
                    num = XlsxValueFormat.toSerialTime( value, valueFormat.getTimeZone() );
                    int day = (int)num;
                    num = num - day;
                }
                // A null time is written as 0.
                cellBox.setNumericValue( num, stringValue );
                ArrayList textbodies = writer.getTextBodies( writer.getSheetIndex() );
                textbodies.remove( textbodies.size() - 1 );
                ArrayList shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawDateTime( Date value, String stringValue, DateTimeFormatSpec valueFormat, DateFormatSpec dfs, TimeFormatSpec tfs,
            FontContext fc, int align ) throws ReportException
    {
        if( textBody != null )
        {
            TextChunk chunk = new TextChunk( stringValue, fc );
            chunk.setFirst( true );
            chunk.setLast( true );
            textBody.addChunk( chunk, 0, 0, align == 0 ? 1 : align );
        }
        if( inTable )
        {
            return;
        }
        if( textBody != null && cellFormat != null )
        {
            cellFormat.setAlignment( align == 0 ? 1 : align );
            cellFormat.setFontContext( fc );
            // The format id is built from the date-time format and its date and time parts, with
            // value type 15.
            int formatId = XlsxValueFormat.getDateTimeFormatId( valueFormat, dfs, tfs, styleWriter );
            cellFormat.setNumFmt( formatId, 15 );

            int styleIndex = styleWriter.addCellFormat( cellFormat );
            cellFormat.setStyleXf( styleIndex );
            updateCellBox();
            if( cellBox != null )
            {
                double num = 0;
                if( value != null )
                {
                    // The time zone comes from the time part tfs, and unlike drawDate the serial
                    // value is not cut to a whole number.
                    num = XlsxValueFormat.toSerialDate( value, tfs.getTimeZone() );
                }
                cellBox.setNumericValue( num, stringValue );
                ArrayList textbodies = writer.getTextBodies( writer.getSheetIndex() );
                textbodies.remove( textbodies.size() - 1 );
                ArrayList shapes = writer.getShapes( writer.getSheetIndex() );
                shapes.remove( shapes.size() - 1 );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment border, String url, String tooltip,
            boolean down, boolean alphaNumeric ) throws ReportException
    {
    }

    /**
     * Group ids come from the same counter as the shapes drawn here, so ids stay unique on the
     * sheet.
     */
    public int nextGroupId()
    {
        return ++shapeCounter;
    }

    /**
     * The first sheet is the active one unless the sheets come from groups and the first sheet stayed
     * empty; then the second sheet is.
     *
     * @return true if the first sheet is the active one
     */
    boolean isActiveSheet()
    {
        return isFirstSheetUsed();
    }

    /**
     * @return true if no sheet per group is written or the first table has blocks
     */
    boolean isFirstSheetUsed()
    {
        // Without group sheets the first sheet counts as used; otherwise only when its table
        // exists and has blocks.
        if( !writer.isSheetPerGroup() )
            return true;
        XlsxTable table = writer.getTable( 0 );
        if( table != null )
        {
            return !table.getBlocks().isEmpty();
        }
        return false;
    }

    /**
     * After all drawing operations of a field are completed, update the cell box of the current bounds
     * 
     * @return the cell box or null
     */
    LayoutBox updateCellBox()
    {
        // An element without area has no cell; the box is cleared so callers see null.
        if( bounds == null || bounds[2] == 0 || bounds[3] == 0 )
        {
            cellBox = null;
            return cellBox;
        }

        // Converts to corner coordinates. Example: x 200 with width 300 gives x2 500.
        return getBoxAt( bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] );
    }

    /**
     * Finds the cell box for the given area and applies the current cell format to it.
     * @return the cell box or null
     */
    private LayoutBox getBoxAt( int x, int y, int x2, int y2 )
    {
        // Example: y in grid row 5 and y2 in row 7 give endRow 6; with no box at row 5 the row
        // above is tried and the height becomes 6 - 4 + 1 = 3.
        final int startRow = writer.getCellGrid().getRowIndex( y );
        final int startColumn = writer.getCellGrid().getColumnIndex( x );
        int endRow = writer.getCellGrid().getRowIndex( y2 ) - 1;
        final int endColumn = writer.getCellGrid().getColumnIndex( x2 ) - 1;
        // A value whose bottom falls into its start row still covers one row.
        if( endRow < startRow )
            endRow = startRow;
        int sRow = startRow;
        cellBox = writer.getCellGrid().getBox( sRow, startColumn );
        if( cellBox == null )
        {
            sRow--;
            cellBox = writer.getCellGrid().getBox( sRow, startColumn );
            if( cellBox == null )
            {
                return null;
            }
        }
        cellBox.setWidth( endColumn - startColumn + 1 );
        cellBox.setHeight( endRow - sRow + 1 );
        // The current cellFormat goes onto the box, which is updated and then merged over its span
        // unless cells are distributed singly.
        cellBox.setCellValue( cellFormat );
        writer.getCellGrid().updateBox( cellBox );
        if( writer.getCellDistribution() != CellDistribution.singlecell )
            writer.getCellGrid().mergeBox( cellBox );
        return cellBox;
    }

    /**
     * Plain accessors; all position sums above read the offsets through them.
     */
    private void setContainerX( int containerX )
    {
        this.containerX = containerX;
    }

    private int getContainerX()
    {
        return containerX;
    }

    private void setContainerY( int containerY )
    {
        this.containerY = containerY;
    }

    private int getContainerY()
    {
        return containerY;
    }

    private void setCellX( int cellX )
    {
        this.cellX = cellX;
    }

    private int getCellX()
    {
        return cellX;
    }

    private void setCellY( int cellY )
    {
        this.cellY = cellY;
    }

    private int getCellY()
    {
        return cellY;
    }

    private void setSubreportX( int subreportX )
    {
        this.subreportX = subreportX;
    }

    private int getSubreportX()
    {
        return subreportX;
    }

    private void setSubreportY( int subreportY )
    {
        this.subreportY = subreportY;
    }

    private int getSubreportY()
    {
        return subreportY;
    }

    private void setTopLevel( boolean topLevel )
    {
        this.topLevel = topLevel;
    }

    private boolean isTopLevel()
    {
        return topLevel;
    }
}
