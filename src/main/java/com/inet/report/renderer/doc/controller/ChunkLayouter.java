/*
 * Collects the chunks, images and graphics that element renderers draw and turns them into a
 * line-and-tab stream in the target ItemList. Positioned output is grouped into LineBuffers kept
 * sorted by bottom y, and each line holds tab stops sorted by x. endSection writes, for each line,
 * filler blank lines for the vertical gap above it, a TabRow, the line's own items, each tab
 * followed by its chunks, and a newline. Subreport sections only shift offsetY and leave their
 * lines for the enclosing section to write. While deferring, chunks and images go straight into
 * the target, and endLayout later moves each trailing table into its own line.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportBase;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextLayoutBuilder;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesHelper;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.FormulaContext;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.TabInfo;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Position;

/**
 * Aggregates chunk writes into an editable output.
 *
 */
class ChunkLayouter extends LayoutRenderer {

    /**
     * Supplies the RichTextLayouter, fallback font layouts and border adornments; the constructor
     * also clears text rotation in its report.
     */
    private final DocumentReportRenderer context;

    /**
     * Kept in ascending order of getOffset (line bottom) so findIndex can search it; cleared after
     * each top-level endSection.
     */
    private final ArrayList<LineBuffer> lines = new ArrayList<>();

    /**
     * Computes element heights and writes element content; renderElement checks whether a write
     * appended exactly one GraphicsItem to the target.
     */
    private final RichTextLayouter layouter;

    /**
     * Receives all output operations; startIndex and flushTo refer to positions in this list.
     */
    @Nonnull
    private ItemList target;

    /**
     * Target size at the last beginSection; flushTo cuts back to it, and endLayout only moves
     * tables found at or after it.
     */
    private int startIndex;

    /**
     * Left edge of the element being rendered, used to place the tab after an end-of-line chunk.
     */
    private int left;

    /**
     * Right edge (left plus width) of the element being rendered, used for centre and right tabs.
     */
    private int right;

    /**
     * tabX and tabAlign give the tab for text outside a list; lineOffset is the bottom of the last
     * written line, relative to the next section's top; maxHeight is the last line height
     * addLineBox filled with, 0 until first set.
     */
    private int tabX, tabAlign, lineOffset, maxHeight;

    /**
     * Font layout of the last filler lines, reused when a line has none and compared to prefer the
     * shorter line pitch.
     */
    private FontLayout font;

    /**
     * Origin of the current subreport, added to every incoming coordinate; offsetY also grows by
     * each subreport section's height.
     */
    private int offsetX, offsetY;

    private boolean inSubreport;

    /**
     * True between beginDeferred and endLayout; chunks and images are then appended to the target
     * unsorted, with no line grouping.
     */
    private boolean deferring;

    /**
     * Line open for list content; while set, chunks and newlines go into its item list in order
     * instead of into tabs.
     */
    private LineBuffer currentLine;

    /**
     * Nesting depth of list begin and end chunks; the open list line is closed when it drops back
     * to 0.
     */
    private int listDepth;

    /**
     * Passed into every ChunkOp; -1 means none, and renderElement sets it per element and resets
     * it afterwards.
     */
    private int borderColor;

    private int backColor;

    /**
     * Background for subreport sections that have no color of their own.
     */
    private int subreportBackColor;

    /**
     * Background of the current subreport section; currentBackColor reads it only while
     * inSubreport.
     */
    private int activeBackColor;

    /**
     * Color that flushBackColor restores; valid only while backColorSaved is true.
     */
    private int savedBackColor;

    private boolean backColorSaved;

    /**
     * Open hyperlink start tag; text and image chunks drawn while it is set are wrapped between it
     * and a closing tag.
     */
    private HyperlinkChunk hyperlink;

    ChunkLayouter( DocumentReportRenderer context, @Nonnull ItemList target ) {
        this.context = context;
        this.target = target;
        this.layouter = RichTextLayouter.create( context, new TextLayoutBuilder( false, false, true ) );

        // Clears rotation and glyph orientation in the report model itself, subreports included,
        // before any element is laid out.
        resetRotation( context );
    }

    /**
     * Resets the rotation and orientation of all {@link TextProperties} (including all subreports).
     *
     * @param report the ReportBase
     */
    private static void resetRotation( ReportBase report ) {
        // Walks every section of the report, and resetSection recurses into subreport engines.
        ArrayList<Section> sections = report.getSections();
        for( int i = 0, size = sections.size(); i < size; i++ ) {
            resetSection( sections.get( i ) );
        }
    }

