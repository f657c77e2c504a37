/*
 * Turns the report engine's layout callbacks into drawing calls on a spreadsheet page and its
 * bands, so that containers, text boxes, tables, lines, images and typed values become cells,
 * borders and styles. The engine is expected to call in this order: startDocument, then startPage,
 * then pairs of startBand/endBand with the element callbacks nested between them, and finally
 * endDocument. Coordinates arrive relative to the enclosing element. A stack of offsets (one for
 * the band, one for each open container, subreport and table) is summed to get absolute positions.
 * A small state machine checks each element callback against the previous one and throws
 * IllegalStateException when an order is not allowed. Text arrives as a sequence of chunks. These
 * chunks feed one text writer per text cell, which is created lazily and dropped at the end of
 * each text box or cell.
 */
package com.inet.report.renderer.od.ods;

import com.inet.error.ErrorCode;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BooleanFormatSpec;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.DateTimeFormatSpec;
import com.inet.report.renderer.doc.LayoutCallbacks;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.doc.PageLayoutSupport;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.od.ColorBlend;
import com.inet.report.renderer.od.ods.OdsBorder.BorderEdge;
import com.inet.report.renderer.od.ods.OdsCellStyle.Alignment;
import com.inet.report.renderer.od.ods.OdsCellStyle.Rotation;
import com.inet.report.renderer.od.ods.OdsCellStyle.VerticalAlignment;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds mutable state between calls: the current band, the current text box or cell rectangle, the
 * pending line break and the list indent. A call therefore depends on the calls that came before
 * it in the same band.
 */
class OdsLayout implements StyledLayout, TableLayout, LayoutCallbacks, PageLayoutSupport
{

    /**
     * Labels for the checked callbacks. Each element method compares its own label against
     * lastState through checkTransition, and stores it only once its work is done.
     */
    private enum RenderState
    {
        NONE,
        START_CONTAINER,
        END_CONTAINER,
        START_SUBREPORT,
        END_SUBREPORT,
        START_TEXT_BOX,
        END_TEXTBOX,
        START_TABLE,
        END_TABLE,
        START_ROW,
        END_ROW,
        START_CELL,
        END_CELL,
        START_GROUP_TREE,
        START_GROUP,
        DRAW_LINE,
        DRAW_IMAGE,
        DRAW_VALUE,
        CREATE_GRAPHICS,
        END_DOCUMENT
    }

    /**
     * Starts as NONE. NONE has no entry in TRANSITIONS, so the first checked callback may be any
     * state.
     */
    private RenderState lastState = RenderState.NONE;

    /**
     * Maps a state to the states that may directly follow it. A state with no key here, such as
     * NONE, any END_* state or any DRAW_* state, puts no limit on the next call.
     */
    private static final Map<RenderState, Set<RenderState>> TRANSITIONS = new HashMap<>();

    static {
        // After a container opens, nested elements, lines, images, graphics or the container's end
        // may follow. DRAW_VALUE is not in this set, so a value must sit inside a text box or a
        // cell.
        RenderState renderState = RenderState.START_CONTAINER;
        Set<RenderState> hashSet = new HashSet<>();
        hashSet.add(RenderState.START_CONTAINER);
        hashSet.add(RenderState.START_SUBREPORT);
        hashSet.add(RenderState.START_TEXT_BOX);
        hashSet.add(RenderState.START_TABLE);
        hashSet.add(RenderState.START_GROUP_TREE);
        hashSet.add(RenderState.START_GROUP);
        hashSet.add(RenderState.START_TEXT_BOX);
        hashSet.add(RenderState.DRAW_LINE);
        hashSet.add(RenderState.DRAW_IMAGE);
        hashSet.add(RenderState.CREATE_GRAPHICS);
        hashSet.add(RenderState.END_CONTAINER);
        TRANSITIONS.put(renderState, hashSet);

        // A subreport must either open its first container or end straight away.
        renderState = RenderState.START_SUBREPORT;
        hashSet = new HashSet<>();
        hashSet.add(RenderState.START_CONTAINER);
        hashSet.add(RenderState.END_SUBREPORT);
        TRANSITIONS.put(renderState, hashSet);

        // Inside a text box only values (text chunks or typed values) or the end of the box may
        // come next. After a DRAW_VALUE any call is accepted, because DRAW_VALUE has no key.
        renderState = RenderState.START_TEXT_BOX;
        hashSet = new HashSet<>();
        hashSet.add(RenderState.DRAW_VALUE);
        hashSet.add(RenderState.END_TEXTBOX);
        TRANSITIONS.put(renderState, hashSet);

        // A table holds rows only. After START_TABLE either a row starts or the table ends.
        renderState = RenderState.START_TABLE;
        hashSet = new HashSet<>();
        hashSet.add(RenderState.START_ROW);
        hashSet.add(RenderState.END_TABLE);
        TRANSITIONS.put(renderState, hashSet);

        // A row may contain cells or images directly, or end.
        renderState = RenderState.START_ROW;
        hashSet = new HashSet<>();
        hashSet.add(RenderState.START_CELL);
        hashSet.add(RenderState.DRAW_IMAGE);
        hashSet.add(RenderState.END_ROW);
        TRANSITIONS.put(renderState, hashSet);

        // A cell may hold a value, a graphics area or an image, or end empty.
        renderState = RenderState.START_CELL;
        hashSet = new HashSet<>();
        hashSet.add(RenderState.DRAW_VALUE);
        hashSet.add(RenderState.END_CELL);
        hashSet.add(RenderState.CREATE_GRAPHICS);
        hashSet.add(RenderState.DRAW_IMAGE);
        TRANSITIONS.put(renderState, hashSet);
    }

    /**
     * Incremented only inside the debug branch of startBand, so it numbers bands in the debug
     * output only.
     */
    private int bandNumber = -1;

    /**
     * Like bandNumber, this counter only advances while debug output is on.
     */
    private int containerNumber = -1;

    /**
     * Fixed by the constructor from the cell distribution and handed to every band that startBand
     * creates.
     */
    private final boolean mergeLines;

    /**
     * Source of pages, styles, formats and configuration flags for the whole export.
     */
    private final OdsRenderContext renderContext;

    /**
     * Writer for the text cell being filled. It is created by drawChunk on the first chunk, or
     * replaced by the typed value methods. It is cleared by endTextBox and endCell, so the next
     * box or cell starts a fresh writer.
     */
    private OdsTextSink textWriter;

