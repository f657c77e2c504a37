package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.ElementHelper;
import com.inet.report.ElementList;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldValueException;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.TextLayoutBuilder;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesHelper;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.ElementFormatUtils;
import com.inet.report.renderer.RenderUtils;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.LineElementPlacement;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.CellDistributionLayout;
import com.inet.report.renderer.doc.ComponentLayout;
import com.inet.report.renderer.doc.DateTimeFormat;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.FontVariant;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.HtmlLayoutV2;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Delegate to place elements directly in a band.
 */
class BandElementWriter extends ElementWriter
{
    /**
     * The report state which is updated while rendering elements. E.g. bandY or bandBottom.
     */
    private final DocumentReportRenderer renderState;

    /**
     * The document element list that receives the elements.
     */
    @Nonnull
    private ItemList elements;

    /**
     * The current band that receives the elements.
     */
    private StartContainer currentBand;

    /**
     * The band that was current before the last section band was started.
     */
    private StartContainer lastBand;

    /**
     * A filler band that was inserted in front of the current section band, or null.
     */
    private StartContainer pendingBand;

    /**
     * The maximum bottom of the bands of the current row.
     */
    private int bandBottom;

    /**
     * The open row band in table mode, or null. endBand closes it.
     */
    private RowHeightItem tableBand;
    private MulticolumnStart groupBand;
    /**
     * true only between beginGroupBand and endGroupBand in a styled layout. endGroupBand does
     * nothing otherwise.
     */
    private boolean inGroupBand;
    /**
     * Set by beginSubreport and cleared by endSubreport, which also gives it its height.
     */
    private StartSubReport subreportBand;

    /**
     * true while the current band can still receive content.
     */
    private boolean bandOpen;

    private final boolean styledLayout;
    private final boolean htmlLayout;
    private final boolean htmlLayoutV2;
    private final boolean componentLayout;
    private boolean rotatedText;
    private RichTextLayouter richTextLayouter;
    private final WriterCapabilities writerCapabilities;
    private final CellDistribution cellDistribution;
    private final boolean wrappingEnabled;
    private DocumentSettings textChunkSplitter;