    /**
     * Resets the rotation and orientation of a section (including all subreports).
     *
     * @param section the section to be processed
     */
    private static void resetSection( Section section ) {
        for( int i = 0, size = section.getReportElementsCount(); i < size; i++ ) {
            Element element = section.getReportElement( i );
            if( element instanceof TextProperties ) {
                TextProperties tp = (TextProperties)element;
                tp.setTextRotation( 0 );
                tp.setTextRotationFormula( null );
                tp.setGlyphOrientation( 0 );
                tp.setGlyphOrientationFormula( null );
            }
            // Type 39 is a subreport, whose own report state is reset recursively through its
            // engine.
            switch( element.getType() ) {
                case 39: // subreport
                    resetRotation( ParameterApplier.getEngineState( ( (Subreport)element ).getEngine() ) );
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setTarget( @Nonnull ItemList target ) {
        // Only swaps the list; startIndex still refers to positions in the previous target.
        this.target = target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void startLayout() {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void restore( PaintState s ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void save( PaintState s ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void placeCell( int fixedRows, int fixedCols, int parma ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endRow() {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void flushTo() {
        // Drops everything added to the target since the last beginSection.
        target.truncateAt( startIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void finishCell() {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void beginSection( SectionRenderer section, int width ) {
        // Remembers where this section's output starts so flushTo and endLayout can find it.
        startIndex = target.size();
        int color = section.getSection().getBackColor();
        // In a subreport, -1 means the section inherits subreportBackColor; in the main report the
        // value, even -1, becomes backColor.
        if( inSubreport ) {
            if( color == -1 ) {
                activeBackColor = subreportBackColor;
            } else {
                activeBackColor = color;
            }
        } else {
            backColor = color;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void continueSection( SectionRenderer section, int width, int i2 ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endSection( SectionRenderer section, int height ) {
        // Closes an open list line first so its bottom and height are final before it is written.
        if( currentLine != null ) {
            currentLine.close();
            currentLine = null;
        }
        if( inSubreport ) {
            // Subreport sections stack vertically: the next section's coordinates are shifted by
            // this height, and its lines stay in the list for the outer section.
            offsetY += height;
        } else {
            // Example: lineOffset 0 and a line with top 240 give a 240 gap of filler; after a line
            // with bottom 480 lineOffset becomes 480, so a next line with top 720 gets another 240
            // gap.
            for( int lineIndex = 0; lineIndex < lines.size(); lineIndex++ ) {
                LineBuffer line = lines.get( lineIndex );
                int lineHeight = line.getHeight();
                addLineBox( line.getY() - lineOffset, lineHeight, line.getFontLayout() );
                ArrayList<TabStop> tabs = line.getTabs();
                target.add( new TabRow( tabs ) );
                line.appendItems( target );
                for( TabStop tab : tabs ) {
                    target.add( tab );
                    ArrayList<ChunkOp> chunks = tab.getChunks();
                    target.addAll( chunks );
                }
                target.add( NewlineOp.INSTANCE );
                lineOffset = line.getOffset();
            }
            // Rebases lineOffset onto the next section's top: a last bottom of 960 in a section of
            // height 1000 gives -40, so a line at top 200 of the next section sees a 240 gap.
            lineOffset -= height;
            lines.clear();
        }
    }

    /**
     * Adds empty lines as long as the remaining gap is larger than half of the line height of the used font layout.
     *
     * @param height the gap to fill with empty lines
     * @param lineHeight the height of the following line
     * @param layout the font layout used to display the line
     */
    private void addLineBox( int height, int lineHeight, FontLayout layout ) {
        // Before any line has been written, 240 is the default line height.
        if( maxHeight <= 0 ) {
            maxHeight = 240;
        }
        // Size of the fallback SansSerif layout, capped by the previous line height.
        int min = Math.min( lineHeight, maxHeight );
        if( layout == null ) {
            layout = font != null ? font : context.createFontLayout( "SansSerif", Font.PLAIN, min, "" );
        }
        int layoutHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        // The shorter of the line's font and the previous filler font is used, so gaps are filled
        // in finer steps.
        if( font != null ) {
            int fl = font.getAscent() + font.getDescent() + font.getLeading();
            if( fl < layoutHeight ) {
                layout = font;
                layoutHeight = fl;
            }
        }
        // Each blank line is an empty text chunk plus a newline. Example: gap 500 and pitch 240
        // give 500, 260 (both over 120), then 20 stops, so two lines. A zero or negative gap adds
        // none.
        while( height > layoutHeight / 2 ) {
            target.add( new ChunkOp( new TextChunk( "", new FontContext( layout, Font.PLAIN, 0 ) ), 0, 0, 0, -1 ) );
            target.add( NewlineOp.INSTANCE );
            height -= layoutHeight;
        }
        // Remembered for the next call's fallback size and font comparison.
        maxHeight = lineHeight;
        font = layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void beginDeferred() {
        deferring = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endLayout() {
        // Ends deferral and restores any background color changed by saveBackColor before tables
        // are relocated.
        deferring = false;
        flushBackColor();
        // Works from the last StartTable backwards, so each move covers one table and its trailing
        // items, later tables having already been moved out.
        int index = target.indexOfLast( StartTable.class );
        while( index >= startIndex ) {
            StartTable start = (StartTable)target.get( index );
            int y = start.getY();
            int height = 0;
            for( int h : start.getRowHeights() ) {
                height += h;
            }
            // The table's line has its bottom at the table's y plus the sum of its row heights,
            // and is closed so overlap matching never puts other content into it.
            LineBuffer line = startLine( y + height, height );
            // The line now carries the vertical position, so the table starts at 0 within it.
            start.setY( 0 );
            for( int i = index; i < target.size(); i++ ) {
                line.addItem( target.get( i ) );
            }
            // The moved items now belong only to the line.
            target.truncateAt( index );
            index = target.indexOfLast( StartTable.class );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawLine( int x, int y, int width, int height, AbstractLineElement line, boolean inCell,
            RowPositionItem rowPositions ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawLine( @Nonnull FormulaContext context, int x, int y, int width, int height, @Nonnull AbstractLineElement element )
            throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawLine( int x, int y, int width, int height, @Nonnull Line box, boolean drawEmptyLines,
            @Nullable RowPositionItem verticalLines ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void beginSubreport( Subreport subreport ) {
        // Subreport coordinates are relative to the subreport, so its position becomes the offset
        // for everything it draws.
        this.offsetX = subreport.getX();
        this.offsetY = subreport.getY();
        inSubreport = true;
        // A -1 from BorderMath.getBorderColor falls back to the main report's current backColor.
        subreportBackColor = BorderMath.getBorderColor( subreport );
        if( subreportBackColor == -1 ) {
            subreportBackColor = backColor;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endSubreport( int height ) {
        // Lines created in the subreport stay in the list and are written by the enclosing
        // section's endSection.
        offsetX = offsetY = 0;
        inSubreport = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearSubreport() {
        offsetX = offsetY = 0;
        inSubreport = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int renderElement( ElementRenderer<? extends Element> renderer, int elementHeight, ElementFilter filter )
            throws ReportException {
        // A new element ends any open list line from the previous one.
        if( currentLine != null ) {
            currentLine.close();
            currentLine = null;
        }
        // The filter before and EndCell after bracket this element's output as one cell.
        if( filter != null ) {
            target.add( filter );
        }
        Element element = renderer.getElement();
        int height = layouter.computeHeight( element, elementHeight, true );
        // Zero-height or empty elements write no content and give the cell a blank adornment.
        if( height == 0 || RendererUtils.isEmptyElement( element ) ) {
            height = 0;
            if( filter != null ) {
                filter.setAdornment( Adornment.BLANK_ADORNMENT );
            }
        } else {
            // Border color comes from the element; if it has none and the cell has no background
            // either, the current section background is used, but a cell background keeps it -1.
            borderColor = BorderMath.getBorderColor( (BorderProperties)element );
            if( borderColor == -1 ) {
                int cellBack = filter != null ? filter.getCellAdornment().getBackColor() : -1;
                if( cellBack == -1 ) {
                    borderColor = currentBackColor();
                }
            }
            // End-of-line chunks drawn by this element take their tab positions from these edges.
            left = element.getX();
            right = left + element.getWidth();

            int oldLen = target.size();
            layouter.writeTextElement( element );
            // If the write appended exactly one item and it is a GraphicsItem, it is moved out of
            // the flat target into a positioned line.
            if( ( oldLen == target.size() - 1 ? target.get( oldLen ) : null ) instanceof GraphicsItem ) {
                placeGraphic( (GraphicsItem)target.get( oldLen ), element, height );
            }
            // Later chunks from other sources must not inherit this element's border color.
            borderColor = -1;
        }
        if( filter != null ) {
            target.add( EndCell.INSTANCE );
        }
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int renderElement( FieldFormatRenderer renderer, int height, ElementFilter filter ) throws ReportException {
        // Field-format renderers take the same path as every other element renderer.
        return renderElement( (ElementRenderer<? extends Element>)renderer, height, filter );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void placeGraphic( @Nonnull GraphicsItem graphic, @Nonnull Element element, int height ) {
        Adornment ad = context.createBorderAdornment( (BorderProperties)element );
        int rotation;
        if( element instanceof TextProperties ) {
            rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)element );
        } else {
            rotation = 0;
        }
        // Looks for a line spanning the 240 units below the element top. Example: element y 1000
        // and offsetY 0 create a line with bottom 1240 and top 1000, so the graphic's y becomes 0;
        // joining a line with top 900 gives 100.
        LineBuffer target = lineAt( element.getY() + 240, 240 );
        graphic.init( element.getX() + offsetX, element.getY() - ( target.getY() - offsetY ), element.getWidth(),
                height, ad, rotation, null, null );
        // Relies on the graphic being the last item in the target, as checked by renderElement
        // before this call.
        this.target.remove( this.target.size() - 1 ); // remove the graphic added by the text element writer
        target.addItem( graphic );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawChunk( @Nonnull Chunk chunk, int x, int y, int align ) {
        // Deferred chunks keep absolute coordinates and are not grouped into lines.
        if( deferring ) {
            target.add( new ChunkOp( chunk, x + offsetX, y + offsetY, align, borderColor ) );
        } else {
            // Chunk types are decided by number: 1 text, 6 image, 2 end of line, 7 hyperlink, 8
            // currency, 4 list; any other type is only kept inside an open list line.
            int type = chunk.getChunkType();
            switch( type ) {
                case 1: // text
                case 6: // image
                    ChunkOp[] chunks;
                    if( hyperlink == null ) {
                        chunks = new ChunkOp[1];
                        chunks[0] = new ChunkOp( chunk, x + offsetX, y + offsetY, align, borderColor );
                    } else {
                        chunks = new ChunkOp[3];
                        chunks[0] = new ChunkOp( hyperlink, x + offsetX, y + offsetY, align, borderColor );
                        chunks[1] = new ChunkOp( chunk, x + offsetX, y + offsetY, align, borderColor );
                        chunks[2] = new ChunkOp( new HyperlinkChunk( false, null ), x + offsetX, y + offsetY, align,
                                borderColor );
                    }
                    // Inside a list, content stays in drawing order as line items instead of going
                    // into tabs.
                    if( currentLine != null ) {
                        for( ChunkOp c : chunks ) {
                            currentLine.addItem( c );
                        }
                    } else {
                        LineBuffer target;
                        // Text lines take their height from the font's ascent, descent and leading
                        // and keep the tallest font; images use their own height.
                        if( chunk.getChunkType() == 1 ) {
                            FontLayout layout = ( (TextChunk)chunk ).getFontLayout();
                            int height = layout.getAscent() + layout.getDescent() + layout.getLeading();
                            target = lineAt( y, height );
                            target.updateFontLayout( height, layout );
                        } else {
                            int height = ( (ImageChunk)chunk ).getHeight();
                            target = lineAt( y, height );
                        }
                        // Chunks on the same line at the same tabX share one tab and are written
                        // in the order drawn.
                        TabStop tabTarget = target.getOrCreateTab( tabX, tabAlign );
                        for( ChunkOp c : chunks ) {
                            tabTarget.addChunk( c );
                        }
                    }
                    break;
                case 2: // end of line
                    if( currentLine != null ) {
                        currentLine.addItem( NewlineOp.INSTANCE );
                    } else {
                        // Sets the tab for the following text: alignments 0, 1 and 4 go to the
                        // left edge, 2 to the centre, 3 to the right edge. Example: left 1000,
                        // right 3000, offsetX 500 gives centre 2500; other values leave tabX
                        // unchanged.
                        tabAlign = align;
                        switch( align ) {
                            case 0:
                            case 1:
                            case 4:
                                tabX = left + offsetX;
                                break;
                            case 2:
                                tabX = ( left + right ) / 2 + offsetX;
                                break;
                            case 3:
                                tabX = right + offsetX;
                                break;
                        }
                    }
                    break;
                case 7: // hyperlink
                    HyperlinkChunk hyper = (HyperlinkChunk)chunk;
                    // A begin tag is held until the matching end tag, which clears it.
                    if( hyper.isBeginningTag() ) {
                        hyperlink = hyper;
                    } else {
                        hyperlink = null;
                    }
                    break;
                case 8: // currency
                    drawCurrency( (CurrencyChunk)chunk, x, y );
                    break;
                default:
                    if( currentLine == null ) {
                        // A list start opens a closed line at y with its own TabStop at x; its
                        // height is y capped by maxHeight, or 240 when that is unset.
                        if( chunk.getChunkType() == 4 ) { // list
                            currentLine = startLine( y, Math.min( y, maxHeight <= 0 ? 240 : maxHeight ) );
                            currentLine.addItem( new TabStop( x + offsetX, align ) );
                        } else {
                            break;
                        }
                    }
                    currentLine.addItem( new ChunkOp( chunk, x + offsetX, y + offsetY, align, borderColor ) );
                    // Begin tags nest deeper; the end tag that returns to depth 0 closes the line
                    // so its final position comes from its last chunk.
                    if( chunk.getChunkType() == 4 ) {
                        if( ( (ListChunk)chunk ).isBeginningTag() ) {
                            listDepth++;
                        } else {
                            listDepth--;
                            if( listDepth == 0 ) {
                                currentLine.close();
                                currentLine = null;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws a composite currency chunk (prefix + value + suffix).
     * <p>
     * The value is aligned to the right (left of the suffix with a minimum distance of
     * {@link CurrencyChunk#getSuffixSize()}). If the value is wider than the available space, it is truncated. Each
     * text piece is placed as {@link ChunkOp} at its own {@link TabStop}.
     *
     * @param chunk the currency chunk (prefix + value + suffix)
     * @param x the x coordinate of the chunk
     * @param y the y coordinate of the chunk
     */
    private void drawCurrency( @Nonnull CurrencyChunk chunk, int x, int y ) {
        FontContext fontContext = chunk.getFontContext();
        FontLayout layout = fontContext.getFontLayout();
        // The line height is the font's ascent plus descent plus leading.
        int lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        int absX = x + offsetX;
        int absY = y + offsetY;
        int width = chunk.getWidth();
        int suffixSize = chunk.getSuffixSize();

        String prefix = chunk.getPrefix();
        String value = chunk.getValue();
        String suffix = chunk.getSuffix();
        int prefixWidth = layout.stringWidth( prefix );
        int suffixWidth = suffix.isEmpty() ? 0 : layout.stringWidth( suffix );
        // Space left for the value after the prefix and the larger of the reserved suffix size and
        // the real suffix width, never below 0.
        int maxValueWidth = Math.max( 0, width - prefixWidth - Math.max( suffixSize, suffixWidth ) );
        int valueWidth = layout.stringWidth( value );
        if( valueWidth > maxValueWidth ) {
            value = truncateToWidth( value, layout, maxValueWidth );
            valueWidth = layout.stringWidth( value );
        }

        // Right-aligns the value before the suffix reservation but never left of the prefix end.
        // Example: width 3000, prefix 200, suffix size 300, value 1000 gives 200 + 1500 = 1700.
        int valueOffsetX = prefixWidth + Math.max( 0, Math.max( 0, width - prefixWidth - suffixSize ) - valueWidth );

        // lineAt adds offsetY itself, so it gets the relative y while the chunks get the absolute
        // one.
        LineBuffer line = lineAt( y, lineHeight );
        line.updateFontLayout( lineHeight, layout );
        // Prefix, value and suffix each get their own left-aligned tab (alignment 1); a tab
        // already at the same x is reused.
        TabStop prefixTab = line.getOrCreateTab( absX, 1 );
        prefixTab.addChunk( createTextChunkOp( prefix, fontContext, absX, absY, 1 ) );

        int valueTabX = absX + valueOffsetX;
        TabStop valueTab = line.getOrCreateTab( valueTabX, 1 );
        valueTab.addChunk( createTextChunkOp( value, fontContext, valueTabX, absY, 1 ) );

        if( !suffix.isEmpty() ) {
            // The suffix ends flush with the right edge of the currency field, so in the example a
            // 250-wide suffix starts at 2750.
            int suffixTabX = absX + width - suffixWidth;
            TabStop suffixTab = line.getOrCreateTab( suffixTabX, 1 );
            suffixTab.addChunk( createTextChunkOp( suffix, fontContext, suffixTabX, absY, 1 ) );
        }
    }

    /**
     * Drops characters from the end one at a time until the rest fits; gives an empty string when
     * nothing fits or maxWidth is 0 or less.
     */
    private static @Nonnull String truncateToWidth( @Nonnull String text, @Nonnull FontLayout layout, int maxWidth ) {
        if( text.isEmpty() || maxWidth <= 0 ) {
            return "";
        }
        if( layout.stringWidth( text ) <= maxWidth ) {
            return text;
        }
        int end = text.length();
        while( end > 0 && layout.stringWidth( text.substring( 0, end ) ) > maxWidth ) {
            end--;
        }
        return text.substring( 0, end );
    }

    /**
     * The new chunk carries the current element's borderColor, like every other ChunkOp.
     */
    private ChunkOp createTextChunkOp( @Nonnull String text, @Nonnull FontContext fontContext, int x, int y,
            int alignment ) {
        TextChunk chunk = new TextChunk( text, fontContext );
        return new ChunkOp( chunk, x, y, alignment, borderColor );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawImage( Image image, byte[] rawData, String mime, Rectangle outer, Rectangle inner,
            Adornment ad, String bookmark, String alt, String tooltip ) {
        PlaceholderEvaluable img = new PlaceholderEvaluable( image, rawData, mime, inner, inner, ad, bookmark, alt, tooltip );
        // Deferred images keep their unadjusted coordinates and go straight into the target.
        if( deferring ) {
            target.add( img );
        } else {
            // Same placement as placeGraphic: inner is shifted by the subreport x offset and made
            // relative to the top of the line found 240 below it.
            LineBuffer target = lineAt( inner.y + 240, 240 );
            inner.x += offsetX;
            inner.y -= ( target.getY() - offsetY );
            target.addItem( img );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    GraphicsItem createGraphic( int x, int y, int width, int height, Adornment ad, BufferedGraphics2D bgraphics,
            String bookmark, String tooltip ) {
        // Uses the same line lookup and relative y as placeGraphic, but creates the item itself
        // and adds it only to the line.
        LineBuffer target = lineAt( y + 240, 240 );
        y = y - ( target.getY() - offsetY );
        GraphicsItem g = new GraphicsItem( x + offsetX, y, width, height, ad, bgraphics, bookmark, tooltip );
        target.addItem( g );
        return g;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void drawLink( int x, int y, int width, int height, String color, String alt ) {
    }

    /**
     * Creates a new closed line at the specified y coordinate.
     *
     * @param y the y coordinate of the line
     * @param height the height of the line
     * @return the new LineBuffer object
     */
    LineBuffer startLine( int y, int height ) {
        // Inserts at the sorted position, and before any line that has the same bottom.
        y += offsetY;
        int pos = findIndex( lines, y );
        if( pos < 0 ) {
            pos = -pos - 1;
        }
        LineBuffer lb = new LineBuffer( y, height );
        // Closed only blocks overlap matching; an exact bottom match in lineAt still returns this
        // line.
        lb.markClosed();
        lines.add( pos, lb );
        return lb;
    }

    /**
     * Fetches the line or creates a new one.
     *
     * @param y the y coordinate
     * @param height the estimated line height
     * @return the LineBuffer
     */
    @Nonnull
    LineBuffer lineAt( int y, int height ) {
        // An exact bottom match is reused; otherwise the lines just after and just before the
        // insertion point are compared.
        y += offsetY;
        int pos = findIndex( lines, y );
        if( pos >= 0 ) {
            return lines.get( pos );
        }
        pos = -pos - 1;
        LineBuffer next = null;
        LineBuffer below = null;
        float nextRatio = 0;
        float belowRatio = 0;
        if( pos < lines.size() ) {
            next = lines.get( pos );
            nextRatio = next.overlapRatio( y, height );
        }
        if( pos > 0 && pos <= lines.size() ) {
            below = lines.get( pos - 1 );
            belowRatio = below.overlapRatio( y, height );
        }
        // Reuses a neighbour covering more than half of the requested height, trying the later one
        // first. Example: a line spanning 240..480 covers 220 of a request spanning 260..500, a
        // ratio of 0.92, so it is reused.
        if( nextRatio > 0.5f ) {
            return next;
        } else if( belowRatio > 0.5f ) {
            return below;
        }
        LineBuffer lb = new LineBuffer( y, height );
        lines.add( pos, lb );
        return lb;
    }

    /**
     * Binary search for the given offset in a list sorted by offset.
     *
     * @param list the sorted list
     * @param offset the offset to search
     * @return the index of the found entry, or {@code -(insertion point + 1)} if not found
     */
    static final int findIndex( List<? extends Position> list, int offset ) {
        // Needs the list sorted ascending by getOffset; with duplicate offsets any matching index
        // may be returned.
        int low = 0;
        int high = list.size() - 1;
        while( low <= high ) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = ( low + high ) >>> 1;
            int midOffset = list.get( mid ).getOffset();
            if( midOffset < offset ) {
                low = mid + 1;
            } else if( midOffset > offset ) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -( low + 1 );
    }

    //----------helper classes----------

    /**
     * A line of chunks.
     *
     */
    static class LineBuffer implements Position {
        /**
         * y is the line bottom and the sort key; the top is y minus height.
         */
        private int y, height;

        /**
         * Sorted by x through findIndex in getOrCreateTab.
         */
        private ArrayList<TabStop> tabs = new ArrayList<>();

        /**
         * Created on first addItem; holds list content, graphics, images and tables in the order
         * added, written before the tabs.
         */
        private ArrayList<LayoutItem> items;

        private FontLayout fontLayout;

        private boolean closed;

        /**
         * Creates a LineBuffer.
         *
         * @param y the y coordinate of the line (bottom of the text line)
         * @param height the height of the line
         */
        LineBuffer( int y, int height ) {
            this.y = y;
            this.height = height;
            // Lines must have positive height; zero or negative height throws.
            if( height <= 0 ) {
                throw new IllegalStateException( "height: " + height );
            }
        }

        void updateFontLayout( int height, @Nonnull FontLayout fontLayout ) {
            // The first font is always taken, even when its height is below the initial estimate;
            // after that only a taller one replaces it.
            if( this.fontLayout == null || height > this.height ) {
                this.fontLayout = fontLayout;
                this.height = height;
            }
        }

        @Nullable FontLayout getFontLayout() {
            return fontLayout;
        }

        /**
         * Adds an item to this row.
         *
         * @param next the next row item
         */
        void addItem( @Nonnull LayoutItem next ) {
            if( items == null ) {
                items = new ArrayList<>();
            }
            items.add( next );
        }

        /**
         * Appends the items of this row to an item list.
         *
         * @param target the target list
         */
        void appendItems( ItemList target ) {
            if( items != null ) {
                target.addAll( items );
            }
        }

        /**
         * Moves the bottom to the last ChunkOp's y and grows the height by one font line. Example:
         * y 1000, last chunk at 1480, font 240 gives height 720 and top 760. Expects at least one
         * item to have been added.
         */
        void close() {
            int yBot = 0;
            for( LayoutItem item : items ) {
                if( item instanceof ChunkOp ) {
                    ChunkOp chunkOp = (ChunkOp)item;
                    if( fontLayout == null && chunkOp.getChunk().getChunkType() == 1 ) {
                        fontLayout = ( (TextChunk)chunkOp.getChunk() ).getFontLayout();
                    }
                    yBot = chunkOp.getY();
                }
            }
            // 240 is used when no text chunk supplied a font.
            int guessedHeight = 240;
            if( fontLayout != null ) {
                guessedHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
            }
            height = ( yBot - y ) + guessedHeight;
            y = yBot;
        }

        /**
         * Fraction of the requested span (y2 - h2 to y2) that this line's span covers; 0 for
         * closed lines or no overlap.
         */
        float overlapRatio( int y2, int h2 ) {
            if( closed ) {
                return 0;
            }
            int top = Math.max( y2 - h2, y - height );
            int h = Math.min( y2, y ) - top;
            if( h >= 0 ) {
                return (float)h / h2;
            } else {
                return 0;
            }
        }

        /**
         * Marks this line as closed; a closed line is not reused for overlapping lines.
         */
        public void markClosed() {
            closed = true;
        }

        /**
         * Gets the tabs of this line.
         *
         * @return the tabs of this line
         */
        public ArrayList<TabStop> getTabs() {
            return tabs;
        }

        /**
         * Gets an existing tab or creates a new one.
         *
         * @param x the x of the tab
         * @param alignment the alignment of the tab
         * @return the tab of the line at position x
         */
        TabStop getOrCreateTab( int x, int alignment ) {
            // A tab at the same x is reused whatever its alignment; otherwise a new one is
            // inserted keeping the order.
            int index = findIndex( tabs, x );
            if( index >= 0 ) {
                return tabs.get( index );
            } else {
                TabStop newTab = new TabStop( x, alignment );
                tabs.add( -index - 1, newTab );
                return newTab;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getOffset() {
            return y;
        }

        /**
         * @return the y
         */
        public int getY() {
            return y - height;
        }

        /**
         * @return the height
         */
        public int getHeight() {
            return height;
        }
    }

    /**
     * A newline.
     *
     */
    static class NewlineOp extends EditableOperation {

        /**
         * Stateless, so one shared instance is used for every newline.
         */
        static final NewlineOp INSTANCE = new NewlineOp();

        /**
         * {@inheritDoc}
         */
        @Override
        void write( @Nonnull EditableLayout layout ) throws ReportException {
            layout.newline();
        }
    }

    /**
     * A chunk.
     *
     */
    static class ChunkOp extends EditableOperation implements Position {
        private Chunk chunk;

        /**
         * Absolute x, used as the sort key through getOffset.
         */
        private int offset;

        /**
         * Absolute y, read by LineBuffer.close to find a list line's bottom.
         */
        private int y;

        private int alignment;

        private int borderColor;

        /**
         * Constructor.
         *
         * @param chunk the chunk with the actual content
         * @param offset the offset position of the {@link EditableLayout}
         * @param y the y position
         * @param alignment the alignment
         * @param borderColor the color of the border
         */
        ChunkOp( @Nonnull Chunk chunk, int offset, int y, int alignment, int borderColor ) {
            this.chunk = chunk;
            this.offset = offset;
            this.y = y;
            this.alignment = alignment;
            this.borderColor = borderColor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getOffset() {
            return offset;
        }

        /**
         * Gets the Chunk that should be drawn.
         *
         * @return the chunk to draw
         */
        Chunk getChunk() {
            return chunk;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void write( @Nonnull EditableLayout layout ) throws ReportException {
            // Only content, alignment and border color reach the layout; the position is expressed
            // by the enclosing tab and line.
            layout.drawChunk( chunk, alignment, borderColor );
        }

        /**
         * @return the y
         */
        public int getY() {
            return y;
        }
    }

    /**
     * A tab.
     *
     */
    static class TabStop extends EditableOperation implements TabInfo, Position {
        private int offset, alignment;

        /**
         * Collected by drawChunk and drawCurrency and written by endSection right after this tab;
         * write does not emit them.
         */
        private transient ArrayList<ChunkOp> chunks = new ArrayList<>();

        /**
         * Creates a TabStop.
         *
         * @param offset the offset of the tab stop
         * @param alignment the alignment of the tab stop
         */
        TabStop( int offset, int alignment ) {
            this.offset = offset;
            this.alignment = alignment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getOffset() {
            return offset;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getAlignment() {
            return alignment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void write( @Nonnull EditableLayout layout ) throws ReportException {
            // Emits only the tab itself; its chunks follow as separate items.
            layout.tab( offset, alignment );
        }

        /**
         * Adds a chunk for this tab.
         *
         * @param chunk the chunk which should be added for this tab
         */
        void addChunk( ChunkOp chunk ) {
            chunks.add( chunk );
        }

        /**
         * Gets the chunks of this tab.
         *
         * @return a list of chunks.
         */
        ArrayList<ChunkOp> getChunks() {
            return chunks;
        }
    }

    /**
     * Announces all tab stops of one line to the layout before the line's content is written.
     */
    static class TabRow extends EditableOperation {
        private List<? extends TabStop> tabs;

        TabRow( ArrayList<TabStop> tabs ) {
            this.tabs = tabs;
        }

        @Override
        void write( @Nonnull EditableLayout layout ) throws ReportException {
            layout.tabs( tabs );
        }
    }

    //----------background color----------

    /**
     * {@inheritDoc}
     */
    @Override
    void saveBackColor( int color ) {
        // Calling this again before flushBackColor replaces the saved color with the one applied
        // by the first call.
        savedBackColor = currentBackColor();
        applyBackColor( color );
        backColorSaved = true;
    }

    /**
     * Restores the background color saved by {@link #saveBackColor(int)}.
     */
    void flushBackColor() {
        // Called by endLayout; does nothing unless saveBackColor ran since the last restore.
        if( backColorSaved ) {
            applyBackColor( savedBackColor );
            savedBackColor = -1;
            backColorSaved = false;
        }
    }

    /**
     * Subreport sections use their own active background; the main report uses backColor.
     */
    int currentBackColor() {
        return inSubreport ? activeBackColor : backColor;
    }

    void applyBackColor( int color ) {
        if( inSubreport ) {
            activeBackColor = color;
        } else {
            backColor = color;
        }
    }

    /**
     * Supplies no font provider.
     */
    @Override
    DocumentSettings getFontProvider() {
        return null;
    }
}