    /**
     * Sheet that bands are created on. It is replaced by startPage and, in group tree mode, by
     * startGroup for each top-level group.
     */
    private OdsPage page;

    /**
     * Band created by the latest startBand. Every draw call goes through it until endBand flushes
     * it.
     */
    private OdsBand bandRenderer;

    /**
     * One relative origin per open band, container, subreport and table. The absolute origin is
     * the sum of all entries, so each push must be matched by exactly one pop.
     */
    private Stack<Point> offsetStack = new Stack<>();

    /**
     * Sum of offsetStack, computed on demand. It is nulled by every push and pop so that it never
     * goes stale.
     */
    private Point cachedOffset;

    /**
     * Absolute x boundaries of the current table's columns, with one more entry than there are
     * columns. startCell reads them by column index and index plus colspan.
     */
    private int[] tableColumnPositions;

    /**
     * Absolute y boundaries of the current table's rows, built the same way as the column
     * positions.
     */
    private int[] tableRowPositions;

    /**
     * Background of the most recently started container. drawAdornment blends shadow colors
     * against it.
     */
    private int containerBackColor;

    /**
     * Absolute left edge of the current text box or cell. Chunk and typed value output is placed
     * at textX, textY with size textWidth by textHeight.
     */
    private int textX;

    private int textY;

    private int textHeight;

    private int textWidth;

    /**
     * Rotation of the current text box or cell in degrees. When it is not 0, drawChunk keeps all
     * lines in one cell and joins them with a newline instead of a space.
     */
    private int rotation;

    private String url;

    /**
     * Bullet prefix set by a bullet chunk. It is written just before the next text chunk and then
     * cleared.
     */
    private String bulletText;

    private String toolTip;

    /**
     * Absolute bottom edge of the last started container. startGroup and endGroup place group
     * lines there.
     */
    private int containerBottom;

    /**
     * Highest group depth that still gets group lines.
     */
    private int maxGroupLevel;

    /**
     * Current group nesting. startGroup raises it before testing it and endGroup lowers it after
     * testing it, so both sides see the same depth for one group.
     */
    private int groupDepth;

    /**
     * Set once drawChunk has created a writer for the current text box. It tells endTextBox which
     * finishTextBox form to use.
     */
    private boolean textBoxGrown;

    @Nonnull
    private final CellDistribution cellDistribution;

    /**
     * One em space per open list level. It is prefixed to the first text chunk of a line and reset
     * at the end of each text box.
     */
    private StringBuilder indentBuffer;

    /**
     * Interned default style, created on first use by getDefaultStyle.
     */
    private OdsFont defaultStyle;

    /**
     * One-entry cache: the font context, compared by identity, for which lastStyle was built.
     */
    private FontContext lastFontContext;

    /**
     * Style of the last text written. drawChunk reuses it when a plain line break is turned into a
     * space or a newline.
     */
    private OdsFont lastStyle;

    /**
     * Line break held back until the next text chunk arrives. That chunk decides whether the break
     * becomes a new cell, a separator, or the word-wrap remainder of the line.
     */
    private LineBreakChunk pendingLineBreak;

    /**
     * True when each top-level group goes on its own sheet.
     */
    private boolean groupTreeMode;

    /**
     * Grid row indices covered by the current text cell. A later line whose row lies strictly
     * between lastMinRow and lastMaxRow starts a new cell there.
     */
    private int lastMinRow;

    private int lastMaxRow;

    /**
     * Merging of lines is turned on for the linebreak, mergecells and fullmerge distributions.
     * Every other distribution leaves it off.
     */
    OdsLayout( OdsRenderContext renderContext, @Nonnull CellDistribution cellDistribution )
    {
        this.renderContext = renderContext;
        this.cellDistribution = cellDistribution;

        switch( cellDistribution )
        {
            case linebreak:
            case mergecells:
            case fullmerge:
                mergeLines = true;
                break;
            default:
                mergeLines = false;
                break;
        }
    }

    /**
     * In group tree mode the first group level becomes sheets rather than grouped rows, so the
     * limit is raised by one. For example, a group level of 2 gives 3, so depth 1 makes sheets and
     * depths 2 and 3 still get group lines.
     */
    void startDocument() throws ReportException
    {
        maxGroupLevel = renderContext.getGroupLevel();
        groupTreeMode = renderContext.isFirstGroupAsSheets();
        if( groupTreeMode )
        {
            maxGroupLevel++;
        }
    }

    /**
     * Offsets are cleared before the page is created, so no band or container offset from the
     * previous page leaks in. IOException from page creation is rethrown through
     * ErrorCode.throwAny.
     */
    void startPage() throws ReportException
    {
        try
        {
            //we are beginning a new page so reset offset
            offsetStack.clear();
            page = renderContext.createPage( renderContext.getTitle() );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public @Nonnull CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    /**
     * Only where cell content is truncated is the text laid out in the box of its element, as the report
     * cuts it; otherwise each text stays whole on one line.
     */
    @Override
    public boolean isWrappingEnabled()
    {
        return renderContext.isCellTruncate();
    }

    /**
     * The output may only be split when top-level groups are rendered as separate sheets.
     */
    @Override
    public boolean isSplittable()
    {
        return renderContext.isFirstGroupAsSheets();
    }

    /**
     * The debug branch turns the column widths and row heights into running sums for logging only.
     * For example, widths [100, 50] log positions [100, 150].
     */
    @Override
    public void startBand( int yPos, int[] rowHeights ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "**************************************************************************" );
            BaseUtils.debug( "startBand[number:" + ++bandNumber + "|y:" + yPos + "]" );

            // The page may not have column widths yet, in which case only the rows are logged.
            int[] columnWidths = page.getColumnWidths();
            if( columnWidths != null )
            {
                int[] columnPositions = new int[columnWidths.length];
                int tmpWidth = 0;
                for( int i = 0; i < columnPositions.length; i++ )
                {
                    tmpWidth += columnWidths[i];
                    columnPositions[i] = tmpWidth;
                }
                BaseUtils.debug( "ColumnPositions: " + Arrays.toString( columnPositions ) );
                BaseUtils.debug( "ColumnWidths: " + Arrays.toString( columnWidths ) );
            }
            if( rowHeights != null )
            {
                int[] realRowHeights = new int[rowHeights.length];
                int tmpHeight = 0;
                for( int i = 0; i < realRowHeights.length; i++ )
                {
                    tmpHeight += rowHeights[i];
                    realRowHeights[i] = tmpHeight;
                }
                BaseUtils.debug( "RowPositions: " + Arrays.toString( realRowHeights ) );
                BaseUtils.debug( "RowHeights: " + Arrays.toString( rowHeights ) );
            }
        }

        //bands are starting at 0/0
        pushOffset( new Point( 0, -yPos ) );

        // A new band object is created on every call and replaces the previous one, which endBand
        // has already flushed.
        bandRenderer = page.createBand( rowHeights );
        bandRenderer.setMergeLines( mergeLines );
    }