    /**
     * create a writer to write elements into a new band.
     *
     * @param renderState the report state which is updated while rendering elements. E.g. bandY or bandBottom.
     * @param writerCapabilities the document writer properties
     * @param other another writer whose textChunkSplitter is shared, or null
     * @param layout the document layout. The document layout allows to check for specialized capabilities
     * @param elements the initial document element list for the band to receive the elements
     */
    BandElementWriter( DocumentReportRenderer renderState, WriterCapabilities writerCapabilities , BandElementWriter other, Layout layout, @Nonnull ItemList elements )
    {
        this.renderState = renderState;
        this.writerCapabilities = writerCapabilities;
        this.elements = elements;
        styledLayout = layout instanceof StyledLayout;
        htmlLayout = layout instanceof HtmlLayout;
        htmlLayoutV2 = layout instanceof HtmlLayoutV2;
        componentLayout = layout instanceof ComponentLayout;
        // Only a CellDistributionLayout can turn wrapping off or supply a cell distribution. Every
        // other layout wraps and has none.
        if( layout instanceof CellDistributionLayout )
        {
            CellDistributionLayout cellLayout = (CellDistributionLayout)layout;
            wrappingEnabled = cellLayout.isWrappingEnabled();
            cellDistribution = cellLayout.getCellDistribution();
        }
        else
        {
            wrappingEnabled = true;
            cellDistribution = null;
        }
        richTextLayouter = RichTextLayouter.create( renderState, new TextLayoutBuilder( writerCapabilities.processRightAlignedFromRight(), false, wrappingEnabled, writerCapabilities.rotateImageChunks() ) );
        // A writer created from another writer shares that writer's chunk splitter.
        if( other == null )
        {
            textChunkSplitter = writerCapabilities.createTextChunkSplitter();
        }
        else
        {
            textChunkSplitter = other.textChunkSplitter;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    DocumentSettings getTextChunkSplitter()
    {
        return textChunkSplitter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setElements( @Nonnull ItemList elements )
    {
        this.elements = elements;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void resetRowState()
    {
        if( renderState.isTableMode() )
        {
            // indicate that the next content/section should get a new band
            endBand();
        }

        // Without a current band, the next section or element starts from scratch instead of
        // extending a band of the previous row.
        bandBottom = 0;
        currentBand = null;
    }


    //--- bands for rows

    /**
     * Restore the saved state of the last created band.
     *
     * @param state the saved state of the last created band.
     */
    @Override
    void restoreState( PaintState state )
    {
        // Mirror of saveState: bandBottom travels in sectionIndex and the current band in
        // groupState. Both methods must use the same fields.
        bandBottom = state.sectionIndex;
        currentBand = state.groupState;
    }

    /**
     * Save the state of the last created band.
     *
     * @param state receives the state of the last created band.
     */
    @Override
    void saveState( PaintState state )
    {
        state.sectionIndex = bandBottom;
        state.groupState = currentBand;
    }

    /**
     * Remove a pending band.
     */
    @Override
    void flushPendingBand()
    {
        // When a filler band was inserted, removal starts there, so the filler goes along with the
        // section band after it.
        elements.removeFrom( pendingBand != null ? pendingBand : currentBand );
        pendingBand = null;
        currentBand = lastBand;
        // Content can only be added again if a band from before the section exists.
        bandOpen = currentBand != null;
    }

    /**
     * start a table band
     * @param force true: also if a group band is set. This is needed for group columns.
     */
    private void startRowBandIfNeeded( boolean force )
    {
        // Row bands are only written in table mode when the writer needs row heights. Unless
        // forced, no row band is started inside a group. A new one is started when none is open,
        // or when bandY has reached the row bottom and the open one is not the last item.
        if( renderState.isTableMode() && writerCapabilities.needRowHeights() )
        {
            // if between band or group and not at table top
            if( ( force || groupBand == null ) && ( tableBand == null || renderState.getBandY() >= bandBottom && !elements.isTop( tableBand ) ) )
            {
                // Example: bandBottom 800 and bandY 1000 add a filler of height 200 under the
                // current band before the row is closed.
                if( renderState.getBandY() > bandBottom )
                {
                    // add band is required before row (if there was no section band)
                    int i = insertFillerBand( currentBand, renderState.getBandY(), elements.lastIndexOf( currentBand ) );
                    currentBand = (StartContainer)elements.get( i );
                }
                endBand();
                tableBand = new RowHeightItem( renderState.getBandY(), elements, renderState.getCellDistribution(), writerCapabilities.gridWithImages() );
                elements.add( tableBand );
            }
        }
    }

    /**
     * Write the end to an open band collector
     */
    private void endBand()
    {
        // The row height is measured when the row is closed. If it exceeds bandY, the report's
        // band bottom is extended to it.
        if( tableBand != null )
        {
            elements.add( EndBand.INSTANCE );
            int bottom = tableBand.computeHeight() + tableBand.getBandY();
            if( renderState.getBandY() < bottom )
            {
                // correct bandY with measured height
                renderState.extendBandBottom( bottom );
            }
            tableBand = null;
        }
    }

    /**
     * Add the border adornments of multi section line elements that cover the given band.
     *
     * @param parentBand the band in which the start object is already set
     * @param items the list of items to add the controls
     * @param ignoreSection the section which contains items which does not require the controller
     */
    private void addBorderAdornments( StartContainer parentBand, List<LayoutItem> items, @Nullable Section ignoreSection )
    {
        // Writers with MSO support draw multi-section elements themselves.
        if( writerCapabilities.supportMSO() )
        {
            return;
        }

        int offsetItem = -1;

        // Search for border parts of line multi section elements and add border adornments.
        final int horizontalAdd = renderState.getReportProperties().getHorizontal();
        final ElementList placements = renderState.getElementList();
        for( int i = 0, size = placements.size(); i < size; i++ )
        {
            LineElementPlacement placement = placements.getPlacement( i );
            AbstractLineElement element = placement.getLineElement();
            // Only multi-section elements that do not cross a section and do not end in the
            // ignored section get adornments here.
            if( element.getEndSection() == ignoreSection || !element.isMultiSectionElement() || placement.isCrossesSection() )
            {
                continue;
            }
            // With an ignored section of type 1, only elements whose own section is of type 0 or 1
            // are used.
            if( ignoreSection != null && ignoreSection.getType() == 1 )
            {
                int elementSectionType = ( (Section)element.getParent() ).getType();
                if( elementSectionType != 1 && elementSectionType != 0 )
                {
                    continue;
                }
            }

            // The element's getX to getX2 extent gives the draw x and the draw width below.
            final int elementTop = element.getX();
            final int elementY = placement.getStartOffset();
            final int elementHeight = element.getX2() - elementTop;

            // A negative start or end offset means the element is not fully inside the sections.
            if( elementY < 0 || placement.getEndOffset() < 0 )
            {
                // element is not fully in the sections
                continue;
            }

            final int offsetX = ( (Section)element.getParent() ).getX() - parentBand.getX();
            final int drawX = elementTop + offsetX;

            // getHorizontal of the report properties is allowed as an overhang beyond the band
            // width.
            if( drawX < 0 || drawX > parentBand.getWidth() + horizontalAdd )
            {
                // not inside the band
                continue;
            }

            final int drawWidth = elementHeight;

            final boolean bottomLine;
            int drawY;
            int drawHeight;
            // Example: band y 1000, height 600, element start 1200 gives drawY 200 and height 400,
            // with a bottom line.
            if( elementY >= parentBand.getY() )
            {
                // the element starts inside the band
                drawHeight = parentBand.getY() + parentBand.getHeight() - elementY;
                drawY = elementY - parentBand.getY();
                bottomLine = true;
            }
            else
            {
                // the element started above the band, use the full band height
                drawY = 0;
                drawHeight = parentBand.getHeight();
                bottomLine = false;
            }

            // DO NOT create a band for the adornment.
            if( element.getType() == 37 )
            {
                final Adornment adornment = renderState.createBorderAdornment( element );
                // Transparent borders produce nothing.
                if( ColorUtils.getAlpha( adornment.getBorderColor() ) != 0 )
                {
                    if( componentLayout )
                    {
                        items.add( new RowPositionItem( element, renderState.getRowContext().getRowPosition(), renderState.rowStartY ) );
                    }
                    items.add( new DrawLine( drawX, drawY, drawWidth, drawHeight, adornment, true ) );
                }
            }
            else if( element.getType() == 38 )
            {
                final Adornment adornment = renderState.createAdornment( element, bottomLine, false );
                final String hyperlink = ElementFormatUtils.getHyperlink( element );
                final String tooltip = ElementFormatUtils.getTooltip( element );

                // add a text block without text behind the band
                if( offsetItem < 0 )
                {
                    // Blocks go directly behind parentBand, in the order the placements are met.
                    // offsetItem keeps that insertion point.
                    offsetItem = items.lastIndexOf( parentBand );
                }
                if( componentLayout )
                {
                    offsetItem++;
                    items.add( offsetItem, new RowPositionItem( element, renderState.getRowContext().getRowPosition(), renderState.rowStartY ) );
                }

                LayoutBlock block = new LayoutBlock( drawX, drawY, drawWidth, drawHeight, adornment, hyperlink, tooltip, true );
                // drawRenderedElement later sets the bottom style on this block through the
                // placement.
                placement.setController( block );
                offsetItem++;
                items.add( offsetItem, block );
            }
        }
    }

    /**
     * Mark the current band as closed.
     */
    @Override
    void closeBand()
    {
        bandOpen = false;
    }

    @Override
    void beginSectionBand( SectionRenderer initialSectionStart, int sectionIndex )
    {
        Section section = initialSectionStart.getSection();
        pendingBand = null;
        if( !writerCapabilities.supportMSO() )
        {
            StartContainer lastExistingBand;
            if( currentBand != null )
            {
                lastExistingBand = currentBand;
            }
            else
            {
                lastExistingBand = new StartContainer();
                lastExistingBand.setSize( section.getWidth(), 0 );
            }
            // Example: last band y 0, height 800, section y 1000 gives a pending band at 800 with
            // height 200. If the x values differ, the gap is left empty.
            int bandBottom = lastExistingBand.getY() + lastExistingBand.getHeight();
            int startOfSection = section.getY();
            if( bandBottom < startOfSection )
            {
                if( lastExistingBand.getX() == section.getX() )
                {
                    // fill the gap between the last band and the section
                    pendingBand = new StartContainer();
                    pendingBand.setPlacement( lastExistingBand.getX(), bandBottom, -1, false );
                    pendingBand.setSize( lastExistingBand.getWidth(), startOfSection - bandBottom );
                    elements.add( pendingBand );

                    // place border adornments around objects
                    addBorderAdornments( pendingBand, elements, null );
                    elements.add( LineCollector.INSTANCE );
                }
            }
        }

        // open a band for the section
        startRowBandIfNeeded( false );
        // Kept so that flushPendingBand can return to it.
        lastBand = currentBand;
        currentBand = new StartContainer();
        currentBand.setPlacement( section.getX(), section.getY(), initialSectionStart.getBackColor(), initialSectionStart.isUnderlayFollow() );
        elements.add( currentBand );
        bandOpen = true;
    }

    @Override
    void sizeSectionBand( SectionRenderer initialSectionStart, int width, int height )
    {
        // The size must be set first, since the border adornments are computed from the band
        // height.
        currentBand.setSize( width, height );

        // place border adornments around objects
        addBorderAdornments( currentBand, elements, initialSectionStart.getSection() );
    }

    @Override
    void beginGroupBand( int groupBandHeight, int bandWidth, int totalWidth )
    {
        int contentX = renderState.getContentX();

        // Forced so that group columns get a row band even while a group band exists.
        startRowBandIfNeeded( true );

        if( styledLayout )
        {
            // The MulticolumnStart is reused while the content x offset stays the same.
            if( groupBand == null || groupBand.getOffset() != contentX )
            {
                groupBand = new MulticolumnStart( contentX, groupBandHeight, bandWidth, totalWidth, renderState.getReportProperties().isAcrossThenDown() );
            }
            elements.add( groupBand );
            inGroupBand = true;
        }
    }

    @Override
    void endGroupBand()
    {
        if( !inGroupBand )
        {
            return;
        }

        // A group band with nothing after it is dropped again.
        if( elements.isTop( groupBand ) )
        {
            // remove empty group bands
            elements.remove( elements.size() - 1 );
        }
        else
        {
            // Extra bands are only needed when line element placements exist.
            if( !writerCapabilities.supportMSO() && renderState.getElementList().size() > 0 )
            {
                layoutGroupBands();
            }
            elements.add( GroupEnd.INSTANCE );
            startRowBandIfNeeded( true );
        }

        inGroupBand = false;
    }

    private void layoutGroupBands()
    {
        if( renderState.getReportProperties().isAcrossThenDown() )
        {
            // repeat the current band for each further column
            while( currentBand.getX() < groupBand.getLastOffset() )
            {
                // Each copy is shifted by the group width until the last column offset is reached.
                // Example: x 0, width 3000 and last offset 6000 add bands at 3000 and 6000. The
                // width must be positive for the loop to end.
                StartContainer band = new StartContainer();
                band.setPlacement( currentBand.getX() + groupBand.getWidth(), currentBand.getY(), -1, false );
                band.setSize( currentBand.getWidth(), currentBand.getHeight() );
                currentBand = band;
                elements.add( band );
                // place border adornments around objects
                addBorderAdornments( band, elements, null );
                elements.add( LineCollector.INSTANCE );
            }
        }
        else
        {
            // insert filler bands for bands that do not reach the band bottom
            StartContainer lastBand = null;

            // Scans the bands written since the group start.
            int i = elements.lastIndexOf( groupBand );
            i++;
            while( i < elements.size() )
            {
                if( elements.get( i ).getClass() == StartContainer.class )
                {
                    StartContainer band = (StartContainer)elements.get( i );

                    if( lastBand != null )
                    {
                        // A band further right starts a new column. The previous column's last
                        // band is filled down to bandBottom.
                        if( band.getX() > lastBand.getX() )
                        {
                            // indent to the right
                            i = insertFillerBand( lastBand, bandBottom, i );
                        }
                    }
                    lastBand = band;
                }
                i++;
            }
            // correct the last group bottom
            int bandIndex = insertFillerBand( currentBand, bandBottom, --i );
            // After the loop i equalled elements.size(), so --i starts the search at the last
            // item. A filler is only added when the list ends with a LineCollector.
            if( bandIndex != i )
            {
                // use the inserted band as current band to have all following elements correct aligned
                currentBand = (StartContainer)elements.get( bandIndex );
            }
        }
    }

    /**
     * Insert a filler band below the given band if it does not reach the given bottom
     *
     * @param band band used as a base for the new band
     * @param currentBandBottom bandBottom for the new band
     * @param i index from which the next LineCollector is searched
     *
     * @return index of the newly added band in elements; i if no band was added
     */
    private int insertFillerBand( StartContainer band, int currentBandBottom, int i )
    {
        // Example: band y 100, height 200 and bottom 450 give a filler at y 300 with height 150.
        if( band.getY() + band.getHeight() < currentBandBottom )
        {
            // last band is too small
            StartContainer lastBand = new StartContainer();
            lastBand.setPlacement( band.getX(), band.getY() + band.getHeight(), -1, false );
            lastBand.setSize( band.getWidth(), currentBandBottom - ( band.getY() + band.getHeight() ) );
            // The filler and its own LineCollector go right after the first LineCollector at or
            // after i. If there is none, nothing is inserted.
            int linePos = elements.indexOfFrom( LineCollector.INSTANCE, i );
            if( linePos < 0 )
            {
                return i;
            }
            elements.add( ++linePos, lastBand );
            elements.add( ++linePos, LineCollector.INSTANCE );
            // place border adornments around objects
            addBorderAdornments( lastBand, elements.subList( linePos - 1, linePos ), null );

            // Returns the filler's index. Passing the one-item sublist keeps the filler's
            // adornments between the filler and its LineCollector.
            return linePos - 1;
        }
        return i;
    }

    @Override
    void advanceBandBottom( SectionRenderer sectionRenderer, int thisBandBottom )
    {
        // add a new collector for this band end
        elements.add( LineCollector.INSTANCE );

        // bandBottom is the lowest bottom of all bands of the row. Example: band y 1000 with 400
        // gives at least 1400.
        bandBottom = Math.max( bandBottom, currentBand.getY() + thisBandBottom );
    }


    /**
     * Add adornments that are placed at the end of a section
     *
     * @param x the left coordinate of the adornment (x offset in relation to the section)
     * @param y the top coordinate
     * @param x2 the right coordinate (x+width offset in relation to the section)
     * @param y2 the bottom coordinate
     * @param element the element used for adornment
     * @param isBottomOfRect true: we are at the end of the object
     * @param rowPosition the row position item of the element, may be null
     */
    @Override
    void addElementAdornment( int x, int y, int x2, int y2, @Nonnull final AbstractLineElement element, final boolean isBottomOfRect, @Nullable RowPositionItem rowPosition )
    {
        int bY = currentBand == null ? 0 : currentBand.getY();

        // Example: band x 1500 and content x 500 give bandStartX 1000. Then x 1200 becomes 200,
        // and with x2 2200 the width is 1000.
        int bandStartX = ( currentBand == null ? 0 : currentBand.getX() - renderState.getContentX() );
        x -= bandStartX;

        int width = x2 - ( x + bandStartX );

        int index;
        boolean isMultiSection = element.isMultiSectionElement();
        if( isMultiSection || element.isExtendToBottomOfSectionWhenPrinting() )
        {
            // Multi-section and extend-to-bottom adornments go behind the last band, at its next
            // sequence position. Without any band nothing is added.
            int sectionStart = elements.indexOfLast( StartContainer.class );
            if( sectionStart < 0 )
            {
                // adornment over all sections!
                return;
            }
            StartContainer lastSection = (StartContainer)elements.get( sectionStart );
            // nextSequence is called once more for a row position so the following adornment does
            // not share its slot.
            index = sectionStart + lastSection.nextSequence();
            if( rowPosition != null )
            {
                // reserve a further position for the row position item
                lastSection.nextSequence();
            }
        }
        else
        {
            // collect items after everything else
            index = elements.size();
        }

        boolean isMultiSectionSupport = writerCapabilities.supportMSO();

        final LayoutBlock block;
        if( isMultiSectionSupport || !isMultiSection )
        {
            // print the adornment region of one section (one page)
            int drawY = y - bY;
            int height = y2 - y;

            // create block with empty text
            block = new LayoutBlock( x, drawY, width, height, renderState.createBorderAdornment( element ), ElementFormatUtils.getHyperlink( element ), ElementFormatUtils.getTooltip( element ), isMultiSection );
        }
        else
        {
            // uses current band to print the parts of a multi section element.
            boolean isFirstPart = ( y == bY );

            // The part reaches from the band top to y2. It is the first part only when y equals
            // the band top.
            int height = y2 - bY;

            block = new LayoutBlock( x, 0, width, height, renderState.createAdornment( element, isFirstPart, true ), ElementFormatUtils.getHyperlink( element ), ElementFormatUtils.getTooltip( element ), true );
        }

        // Both are inserted at the same index, so the row position ends up in front of the block.
        elements.add( index, block );
        if( rowPosition != null )
        {
            elements.add( index, rowPosition );
        }
    }


    private void ensureBandAbove( int y, AbstractLineElement element )
    {
        // check if band can be placed above
        int bandY = currentBand == null ? 0 : currentBand.getY();
        // A new band is only needed when the band is closed or y lies below its bottom. The new
        // band starts at the current bottom, or at 0 with the section width.
        int bandHeight = y - bandY;
        if( !bandOpen || bandHeight > currentBand.getHeight() )
        {
            StartContainer newBand = new StartContainer();
            int width;
            if( currentBand != null )
            {
                newBand.setPlacement( currentBand.getX(), currentBand.getY() + currentBand.getHeight(), -1, false );
                width = currentBand.getWidth();
            }
            else
            {
                newBand.setPlacement( 0, 0, -1, false );
                width = ( (Section)element.getParent() ).getWidth();
            }
            bandHeight = y - newBand.getY();
            // Example: current band y 0, height 500 and y 800 give a new band at 500 with height
            // 300. If y is not below the new band's start, nothing is created.
            if( bandHeight > 0 )
            {
                // create a new band above the current field
                startRowBandIfNeeded( false );
                newBand.setSize( width, bandHeight );
                currentBand = newBand;
                elements.add( newBand );
                addBorderAdornments( newBand, elements, null );
                elements.add( LineCollector.INSTANCE );
                bandOpen = true;
            }
        }
    }

    /**
     * Place the parts of a line element in the bands or use the default line element handling
     *
     * @param lineElementPlacement the placement of the line element
     * @param x the x offset for the element
     * @param y the y offset for the element
     * @param x2 the right coordinate for the element
     * @param y2 the bottom coordinate for the element
     * @param element the line element
     *
     * @throws com.inet.report.ReportException in case of severe problems
     */
    @Override
    void drawRenderedElement( @Nonnull LineElementPlacement lineElementPlacement, int x, int y, int x2, final int y2, @Nonnull final AbstractLineElement element ) throws ReportException
    {
        if( writerCapabilities.supportMSO() )
        {
            renderState.drawLineElement( lineElementPlacement, x, y, x2, y2, element );
            return;
        }

        // Parts of a crossing element, or one whose end offset is still unknown, are added to
        // every written band it overlaps. The parts are only collected here and inserted
        // afterwards, so the indexes found during the walk stay valid.
        if( lineElementPlacement.isCrossesSection() || lineElementPlacement.getEndOffset() < 0 )
        {
            // write adornments for the parts of the element in the already written bands
            ArrayList<Integer> addIndex = new ArrayList<Integer>();
            ArrayList<LayoutItem> addItems = new ArrayList<LayoutItem>();

            // In table mode the walk starts at the last SectionStartMarker, otherwise at the last
            // StartSubReport. A negative index skips the walk.
            int sectionStart = elements.indexOfLast( renderState.isTableMode() ? SectionStartMarker.class : StartSubReport.class );

            // ignore parts that are left of the current band
            int horizontalStartX = currentBand != null ? currentBand.getX() : 0;

            // find all bands for this element
            bands:
            while( sectionStart < elements.size() && sectionStart >= 0 )
            {
                // Only StartContainer items are bands. The LineCollector that ends a band is
                // searched after it.
                if( elements.get( sectionStart ).getClass() == StartContainer.class )
                {
                    int borderEndIndex = sectionStart + 1;
                    while( true )
                    {
                        if( borderEndIndex >= elements.size() )
                        {
                            insertPendingElements( addIndex, addItems );
                            renderState.drawLineElement( lineElementPlacement, x, y, x2, y2, element );
                            return;
                        }
                        LayoutItem item = elements.get( borderEndIndex );

                        if( item == LineCollector.INSTANCE )
                        {
                            // sectionStart now points one past the band, so sectionStart - 2 below
                            // is the item directly in front of the band.
                            StartContainer band = (StartContainer)elements.get( sectionStart++ );
                            int bandTop = band.getY();
                            int bandHeight = band.getHeight();
                            int bandBottom = bandTop + bandHeight;
                            int bandX = band.getX();

                            // Bands that end above the element, or that lie left of the current
                            // band, are skipped.
                            if( y < bandBottom && horizontalStartX <= bandX )
                            {
                                // A band at or below the element bottom, or one further right,
                                // ends the walk.
                                if( bandTop >= y2 || horizontalStartX < bandX )
                                {
                                    // no more bands for this element are expected
                                    insertPendingElements( addIndex, addItems );
                                    return;
                                }

                                if( elements.get( sectionStart - 2 ).getClass() == RowHeightItem.class )
                                {
                                    ((RowHeightItem)elements.get( sectionStart - 2 ) ).reset();
                                }

                                // Example: band top 1000, height 500, y 1200, y2 2000 gives cY 200
                                // and cY2 min(300, 800) = 300, so this part covers 1200 to 1500.
                                int cY = Math.max( 0, y - bandTop );
                                int cY2 = Math.min( bandHeight - cY, y2 - band.getY() - cY );
                                if( element.getType() == 37 )
                                {
                                    if( componentLayout )
                                    {
                                        addIndex.add( borderEndIndex );
                                        addItems.add( new RowPositionItem( element, renderState.getRowContext().getRowPosition(), renderState.rowStartY ) );
                                    }

                                    final Adornment adornment = renderState.createBorderAdornment( element );
                                    addIndex.add( borderEndIndex );
                                    addItems.add( new DrawLine( x, cY, x2 - x, cY2, adornment, true ) );
                                }
                                else
                                {
                                    // the part is a bottomOfRect if it ends in the current band
                                    final boolean isBottomOfRect = y2 <= bandBottom;
                                    final Adornment adornment = renderState.createAdornment( element, y >= bandTop, isBottomOfRect );
                                    final String hyperlink = ElementFormatUtils.getHyperlink( element );
                                    final String tooltip = ElementFormatUtils.getTooltip( element );
                                    // add a text block without text.
                                    if( componentLayout )
                                    {
                                        // With the component layout the RowPositionItem goes in
                                        // front of the band content and the block one position
                                        // later.
                                        addIndex.add( sectionStart++ );
                                        addItems.add( new RowPositionItem( element, renderState.getRowContext().getRowPosition(), renderState.rowStartY ) );
                                    }

                                    LayoutBlock block = new LayoutBlock( x, cY, x2 - x, cY2, adornment, hyperlink, tooltip, true );
                                    addIndex.add( sectionStart );
                                    addItems.add( block );

                                    if( isBottomOfRect )
                                    {
                                        insertPendingElements( addIndex, addItems );
                                        return;
                                    }
                                }

                                // Continue with the first item after this band's LineCollector.
                                sectionStart = borderEndIndex + 1;
                            }
                            continue bands;
                        }
                        // A nested subreport has its own bands and collectors. They are skipped up
                        // to the StackMarker that endSubreport wrote.
                        if( item.getClass() == StartSubReport.class )
                        {
                            // skip a nested StartSubReport to its StackMarker
                            int stackMarkerIndex = elements.indexOfFrom( StackMarker.INSTANCE, borderEndIndex );
                            if( stackMarkerIndex < 0 )
                            {
                                insertPendingElements( addIndex, addItems );
                                return;
                            }
                            borderEndIndex = stackMarkerIndex;
                        }
                        borderEndIndex++;
                    }
                }
                sectionStart++;
            }
            insertPendingElements( addIndex, addItems );
            // After a full walk the element counts as ending at y2.
            lineElementPlacement.setEndOffset( y2 );
        }
        else if( lineElementPlacement.isFirstPart() && elements.indexOfLast( StartContainer.class ) < 0 )
        {
            return;
        }

        ensureBandAbove( y2, element );

        // The stored controller block is only completed when the element ends exactly at the
        // bottom of the current band and containsBefore finds a LineCollector relative to the last
        // StartContainer. Every other case uses the default line drawing.
        if( currentBand == null || !( y2 == currentBand.getY() + currentBand.getHeight() && elements.containsBefore( LineCollector.class, StartContainer.class ) ) )
        {
            renderState.drawLineElement( lineElementPlacement, x, y, x2, y2, element );
            return;
        }

        if( element.getType() == 38 )
        {
            // The controller was stored by addBorderAdornments. It is cleared so the bottom style
            // is applied only once.
            LayoutBlock block = lineElementPlacement.getController();
            if( block != null )
            {
                lineElementPlacement.setController( null );

                final boolean isBottomOfRect = true;
                final Adornment adornment = renderState.createAdornment( element, true, isBottomOfRect );
                block.getAdornment().setBottomStyle( adornment.getBottomStyle() );
            }
        }
    }

    /**
     * Add addItems to elements at the positions.
     *
     * @param toAdd List of positions and objects for each position
     * @param addItems List of layout items that are moved to elements at toAdd positions
     */
    private void insertPendingElements( ArrayList<Integer> toAdd, ArrayList<LayoutItem> addItems )
    {
        // Merges all collected items into elements in one backward pass. toAdd holds positions in
        // the list as it was before any insertion, in non-decreasing order, and each item lands in
        // front of the element at its position. Example: [A,B,C] with positions [1,3] and items
        // [X,Y] becomes [A,X,B,C,Y].
        int modifyCount = toAdd.size();
        if( modifyCount == 0 )
        {
            return;
        }
        int oldsize = elements.size();
        elements.ensureCapacity( oldsize + modifyCount );
        for( int i = 0; i < modifyCount; i++ )
        {
            elements.add( null ); // expand existing list, the nulls will be replaced later with the correct values
        }
        // Walks from the back so that no existing element is overwritten before it has been moved.
        // Items with equal positions keep their order from addItems.
        for( int src = oldsize - 1, dst = oldsize + modifyCount - 1, i = modifyCount - 1; i >= 0; i-- )
        {
            int index = toAdd.get( i );

            // move the existing elements in elements to their correct positions
            while( src >= index )
            {
                elements.set( dst--, elements.get( src-- ) );
            }
            elements.set( dst--, addItems.get( i ) );
        }
    }


    //--- element handling

    /**
     * Add a drawLine as adornment.
     *
     * @param x the left coordinate of the adornment (x offset in relation to the section)
     * @param y the top coordinate
     * @param x2 the right coordinate (x+width offset in relation to the section)
     * @param y2 the bottom coordinate
     * @param line the line object for adornment.
     * @param isBottomOfRect true: we are at the end of the line
     * @param rowPosition the row position item of the element, may be null
     */
    @Override
    void addLineAdornment( int x, final int y, int x2, final int y2, @Nonnull Line line, final boolean isBottomOfRect, @Nullable RowPositionItem rowPosition )
    {
        int bY = ( currentBand == null ? 0 : currentBand.getY() );

        final int bandStartX = ( currentBand == null ? 0 : currentBand.getX() - renderState.getContentX() );

        x -= bandStartX;
        final int width = x2 - ( x + bandStartX );

        final Adornment adornment = renderState.createBorderAdornment( line );

        // Transparent lines are not written.
        if( ColorUtils.getAlpha( adornment.getBorderColor() ) == 0 )
        {
            return;
        }

        int drawY;
        int drawHeight;

        // collect items after everything else
        int index = elements.size();

        if( writerCapabilities.supportMSO() || !line.isMultiSectionElement() )
        {
            drawY = y - bY;
            drawHeight = y2 - y;
        }
        else
        {
            // uses current band to print the parts of a multi section element.
            drawY = 0;
            drawHeight = y2 - bY;
        }

        // When the last band still has its LineCollector, the line is inserted in front of the
        // last LineCollector. Directly behind a GroupEnd it is dropped.
        if( index > 0 )
        {
            if( elements.containsBefore( LineCollector.class, StartContainer.class ) )
            {
                index = elements.lastIndexOf( LineCollector.INSTANCE );
            }
            else if( elements.isTop( GroupEnd.INSTANCE ) )
            {
                // do not accept line adornments behind the group end
                return;
            }
        }

        // A line is kept when it has either a height or a width.
        if( drawHeight > 0 || width > 0 )
        {
            final DrawLine adornmentCmd = new DrawLine( x, drawY, width, drawHeight, adornment, line.isMultiSectionElement() );
            elements.add( index, adornmentCmd );
            if( rowPosition != null )
            {
                elements.add( index, rowPosition );
            }
        }
    }


    @Override
    void beginSubreport( Subreport subReport )
    {
        String tooltip = ElementFormatUtils.getTooltip( subReport );
        subreportBand = new StartSubReport( subReport.getX(), subReport.getY(), subReport.getWidth(), renderState.createBorderAdornment( subReport ), tooltip );
        elements.add( subreportBand );
    }

    @Override
    void endSubreport( int maxY2 )
    {
        subreportBand.setHeight( maxY2 );
        subreportBand = null;
        elements.add( StackMarker.INSTANCE );
    }

    @Override
    void finishSubreportBand()
    {
        elements.removeFrom( subreportBand );
    }

    //--- interpretation of several element types

    @Override
    int writeField( FieldFormatRenderer fieldRenderer, int atY, ElementFilter cell ) throws ReportException
    {
        // Only the HtmlLayoutV2 writes typed field values. Every other layout, and every String
        // value, is written as text.
        if( htmlLayoutV2 )
        {
            Object value = evaluateFieldValue( fieldRenderer );
            if( value == null )
            {
                // A null value comes from suppression of duplicates or from the formula result.
                return 0; // data is not displayed
            }
            if( !( value instanceof String ) )
            {
                FieldElement field = fieldRenderer.getElement();
                if( value instanceof Date & field.getField().getType() == 12 )
                {
                    return writeElement( fieldRenderer, atY, cell );
                }
                // A negative height means no value command exists and there is no cell, so the
                // value falls back to text.
                int h = writeFieldValue( fieldRenderer, value, cell );
                if( h >= 0 )
                {
                    // return when the value is written
                    return h;
                }
                // write field as text
            }
        }

        // fallback to print text
        return writeElement( fieldRenderer, atY, cell );
    }


    private int writeFieldValue( FieldFormatRenderer fieldRenderer, Object value, final ElementFilter cell ) throws ReportException
    {
        FieldElement fieldElement = fieldRenderer.getElement();

        // The renderer holds the new value before it is formatted. Duplicate suppression compares
        // against it.
        fieldRenderer.clearValue();
        fieldRenderer.setValue2( value );

        String text = ElementHelper.formatValue( fieldElement, renderState, value );
        boolean canWrap = ElementFormatUtils.canWrap( fieldElement );
        int contentHeight = fieldElement.getHeight();
        if( canWrap )
        {
            // ensure that the box is at least as high as the font
            contentHeight = Math.max( contentHeight, fieldElement.getFontSizeTwips() );
        }
        int height = renderState.computeBorderThickEnd( fieldElement, fieldElement.getY(), contentHeight );

        // OBJECT types
        // String, Number, NumberConverter, Boolean, Date
        final int padding = ElementFormatUtils.getPadding( fieldElement );
        final int rotation = TextPropertiesHelper.getRotation( fieldElement );
        final int vAlign = TextPropertiesHelper.getVerticalAlignment( fieldElement );
        FontContext fontContext = renderState.resolveFontContext( fieldRenderer, text );

        ValueLayoutCommand valueCommand = null;
        if( value instanceof Number )
        {
            NumberFormatter numberFormat = fieldRenderer.getNumberFormat( renderState );
            // Hidden zeros are only dropped outside table cells and give height 0.
            if( cell == null && numberFormat.isZeroHidden() )
            {
                boolean zero;
                if( value instanceof com.inet.report.formula.number.NumberConverter )
                {
                    zero = ( (com.inet.report.formula.number.NumberConverter)value ).isZeroValue();
                }
                else
                {
                    zero = ( ( (Number)value ).doubleValue() == 0 );
                }

                if( zero )
                {
                    return 0;
                }
            }

            Number convertValue = numberFormat.formatNumber( (Number)value );

            valueCommand = new NumberValueBand( convertValue, text, numberFormat, fontContext, padding );
        }
        else if( value instanceof java.sql.Date )
        {
            valueCommand = new DateValueCommand( (java.sql.Date)value, text, fieldRenderer.getDateFormat(), fontContext, padding );
        }
        else if( value instanceof Time )
        {
            valueCommand = new DateValueCommand( (Time)value, text, fieldRenderer.getTimeFormat(), fontContext, padding );
        }
        else if( value instanceof Date )
        {
            // java.sql.Date and Time were tested first because both extend Date.
            DateTimeFormat format = fieldRenderer.getDateTimeFormat();
            switch( format.getDateTimeOrder() )
            {
                case 2:
                    valueCommand = new DateValueCommand( (Date)value, text, fieldRenderer.getDateFormat(), fontContext, padding );
                    break;
                case 3:
                    valueCommand = new DateValueCommand( (Date)value, text, fieldRenderer.getTimeFormat(), fontContext, padding );
                    break;
                default:
                    valueCommand = new DateTimeValueCommand( (Date)value, text, format, fieldRenderer.getDateFormat(), fieldRenderer.getTimeFormat(), fontContext, padding );
                    break;
            }
        }
        else if( value instanceof Boolean )
        {
            valueCommand = new BooleanValueCommand( (Boolean)value, text, new FontVariant( RenderUtils.getFontVariant( fieldElement ) ), fontContext, padding );
        }

        // Outside a cell the value is wrapped into its own text box with the element's border,
        // alignment and links.
        if( valueCommand != null && cell == null )
        {
            Adornment adornment = renderState.createBorderAdornment( fieldElement );
            String hyperlink = ElementFormatUtils.getHyperlink( fieldElement );
            String tooltip = ElementFormatUtils.getTooltip( fieldElement );
            int glyphOrientation = TextPropertiesHelper.getGlyphOrientation( fieldElement );

            elements.add( new StartTextBox( fieldElement.getX(), fieldElement.getY(), fieldElement.getWidth(), contentHeight,
                canWrap, adornment, vAlign, rotation, glyphOrientation, hyperlink, tooltip, false ) );
            elements.add( valueCommand );
            elements.add( TextBoxEnd.INSTANCE );
            return height;
        }

        if( cell != null )
        {
            // write the value into the given table cell
            elements.add( cell );
            // A suppressed element, or a value without a command, leaves an empty cell with a
            // blank adornment.
            if( valueCommand != null && !ElementFormatUtils.isSuppressed( fieldElement ) )
            {
                elements.add( valueCommand );
            }
            else
            {
                cell.setAdornment( Adornment.BLANK_ADORNMENT );
            }
            elements.add( EndCell.INSTANCE );

            return height;
        }
        return -1;
    }

    private Object evaluateFieldValue( FieldFormatRenderer fieldRenderer ) throws ReportException, FieldValueException
    {
        Object data = null;
        FieldElement fieldElement = fieldRenderer.getElement();
        try
        {
            Field field = fieldElement.getField();
            data = renderState.getRowContext().getFieldText( field );
            data = FormulaEvaluator.evalObjectPropertyWithNullPossible( fieldElement.getManualFormatFormula(), data, field );
        }
        catch( FieldValueException e )
        {
            e.setElement( fieldElement );
            renderState.recordFieldError( fieldElement, e );
            throw e;
        }
        catch( AccessDeniedException e )
        {
            // Access errors propagate. Other report errors become the displayed text.
            throw e;
        }
        catch( ReportException e )
        {
            data = e.getMessage();
        }

        // Suppress all values that are the same as the previous record.
        if( ElementFormatUtils.isSuppressIfDuplicated( fieldElement ) && 0 == renderState.getSession().getFormatter().compareValue( fieldRenderer.getValue(), data ) )
        {
            // An equal value to the previous record is suppressed, and null tells the callers to
            // show nothing.
            return null;
        }
        return data;
    }


    //--- text block creation

    @Override
    int writeElement( ElementRenderer<? extends Element> elementRenderer, int atY, ElementFilter cell ) throws ReportException
    {
        Element element = elementRenderer.getElement();

        TextBlockLayout textBlockLayout = null;

        int contentHeight;
        if( htmlLayout && element instanceof FieldElement
            && TextInterpretationPropertiesUtils.evalTextInterpretation( (FieldElement)element, renderState ) == 3 )
        {
            FieldFormatRenderer fieldRenderer = (FieldFormatRenderer)elementRenderer;
            String value = (String)evaluateFieldValue( fieldRenderer );
            if( value == null )
            {
                // value is suppressed
                contentHeight = 0;
                // A suppressed value gives height 0 but the element stays visible.
                ElementHelper.setElementVisible( element, true );
            }
            else
            {
                textBlockLayout = TextBlockLayout.create( renderState, value, writerCapabilities, fieldRenderer, atY );
                contentHeight = textBlockLayout.getContentHeight();
            }
        }
        else
        {
            contentHeight = richTextLayouter.computeHeight( element, atY, wrappingEnabled );
            if( cellDistribution != null && contentHeight > 0 )
            {
                // For multicells, mergecells and fullmerge the full text height is kept. Otherwise
                // only the element height is used, except for text interpretation 3.
                switch( cellDistribution )
                {
                    case multicells:
                    case mergecells:
                    case fullmerge:
                        // get the full height
                        break;
                    default:
                        if( element instanceof FieldElement
                            && TextInterpretationPropertiesUtils.evalTextInterpretation( (FieldElement)element, renderState ) == 3 )
                        {
                            break;
                        }
                        // get the height of the first band
                        contentHeight = element.getHeight();
                        break;
                }
            }
        }

        String hyperlink = ElementFormatUtils.getHyperlink( element );
        String tooltip = ElementFormatUtils.getTooltip( element );
        // Empty content outside a cell writes nothing, except an empty box when a hyperlink
        // exists.
        if( contentHeight <= 0 && cell == null )
        {
            if( hyperlink != null )
            {
                // write an empty box for the hyperlink
                elements.add( new StartTextBox( element.getX(), element.getY(), element.getWidth(), element.getHeight(),
                    false, Adornment.BLANK_ADORNMENT, 1, 0, 0,
                    hyperlink, null, false ) );
                elements.add( TextBoxEnd.INSTANCE );
            }
            return 0;
        }

        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();
        int rotation;
        Adornment adornment;
        LayoutItem box;
        if( cell != null )
        {
            box = cell;
            // In a cell, empty or suppressed content keeps the cell but blanks its adornment.
            if( contentHeight == 0 || ElementFormatUtils.isSuppressed( element ) )
            {
                contentHeight = 0;
                cell.setAdornment( Adornment.BLANK_ADORNMENT );
            }
            adornment = cell.getAdornment();
            rotation = 0;
        }
        else
        {
            adornment = renderState.createBorderAdornment( (BorderProperties)element );
            boolean canWrap = ElementFormatUtils.canWrap( element );
            rotation = TextPropertiesHelper.getRotation( (TextProperties)element );
            rotatedText = rotation == 180;
            int vAlign = TextPropertiesHelper.getVerticalAlignment( (TextProperties)element );
            int glyphOrientation = TextPropertiesHelper.getGlyphOrientation( (TextProperties)element );
            box = new StartTextBox( x, y, width, contentHeight, canWrap, adornment, vAlign, rotation, glyphOrientation, hyperlink, tooltip, textBlockLayout != null );
            // The splitter must know the rotation before the chunks of this box arrive.
            textChunkSplitter.setRotation( rotation );
        }
        elements.add( box );

        // delta is the index of the first item the text writes after the box.
        int delta = elements.size();
        int height = renderState.computeBorderThickEnd( (BorderProperties)element, element.getY(), contentHeight );
        if( contentHeight > 0 )
        {
            if( textBlockLayout != null )
            {
                TextLayoutCommand command = textBlockLayout.getCommand();
                elements.add( command );
            }
            else
            {
                richTextLayouter.writeTextElement( element );
            }
        }

        // When the text yields a graphics item, it takes over the element layout. Outside a cell
        // its text box is removed, so no TextBoxEnd follows.
        if( elements.size() > delta && elements.get( delta ) instanceof GraphicsItem )
        {
            ( (GraphicsItem)elements.get( delta ) ).applyLayout( x, y, width, contentHeight, adornment, rotation, hyperlink, tooltip );

            if( cell == null )
            {
                // remove the text box in front of the graphics item
                elements.remove( delta -1 );

                // Items written after the graphics item are dropped for ResetGroupIndentation.
                // Otherwise their text boxes are moved by the element position.
                if( writerCapabilities.getReportNormalizeType() == WriterCapabilities.NormalizeType.ResetGroupIndentation )
                {
                    elements.subList( delta, elements.size() ).clear();
                }
                else
                {
                    // Move text boxes to the position of the element
                    for( int i = delta; i < elements.size(); i++  )
                    {
                        LayoutItem adornmentCmd = elements.get( i );
                        if( adornmentCmd.getClass() == StartTextBox.class )
                        {
                            StartTextBox textBox = (StartTextBox)adornmentCmd;
                            textBox.setX( textBox.getX() + x );
                            textBox.setY( textBox.getY() + y );
                        }
                    }
                }
            }
            else
            {
                elements.add( EndCell.INSTANCE );
            }
        }
        else
        {
            // A cell is closed with EndCell, a text box with TextBoxEnd.
            elements.add( cell != null ? EndCell.INSTANCE : TextBoxEnd.INSTANCE );
        }
        return height;
    }

    @Override
    void drawChunk( @Nonnull Chunk chunk, int x, int y, int alignment )
    {
        // rotatedText keeps the value of the last text box written outside a cell.
        if( rotatedText && chunk instanceof TextChunk )
        {
            // text rotated by 180 degrees is shifted by the chunk width
            x += chunk.getWidth();
        }
        if( chunk instanceof TextChunk )
        {
            textChunkSplitter.addTextChunk( (TextChunk)chunk, x, y, alignment, renderState );
        }
        else
        {
            elements.add( new ChunkItem( chunk, x, y, alignment ) );
        }
    }

    // -------------------------------------------------- image data -----------------------------------------------------

    @Override
    void addImage( Image image, byte[] imageBytes, String imageType, Rectangle headerRect, Rectangle footerRect, Adornment adornment, String hyperlink, String tooltip, String imageMap )
    {
        elements.add( new ImageItem( image, imageBytes, imageType, headerRect, footerRect, adornment, hyperlink, tooltip, imageMap ) );
    }

    // -------------------------------------------------- graphics -----------------------------------------------------

    @Override
    GraphicsItem addGraphicsRegion(int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D buffer, String hyperlink, String tooltip )
    {
        GraphicsItem imageItem = new GraphicsItem( x, y, width, height, adornment, buffer, hyperlink, tooltip );
        elements.add( imageItem );
        return imageItem;
    }

    @Override
    void addBlankRect( int x, int y, int width, int height, String hyperlink, String tooltip )
    {
        elements.add( new StartTextBox( x * 15, y * 15, width * 15, height * 15, false, Adornment.BLANK_ADORNMENT, 1, 0, 0, hyperlink, tooltip, false ) );
        elements.add( TextBoxEnd.INSTANCE );
    }

    /**
     * Layout a barcode or other rectangle element GraphicsItem.
     *
     * @see #addGraphicsRegion(int, int, int, int, Adornment, BufferedGraphics2D, String, String)
     * @see GraphicsItem#applyLayout(int, int, int, int, Adornment, int, String, String)
     *
     * @param imageItem the item for painting a rectangle
     * @param element the element whose bounds and adornment are used
     * @param contentHeightInTwips the height of the content
     */
    @Override
    void layoutRectangle( @Nonnull final GraphicsItem imageItem, @Nonnull Element element, int contentHeightInTwips )
    {
        String hyperlink = ElementFormatUtils.getHyperlink( element );
        String tooltip = ElementFormatUtils.getTooltip( element );
        Adornment ad = renderState.createBorderAdornment( (BorderProperties)element );

        imageItem.applyLayout( element.getX(), element.getY(), element.getWidth(), contentHeightInTwips, ad, 0, hyperlink, tooltip );
    }

    @Override
    void onRowsStart()
    {
        // nothing to do
    }

    @Override
    void onRowsEnd()
    {
        // nothing to do
    }
}