    /**
     * The band's offset is popped before flushing, so startBand and endBand must be strictly
     * paired. An unmatched pop throws EmptyStackException from java.util.Stack.
     */
    @Override
    public void endBand() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endBand" );
            BaseUtils.debug( "*************************************" );
        }
        popOffset();
        try
        {
            bandRenderer.flush();
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * The container's absolute position is checked, its background filled and its bottom recorded
     * for group lines, and then its relative origin is pushed. Example: band offset (0,-500) and
     * container at (10,520) give an absolute position of (10,20); pushing (10,520) makes children
     * see the sum (10,20).
     */
    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow )
        throws ReportException
    {
        RenderState rs = RenderState.START_CONTAINER;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "----------------------------------------------------------------------------" );
            BaseUtils.debug( "startContainer[" + "number:" + ++containerNumber + "|band:" + bandNumber + "|x:" + x + "|y:" + y + "|width:"
                + width + "|height:" + height + "|backgroundColor:" + backgroundColor + "]" );
        }

        int posX = x + getOffsetX();
        int posY = y + getOffsetY();

        //containers are not allowed to be outside of their parent element
        if( posX < 0 )
        {
            throw new IllegalArgumentException( "Container position x '" + posX + "' is outside parent!" );
        }
        if( posY < 0 )
        {
            throw new IllegalArgumentException( "Container position y '" + posY + "' is outside parent!" );
        }

        containerBackColor = backgroundColor;
        // A container with a height of zero or less gets no background fill, but it is still
        // pushed and must still be ended.
        if( height > 0 )
        {
            bandRenderer.fillRect( posX, posY, width, height, backgroundColor );
        }

        containerBottom = posY + height;
        // The relative x,y is pushed, not posX,posY, because getOffset sums the whole stack.
        pushOffset( new Point( x, y ) );

        lastState = rs;
    }

    /**
     * Pops the offset pushed by the matching startContainer.
     */
    @Override
    public void endContainer() throws ReportException
    {
        RenderState rs = RenderState.END_CONTAINER;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endContainer" );
            BaseUtils.debug( "--------------------------------------" );
        }

        popOffset();

        lastState = rs;
    }

    /**
     * The adornment is drawn at the absolute position with top alignment (1) and no rotation.
     * After that the subreport's origin is pushed for the containers inside it.
     */
    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment subreportAdornment, String tooltip )
        throws ReportException
    {
        RenderState rs = RenderState.START_SUBREPORT;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "startSubreport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }

        drawAdornment( x + getOffsetX(), y + getOffsetY(), width, height, subreportAdornment, 1, 0 );

        pushOffset( new Point( x, y ) );

        lastState = rs;
    }

    @Override
    public void endSubreport() throws ReportException
    {
        RenderState rs = RenderState.END_SUBREPORT;
        checkTransition( rs );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endSubreport" );
        }
        popOffset();
        lastState = rs;
    }

    /**
     * Turns the box into absolute coordinates and stores it, with rotation, link and tooltip, for
     * the following chunks or value call. It then draws background, borders and text layout.
     * textWriter is not reset here; it relies on the previous endTextBox or endCell having cleared
     * it.
     */
    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign, int rotation,
                              int glyphOrientation, String url, String toolTip, boolean isRichHtml ) throws ReportException
    {
        RenderState rs = RenderState.START_TEXT_BOX;
        checkTransition( rs );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "startTextBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }

        //textboxes are automatically relative to the parent box
        x += getOffsetX();
        y += getOffsetY();

        this.textX = x;
        this.textY = y;
        this.textHeight = height;
        this.textWidth = width;
        this.rotation = rotation;
        this.url = url;
        this.toolTip = toolTip;
        // Reset so that a box that receives no chunk is finished at its right edge in endTextBox.
        this.textBoxGrown = false;

        drawAdornment( textX, textY, textWidth, textHeight, adornment, vAlign, rotation );

        lastState = rs;
    }

    /**
     * Returns null when there is no font context. Otherwise it copies color and style flags, and
     * the name and size only when a font layout exists. Size is converted from twips to points, so
     * 200 twips become 10.0.
     */
    private OdsFontSettings createFontSettings( FontContext fontContext )
    {
        OdsFontSettings settings = null;
        if( fontContext != null )
        {
            FontLayout fontLayout = fontContext.getFontLayout();
            settings = new OdsFontSettings( renderContext );
            if( fontLayout != null )
            {
                settings.setFontName( renderContext.mapFontName( fontLayout.getName() ) );
                settings.setFontSize( fontLayout.getSizeTwips() / 20f );
            }
            settings.setFontColor( fontContext.getColor() );
            settings.setBold( fontContext.isBold() );
            settings.setItalic( fontContext.isItalic() );
            settings.setUnderline( fontContext.isUnderline() );
            settings.setStrikethrough( fontContext.isStrikethrough() );
        }
        return settings;
    }

    /**
     * Handles one piece of rich text. Type 1 is text, 2 a line break, 3 a bullet and 4 a list
     * begin or end marker. Types 5 to 7 are accepted and ignored; any other type throws
     * IllegalArgumentException. The first chunk of a text box or cell creates the writer, sets the
     * box alignment and opens a line.
     */
    @Override
    public void drawChunk( Chunk chunk, int originX, int originY, int horAlign ) throws ReportException
    {
        RenderState rs = RenderState.DRAW_VALUE;
        checkTransition( rs );

        OdsTextWriter textWriter = (OdsTextWriter)this.textWriter;
        if( textWriter == null )
        {
            // Records the grid rows at the top and bottom of the box. Later lines are compared
            // with this span to decide whether they get their own cell.
            lastMinRow = bandRenderer.getCellGrid().findRowIndex( 0, textY );
            lastMaxRow = bandRenderer.getCellGrid().findRowIndex( 0, textY + textHeight );
            textBoxGrown = true;
            this.textWriter = textWriter = bandRenderer.createTextWriter( textX, textY, textWidth, textHeight, url );
            bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlign ) );
            textWriter.newLine();
        }
        switch( chunk.getChunkType() )
        {
            case 1:
                TextChunk textChunk = (TextChunk)chunk;
                // Moves the baseline origin up by the font ascent to get the line's top, clamped
                // at 0. For example, origin 30 with ascent 12 gives 18.
                originY = Math.max( 0, originY - textChunk.getFontLayout().getAscent() );

                if( pendingLineBreak != null )
                {
                    //a line inside a later row of the text box starts a new text cell
                    int index = bandRenderer.getCellGrid().findRowIndex( 0, originY );
                    // The bounds are exclusive, so a line in the first or last row of the span
                    // stays in the current cell. The new cell starts at the line and keeps the
                    // original bottom. For example, textY 100, height 300 and originY 250 give a
                    // cell of height 150.
                    if( lastMinRow < index && index < lastMaxRow && rotation == 0 )
                    {
                        this.textWriter = textWriter = bandRenderer.createTextWriter( textX, originY, textWidth, textHeight + textY - originY, url );
                        lastMinRow = index;
                    }
                    else //keep the line in the same cell
                    {
                        String wordWrapDiff = pendingLineBreak.getWordWrapDiff();
                        // A null diff is treated as a plain break. A space (or a newline when
                        // rotated) is written only for a pure line break, and only when some text
                        // style has already been used.
                        if( wordWrapDiff == null )
                        {
                            if( lastStyle != null && pendingLineBreak.isOnlyLineBreak() )
                            {
                                if( rotation == 0 )
                                {
                                    textWriter.write( " ", lastStyle );
                                }
                                else
                                {
                                    textWriter.write( "\n", lastStyle );
                                }
                            }
                        }
                        else if( wordWrapDiff.length() > 0 )
                        {
                            textWriter.write( wordWrapDiff, getTextStyle( pendingLineBreak.getWordWrapDiffFontContext() ) );
                        }
                    }
                    pendingLineBreak = null;
                }

                // List indentation goes before the chunk flagged as first, and only while at least
                // one list level is open.
                if( textChunk.isFirst() && indentBuffer != null )
                {
                    textWriter.write( indentBuffer.toString(), getDefaultStyle() );
                }
                if( bulletText != null )
                {
                    // The bullet is separated from the text by an em space and is used only once.
                    textWriter.write( bulletText + "\u2003", getDefaultStyle() );
                    bulletText = null;
                }

                textWriter.write( textChunk.getText(), getTextStyle( textChunk.getFontContext() ) );

                break;
            case 2:
                LineBreakChunk lineBreakChunk = (LineBreakChunk)chunk;
                // A break that is not only a line break moves the writer to a new line at once.
                if( !lineBreakChunk.isOnlyLineBreak() )
                {
                    textWriter.newLine();
                }
                // A pure line break on the first line is dropped and never becomes pending.
                if( lineBreakChunk.isFirstLine() && lineBreakChunk.isOnlyLineBreak() )
                {
                    break;
                }
                if( lineBreakChunk.isWordWrapLineBreak() )
                {
                    // With multicells a word-wrap break is handled like a hard break and left
                    // pending. Every other distribution writes the wrap remainder into the same
                    // cell and returns without a pending break.
                    switch( cellDistribution )
                    {
                        case multicells:
                            //ignore multicells for word wrap linebreaks
                            break;
                        default:
                            String wordWrapDiff = lineBreakChunk.getWordWrapDiff();
                            if( wordWrapDiff.length() > 0 )
                            {
                                textWriter.write( wordWrapDiff, getTextStyle( lineBreakChunk.getWordWrapDiffFontContext() ) );
                            }
                            lastState = rs;
                            return;
                    }
                }
                else
                {
                    // With fullmerge every hard break becomes a new line inside the one cell.
                    // Other distributions leave the break pending.
                    switch( cellDistribution )
                    {
                        case fullmerge:
                            //fullmerge => single lines directly in one cell
                            textWriter.newLine();
                            lastState = rs;
                            return;
                        default:
                            break;
                    }
                }
                //line breaks are known late, need to insert later because of possible word wrap diffs of following chunks
                pendingLineBreak = lineBreakChunk;

                break;
            case 3:
                BulletChunk bulletChunk = (BulletChunk)chunk;
                int bulletType = bulletChunk.getBulletType();
                // Types 0, 2 and 1 map to fixed glyphs. Types 5 to 9 are built from the bullet's
                // value, so for type 5 and value 3 the prefix becomes "3.".
                if( bulletType == 0 )
                {
                    bulletText = "\u25CF";
                }
                else if( bulletType == 2 )
                {
                    bulletText = "\u25CB";
                }
                else if( bulletType == 1 )
                {
                    bulletText = "\u25A0";
                }
                else if( bulletType == 5 )
                {
                    bulletText = String.valueOf( bulletChunk.getValue() );
                }
                else if( bulletType == 9 )
                {
                    bulletText = StringFunctions.numberToAlphabetic( bulletChunk.getValue() );
                }
                else if( bulletType == 8 )
                {
                    bulletText = StringFunctions.numberToAlphabetic( bulletChunk.getValue() ).toUpperCase();
                }
                else if( bulletType == 6 )
                {
                    bulletText = StringFunctions.numberToRomanNumerals( bulletChunk.getValue() );
                }
                else if( bulletType == 7 )
                {
                    bulletText = StringFunctions.numberToRomanNumerals( bulletChunk.getValue() ).toLowerCase();
                }
                if( bulletType >= 5 )
                {
                    bulletText += ".";
                }
                break;
            case 4:
                // The buffer is created on the first list marker. A begin marker adds one em space
                // and an end marker removes one; the length never goes below zero.
                indentBuffer = indentBuffer == null ? new StringBuilder() : indentBuffer;
                if( ( (ListChunk)chunk ).isBeginningTag() )
                {
                    indentBuffer.append( "\u2003" );//em space
                }
                else
                {
                    if( indentBuffer.length() > 0 )
                    {
                        indentBuffer.setLength( indentBuffer.length() - 1 );
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
                break;
            default:
                throw new IllegalArgumentException( "Unknown chunk type: " + chunk.getChunkType() );
        }

        lastState = rs;
    }

    /**
     * Consecutive chunks that share the same FontContext instance reuse lastStyle without building
     * settings again. A new context is built and passed through intern, so equal styles are
     * shared.
     */
    private OdsFont getTextStyle( FontContext fc )
    {
        if( lastFontContext != fc )
        {
            lastFontContext = fc;
            OdsFontSettings settings = createFontSettings( fc );
            OdsFont front = renderContext.createTextStyle( settings );
            lastStyle = renderContext.intern( front );
        }
        return lastStyle;
    }

    /**
     * Codes 1 to 4 map to left, centered, right and justified. Code 0 and any unknown code give
     * DEFAULT.
     */
    private Alignment toAlignment( int alignment )
    {
        switch( alignment )
        {

            case 0:
                return Alignment.DEFAULT;
            case 1:
                return Alignment.LEFT;
            case 2:
                return Alignment.CENTERED;
            case 3:
                return Alignment.RIGHT;
            case 4:
                return Alignment.JUSTIFIED;
            default:
                return Alignment.DEFAULT;
        }
    }

    /**
     * A box that received chunks is finished at its left edge with the grown flag. An empty box is
     * finished at its right edge. After that all per-box text state is cleared, so the next box
     * starts a new writer, without indent or a pending break.
     */
    @Override
    public void endTextBox() throws ReportException
    {
        RenderState rs = RenderState.END_TEXTBOX;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endTextBox" );
        }
        if( textBoxGrown )
        {
            bandRenderer.finishTextBox( textX, textY, toolTip, true );
        }
        else
        {
            bandRenderer.finishTextBox( textX + textWidth, textY, toolTip, false );
        }
        toolTip = null;
        indentBuffer = null;
        textWriter = null;
        pendingLineBreak = null;
        lastState = rs;
    }

    /**
     * A width of 0 means a vertical line; the style code is requested with that flag. A line width
     * of 0 is drawn as 1. The position is made absolute before drawing.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment lineAdornment, boolean mso ) throws ReportException
    {
        RenderState rs = RenderState.DRAW_LINE;
        checkTransition( rs );

        OdsBorder.BorderLineStyle borderStyle = OdsBorder.fromStyleCode( lineAdornment.getLineStyle( width != 0 ) );
        int lineColor = lineAdornment.getBorderColor();
        int lineWidth = lineAdornment.getLineWidth();
        if( lineWidth == 0 )
        {
            lineWidth = 1;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "|color:" + lineColor + "|mode:"
                + borderStyle + "|lineWidth:" + lineWidth + "]" );
        }

        x += getOffsetX();
        y += getOffsetY();
        if( width == 0 )
        {
            //Draw a vertical line
            bandRenderer.drawVerticalLine( x, y, height, borderStyle, lineColor, lineWidth, 3 );
        }
        else
        {
            bandRenderer.drawHorizontalLine( x, y, width, borderStyle, lineColor, lineWidth, 3 );
        }
        lastState = rs;

    }

    /**
     * Changes the caller's rectangles in place. imageRect becomes relative to the inside of the
     * border, and borderRect becomes absolute. Example: border x 100, left border 2 and image x
     * 105 give an image x of 7. The image bytes are returned unchanged.
     */
    @Override
    public byte[] drawImage( Image image, byte[] imgData, String imageKey, Rectangle borderRect, Rectangle imageRect, Adornment adornment, String url, String toolTip )
        throws ReportException
    {
        RenderState rs = RenderState.DRAW_IMAGE;
        checkTransition( rs );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawImage borderRect[" + borderRect + "|imageRect[" + imageRect + "|url:" + url + "]" );
        }
        imageRect.x += adornment.getLeftBorderSize() - borderRect.x;
        imageRect.y += adornment.getTopBorderSize() - borderRect.y;
        borderRect.x += getOffsetX();
        borderRect.y += getOffsetY();

        OdsBorder odsAdornment = toBorderStyle( adornment );
        bandRenderer.drawImage( image, imgData, imageKey, borderRect, imageRect, adornment.getBackColor(), odsAdornment, url );
        lastState = rs;
        return imgData;
    }

    /**
     * Builds one border object from the adornment. Each side with style 0 becomes EMPTY. All drawn
     * sides share one line width, with 0 raised to 1, and one color. A shadow blends the border
     * color, with 0x7F000000 added, over the adornment's own back color.
     */
    private OdsBorder toBorderStyle( Adornment adornment )
    {
        int backColor = adornment.getBackColor();
        int lineColor = adornment.getBorderColor();
        int lineWidth = adornment.getLineWidth();
        if( lineWidth == 0 )
        {
            lineWidth = 1;
        }
        BorderEdge top;
        if( adornment.getTopStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getTopStyle() );
            top = new BorderEdge( style, lineWidth, lineColor );
        }
        else
        {
            top = BorderEdge.EMPTY;
        }
        BorderEdge bottom;
        if( adornment.getBottomStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getBottomStyle() );
            bottom = new BorderEdge( style, lineWidth, lineColor );
        }
        else
        {
            bottom = BorderEdge.EMPTY;
        }
        BorderEdge left;
        if( adornment.getLeftStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getLeftStyle() );
            left = new BorderEdge( style, lineWidth, lineColor );
        }
        else
        {
            left = BorderEdge.EMPTY;
        }
        BorderEdge right;
        if( adornment.getRightStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getRightStyle() );
            right = new BorderEdge( style, lineWidth, lineColor );
        }
        else
        {
            right = BorderEdge.EMPTY;
        }
        boolean shadow = adornment.isShadow();
        int shadowColor;
        if( shadow )
        {
            shadowColor = ColorBlend.blend( backColor, 0x7F000000 + adornment.getBorderColor() );
        }
        else
        {
            shadowColor = 0;
        }
        return OdsBorder.create( top, bottom, left, right, shadow, shadowColor );
    }

    @Override
    public void removeGraphics( java.awt.Graphics2D g2, Exception error )
    {
    }

    /**
     * Makes the area absolute and hands it, with background, border and link, to the band, which
     * returns the Graphics2D for custom painting.
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String url, String toolTip )
        throws ReportException
    {
        RenderState rs = RenderState.CREATE_GRAPHICS;
        checkTransition( rs );

        x += getOffsetX();
        y += getOffsetY();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "createGraphics[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]" );
        }

        int backgroundColor = adornment.getBackColor();
        OdsBorder border = toBorderStyle( adornment );
        Graphics2D d2 = bandRenderer.createGraphics( x, y, width, height, backgroundColor, border, url );
        lastState = rs;
        return d2;
    }

    /**
     * Builds absolute column and row boundaries, draws the table's outer adornment over the total
     * size, and pushes the table's relative origin. Example: posX 50 and widths [100, 200] give
     * column positions [50, 150, 350].
     */
    @Override
    public void startTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String url, String toolTip, Insets cellMargins )
        throws ReportException
    {
        RenderState rs = RenderState.START_TABLE;
        checkTransition( rs );

        int posX = x + getOffsetX();
        int posY = y + getOffsetY();

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "startTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString( columnWidths ) + "|rowHeights:"
                + Arrays.toString( rowHeights ) + "]" );
        }

        tableColumnPositions = new int[columnWidths.length + 1];
        tableRowPositions = new int[rowHeights.length + 1];

        tableColumnPositions[0] = posX;
        int tmpWidth = tableColumnPositions[0];
        for( int i = 1; i < tableColumnPositions.length; i++ )
        {
            tmpWidth += columnWidths[i - 1];
            tableColumnPositions[i] = tmpWidth;
        }

        tableRowPositions[0] = posY;
        int tmpHeight = tableRowPositions[0];
        for( int i = 1; i < tableRowPositions.length; i++ )
        {
            tmpHeight += rowHeights[i - 1];
            tableRowPositions[i] = tmpHeight;
        }

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "tableColumnPositions[" + Arrays.toString( tableColumnPositions ) + "]" );
            BaseUtils.debug( "tableRowPositions[" + Arrays.toString( tableRowPositions ) + "]" );
        }

        int width = 0;
        for( int i = 0; i < columnWidths.length; i++ )
        {
            width += columnWidths[i];
        }
        int height = 0;
        for( int i = 0; i < rowHeights.length; i++ )
        {
            height += rowHeights[i];
        }
        drawAdornment( posX, posY, width, height, adornment, 1, 0 );

        // Cells read the absolute boundary arrays, not the offset stack. The pushed origin still
        // has to be popped by endTable.
        pushOffset( new Point( x, y ) );

        lastState = rs;
    }

    /**
     * A row only advances the state machine; rows have no geometry of their own here.
     */
    @Override
    public void startRow() throws ReportException
    {
        RenderState rs = RenderState.START_ROW;
        checkTransition( rs );

        lastState = rs;

    }

    /**
     * Takes the cell rectangle from the table boundaries. With the positions [50, 150, 350],
     * column 1 and colspan 1 give x 150 and width 200. column + colspan and row + rowspan must not
     * exceed the column and row counts, or the array lookup throws.
     */
    @Override
    public void startCell( int column, int row, int colspan, int rowspan, CellAdornment cellAdornment, Adornment format, Insets insets, int valign,
                           int rotation, int glyphOrientation, String url, String toolTip ) throws ReportException
    {
        RenderState rs = RenderState.START_CELL;
        checkTransition( rs );

        textX = tableColumnPositions[column];
        textY = tableRowPositions[row];
        textWidth = tableColumnPositions[column + colspan] - textX;
        textHeight = tableRowPositions[row + rowspan] - textY;
        this.rotation = rotation;
        this.url = url;

        // The format's background is blended into the cell adornment itself, so the caller's
        // CellAdornment is changed.
        if( format != null )
        {
            cellAdornment.setBackColor( ColorBlend.blend( cellAdornment.getBackColor(), format.getBackColor() ) );
        }

        drawCellAdornment( textX, textY, textWidth, textHeight, cellAdornment, valign, rotation );

        lastState = rs;

    }

    /**
     * Dropping the writer makes the next cell's first chunk create its own writer.
     */
    @Override
    public void endCell() throws ReportException
    {
        RenderState rs = RenderState.END_CELL;
        checkTransition( rs );
        lastState = rs;
        textWriter = null;
    }

    @Override
    public void endRow() throws ReportException
    {
        RenderState rs = RenderState.END_ROW;
        checkTransition( rs );
        lastState = rs;
    }

    @Override
    public void endTable() throws ReportException
    {
        RenderState rs = RenderState.END_TABLE;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endTable" );
        }

        // Pops the origin pushed by startTable.
        popOffset();
        lastState = rs;
    }

    /**
     * The depth is raised first. In group tree mode a depth of 1 opens a new sheet named after the
     * group label. Otherwise a group line starts at the last container's bottom while the depth is
     * within maxGroupLevel. IOException from sheet creation is rethrown through
     * ErrorCode.throwAny.
     */
    @Override
    public void startGroup( int currentGroupLevel, String groupLabel, String requestUrl ) throws ReportException
    {
        RenderState rs = RenderState.START_GROUP;
        checkTransition( rs );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "======================================================================" );
            BaseUtils.debug( "startGroup[currentGroupLevel:" + currentGroupLevel + "|groupLabel:" + groupLabel + "]" );
        }

        try
        {
            groupDepth++;
            if( groupTreeMode && groupDepth == 1 )
            {
                //on render tree divide each group in its own page
                page = renderContext.createPage( groupLabel );
            }
            else if( groupDepth <= maxGroupLevel )
            {
                bandRenderer.startGroupLine( containerBottom );
            }
            lastState = rs;
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public void repeatGroupHeaders()
    {

    }

    /**
     * Not checked against the state machine. It mirrors startGroup for the same depth: the sheet
     * level ends no line, and other levels within the limit end their line at the last container's
     * bottom. The depth is lowered afterwards.
     */
    @Override
    public void endGroup()
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endGroup" );
            BaseUtils.debug( "======================================================================" );
        }
        if( !groupTreeMode || groupDepth != 1 )
        {
            if( groupDepth <= maxGroupLevel )
            {
                bandRenderer.endGroupLine( containerBottom );
            }
        }
        groupDepth--;
    }

    public void endDocument() throws ReportException
    {
        RenderState rs = RenderState.END_DOCUMENT;
        checkTransition( rs );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "endDocument" );
        }
        // Discards any offsets left open, so the next page starts from an empty stack.
        offsetStack.clear();
        lastState = rs;
    }

    /**
     * Picks a formatter from the number format type. Type 6, or type 2 with a currency symbol
     * other than 0, makes a currency cell. Type 5 uses a number format. Anything else uses a
     * decimal format. The writer the band returns replaces textWriter, and the cell gets the
     * requested horizontal alignment.
     */
    @Override
    public void drawNumberValue( Number n, String displayValue, NumberFormatSpec fs, FontContext fc, int horAlignParam ) throws ReportException
    {
        RenderState renderState = RenderState.DRAW_VALUE;
        checkTransition( renderState );

        OdsFontSettings settings = createFontSettings( fc );
        if( fs.getNumberFormatType() == 6 || ( fs.getNumberFormatType() == 2 && fs.getCurrencySymbolType() != 0 ) )
        {
            CurrencyCell cf = renderContext.createCurrencyCell( fs );
            OdsFormatter formatter = renderContext.createFormatter( cf );
            this.textWriter = bandRenderer.writeCurrency( n, displayValue, fs, formatter, settings, textX, textY, textWidth, textHeight );
        }
        else if( fs.getNumberFormatType() == 5 )
        {
            OdsNumberFormat numFormat = renderContext.createNumberFormat( fs );
            OdsFormatter formatter = renderContext.createFormatter( numFormat );
            this.textWriter = bandRenderer.writeNumber( n, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        }
        else
        {
            OdsDecimalFormat decimalFormat = renderContext.createDecimalFormat( fs );
            OdsFormatter formatter = renderContext.createFormatter( decimalFormat );
            this.textWriter = bandRenderer.writeDecimal( n, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        }
        bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlignParam ) );
        lastState = renderState;
    }

    /**
     * Same pattern as numbers: a date cell format is built and turned into a formatter, and the
     * value is written over the current text box or cell rectangle together with its display
     * string.
     */
    @Override
    public void drawDateValue( Date d, String displayValue, DateFormatSpec fs, FontContext textfieldFormate, int horAlignParam ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawDateValue[value:" + d + "|display:" + displayValue + "]" );
        }

        RenderState rs = RenderState.DRAW_VALUE;
        checkTransition( rs );

        DateFormatCell dfc = renderContext.createDateCell( fs );
        OdsFormatter formatter = renderContext.createFormatter( dfc );
        OdsFontSettings settings = createFontSettings( textfieldFormate );
        this.textWriter = bandRenderer.writeDate( d, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlignParam ) );
        lastState = rs;
    }

    /**
     * Time values follow the date path with a time format.
     */
    @Override
    public void drawTimeValue( Date d, String displayValue, TimeFormatSpec fs, FontContext textfieldFormate, int horAlignParam ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawTimeValue[value:" + d + "|display:" + displayValue + "]" );
        }

        RenderState rs = RenderState.DRAW_VALUE;
        checkTransition( rs );

        OdsTimeFormat dfc = renderContext.createTimeCell( fs );
        OdsFormatter formatter = renderContext.createFormatter( dfc );
        OdsFontSettings settings = createFontSettings( textfieldFormate );
        this.textWriter = bandRenderer.writeTime( d, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlignParam ) );
        lastState = rs;
    }

    /**
     * The date-time format combines the overall spec with separate date and time specs.
     */
    @Override
    public void drawDateTimeValue( Date d, String displayValue, DateTimeFormatSpec fs, DateFormatSpec dfs, TimeFormatSpec tfs, FontContext textfieldFormate,
                                   int horAlignParam ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawDateTimeValue[value:" + d + "|display:" + displayValue + "]" );
        }

        RenderState rs = RenderState.DRAW_VALUE;
        checkTransition( rs );

        DateTimeFormatCell dfc = renderContext.createDateTimeCell( fs, dfs, tfs );
        OdsFormatter formatter = renderContext.createFormatter( dfc );
        OdsFontSettings settings = createFontSettings( textfieldFormate );
        this.textWriter = bandRenderer.writeDateTime( d, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlignParam ) );
        lastState = rs;
    }

    /**
     * Boolean values are written through a boolean format built from the spec.
     */
    @Override
    public void drawBooleanValue( Boolean b, String displayValue, BooleanFormatSpec fs, FontContext textfieldFormate, int horAlignParam )
        throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "drawBooleanValue[value:" + b + "|display:" + displayValue + "]" );
        }

        RenderState rs = RenderState.DRAW_VALUE;
        checkTransition( rs );

        OdsBooleanFormat bf = renderContext.createBooleanFormat( fs );
        OdsFormatter formatter = renderContext.createFormatter( bf );
        OdsFontSettings settings = createFontSettings( textfieldFormate );
        this.textWriter = bandRenderer.writeBoolean( b, displayValue, formatter, settings, textX, textY, textWidth, textHeight );
        bandRenderer.setAlignment( textX, textY, textWidth, textHeight, toAlignment( horAlignParam ) );
        lastState = rs;
    }

    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown )
    {
    }

    @Override
    public void endMulticolumnRegion()
    {
    }

    /**
     * A box is drawn as a text box with no text, top alignment and no rotation. textBoxGrown stays
     * false, so endTextBox finishes it at its right edge.
     */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, boolean mso )
        throws ReportException
    {
        startTextBox( x, y, width, height, false, adornment, 1, 0, 0, url, toolTip, false );
        endTextBox();
    }

    /**
     * Signatures are rejected with a ReportException instead of being drawn.
     */
    @Override
    public void startSignature( int x, int y, int width, int height, Adornment boxAdornment, CertificateInfo certificateInfo ) throws com.inet.report.ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    @Override
    public void endSignature() throws com.inet.report.ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Form fields are rejected the same way as signatures.
     */
    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formFieldType, String[] values, FontContext fontContext, String fieldName )
        throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
     * Only checks and never stores. Each caller sets lastState after its own work, so a call that
     * throws part way leaves the previous state in place.
     */
    private void checkTransition( RenderState newState )
    {
        Set<RenderState> set = TRANSITIONS.get( lastState );
        if( set != null && !set.contains( newState ) )
        {
            throw new IllegalStateException( "After state '" + lastState + "' must not follow '" + newState + "'!" );
        }
    }

    /**
     * Fills the background. Any color other than 0xFFFFFFFF is followed by clearRect. Borders are
     * drawn on the four edges: top at y, bottom at y + height, left at x and right at x + width.
     * Top and left pass 1, bottom and right pass 2. A width of 0 is drawn as 1. The shadow color
     * is blended against the last container's background. Last, the vertical alignment and
     * rotation are set for the area.
     */
    private void drawAdornment( int x, int y, int width, int height, Adornment adornment, int vertical, int textRotation )
    {

        bandRenderer.fillRect( x, y, width, height, adornment.getBackColor() );
        if( adornment.getBackColor() != 0xFFFFFFFF )
        {
            bandRenderer.clearRect( x, y, width, height );
        }

        int lineColor = adornment.getBorderColor();
        int lineWidth = adornment.getLineWidth();
        if( lineWidth == 0 )
        {
            lineWidth = 1;
        }

        if( adornment.getTopStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getTopStyle() );
            bandRenderer.drawHorizontalLine( x, y, width, style, lineColor, lineWidth, 1 );
        }
        if( adornment.getBottomStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getBottomStyle() );
            bandRenderer.drawHorizontalLine( x, y + height, width, style, lineColor, lineWidth, 2 );
        }
        if( adornment.getLeftStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getLeftStyle() );
            bandRenderer.drawVerticalLine( x, y, height, style, lineColor, lineWidth, 1 );

        }
        if( adornment.getRightStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getRightStyle() );
            bandRenderer.drawVerticalLine( x + width, y, height, style, lineColor, lineWidth, 2 );
        }
        if( adornment.isShadow() )
        {
            int shadowColor = ColorBlend.blend( containerBackColor, 0x7F000000 + adornment.getBorderColor() );
            bandRenderer.fillShadow( x, y, width, height, shadowColor );
        }

        applyTextAlignment( x, y, width, height, vertical, textRotation );

    }

    /**
     * Same layout as drawAdornment, but each side takes its own color and width from the cell
     * adornment, with no change for a width of 0, and no shadow is drawn.
     */
    private void drawCellAdornment( int x, int y, int width, int height, CellAdornment adornment, int vertical, int textRotation )
    {

        bandRenderer.fillRect( x, y, width, height, adornment.getBackColor() );
        if( adornment.getBackColor() != 0xFFFFFFFF )
        {
            bandRenderer.clearRect( x, y, width, height );
        }

        if( adornment.getTopStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getTopStyle() );
            bandRenderer.drawHorizontalLine( x, y, width, style, adornment.getTopBorderColor(), adornment.getTopLineWidth(), 1 );
        }
        if( adornment.getBottomStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getBottomStyle() );
            bandRenderer.drawHorizontalLine( x, y + height, width, style, adornment.getBottomBorderColor(), adornment.getBottomLineWidth(), 2 );
        }
        if( adornment.getLeftStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getLeftStyle() );
            bandRenderer.drawVerticalLine( x, y, height, style, adornment.getLeftBorderColor(), adornment.getLeftLineWidth(), 1 );

        }
        if( adornment.getRightStyle() != 0 )
        {
            OdsBorder.BorderLineStyle style = OdsBorder.fromStyleCode( adornment.getRightStyle() );
            bandRenderer.drawVerticalLine( x + width, y, height, style, adornment.getRightBorderColor(), adornment.getRightLineWidth(), 2 );
        }

        applyTextAlignment( x, y, width, height, vertical, textRotation );
    }

    /**
     * Vertical code 2 gives middle, 3 gives bottom, and any other code gives top. Rotations of 90,
     * 270 and 180 degrees map to their styles, and any other value gives the default.
     */
    private void applyTextAlignment( int x, int y, int width, int height, int vertical, int textRotation )
    {
        VerticalAlignment verticalAlignment;
        Rotation rotation;
        switch( vertical )
        {
            case 2:
                verticalAlignment = VerticalAlignment.MIDDLE;
                break;
            case 3:
                verticalAlignment = VerticalAlignment.BOTTOM;
                break;
            default:
                verticalAlignment = VerticalAlignment.TOP;
        }
        switch( textRotation )
        {
            case 90:
                rotation = Rotation.TEXT_ROTATION_90_DEGREE;
                break;
            case 270:
                rotation = Rotation.TEXT_ROTATION_270_DEGREE;
                break;
            case 180:
                rotation = Rotation.TEXT_ROTATION_180_DEGREE;
                break;
            default:
                rotation = Rotation.DEFAULT;
        }
        bandRenderer.setTextLayout( x, y, width, height, verticalAlignment, rotation );
    }

    private int getOffsetX()
    {
        return getOffset().x;
    }

    private int getOffsetY()
    {
        return getOffset().y;
    }

    /**
     * Returns the cached sum when there is one. Otherwise it adds up every stacked origin. For
     * example, band (0,-500) plus container (10,520) give (10,20). The returned Point is the
     * cached instance itself.
     */
    private Point getOffset()
    {
        if( cachedOffset != null )
        {
            return cachedOffset;
        }
        int xPos = 0;
        int yPos = 0;
        for( Point p : offsetStack )
        {
            xPos += p.x;
            yPos += p.y;
        }

        cachedOffset = new Point( xPos, yPos );
        return cachedOffset;
    }

    /**
     * Invalidates the cache before changing the stack, so the next getOffset sums again.
     */
    private void pushOffset( Point offset )
    {
        cachedOffset = null;
        offsetStack.push( offset );
    }

    /**
     * Popping an empty java.util.Stack throws EmptyStackException, so every pop needs an earlier
     * push.
     */
    private void popOffset()
    {
        cachedOffset = null;
        offsetStack.pop();
    }

    /**
     * Created and interned on the first call, then reused for bullets and list indents.
     */
    private @Nullable OdsFont getDefaultStyle()
    {
        OdsFont defaultStyle = this.defaultStyle;
        if( defaultStyle == null )
        {
            OdsFont def = renderContext.createDefaultTextStyle();
            this.defaultStyle = defaultStyle = renderContext.intern( def );
        }
        return defaultStyle;
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, boolean down,
                             boolean alphaNumeric ) throws ReportException
    {
    }

}
