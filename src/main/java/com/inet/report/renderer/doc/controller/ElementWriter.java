package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.renderer.base.ElementRenderInfo;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.LineElementPlacement;
import com.inet.report.renderer.base.LineRenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentSettings;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element renderer that writes the elements of each section into a band of a fixed layout. It passes the calls of
 * the report renderer on to the band operations of its subclass.
 */
abstract class ElementWriter extends com.inet.report.renderer.doc.controller.ElementRenderer
{

    /**
     * The left offset of the current section.
     */
    private int sectionX;

    /**
     * The width of the current section.
     */
    private int sectionWidth;

    /**
     * The background color of the current cross tab, -1 for none.
     */
    private int backColor = -1;

    /**
     * @return the splitter of the text chunks of the document
     */
    abstract DocumentSettings getTextChunkSplitter();

    /**
     * @param elements the list that receives the items
     */
    abstract void setElements( @Nonnull ItemList elements );

    /**
     * Starts a new row of bands.
     */
    abstract void resetRowState();

    /**
     * Removes a pending band.
     */
    abstract void flushPendingBand();

    /**
     * Marks the current band as closed.
     */
    abstract void closeBand();

    /**
     * Starts the band of a section.
     *
     * @param section the section
     * @param sectionIndex the index or the available height of the section
     */
    abstract void beginSectionBand( SectionRenderer section, int sectionIndex );

    /**
     * Sets the size of the band of a section and places the borders of its elements.
     *
     * @param section the section
     * @param width the width
     * @param height the height
     */
    abstract void sizeSectionBand( SectionRenderer section, int width, int height );

    /**
     * Starts a band of group columns.
     *
     * @param groupBandHeight the height
     * @param bandWidth the width of a column
     * @param totalWidth the total width
     */
    abstract void beginGroupBand( int groupBandHeight, int bandWidth, int totalWidth );

    /**
     * Ends the band of group columns.
     */
    abstract void endGroupBand();

    /**
     * Moves the bottom of the bands of the row down to the end of this band.
     *
     * @param section the section
     * @param thisBandBottom the bottom of the band relative to its top
     */
    abstract void advanceBandBottom( SectionRenderer section, int thisBandBottom );

    /**
     * Adds the border of a line or box element.
     */
    abstract void addElementAdornment( int x, int y, int x2, int y2, @Nonnull AbstractLineElement element, boolean isBottomOfRect,
                                       @Nullable RowPositionItem rowPosition );

    /**
     * Draws the part of a line or box element that spans sections.
     *
     * @throws ReportException if drawing fails
     */
    abstract void drawRenderedElement( @Nonnull LineElementPlacement placement, int x, int y, int x2, int y2, @Nonnull AbstractLineElement element )
                    throws ReportException;

    /**
     * Adds a line element.
     */
    abstract void addLineAdornment( int x, int y, int x2, int y2, @Nonnull Line line, boolean isBottomOfRect, @Nullable RowPositionItem rowPosition );

    /**
     * Starts the band of a subreport.
     *
     * @param subreport the subreport
     */
    abstract void beginSubreport( Subreport subreport );

    /**
     * Ends the band of a subreport.
     *
     * @param maxY2 the height of the subreport
     */
    abstract void endSubreport( int maxY2 );

    /**
     * Removes the band of a subreport.
     */
    abstract void finishSubreportBand();

    /**
     * Writes a field element.
     *
     * @return the bottom of the element
     * @throws ReportException if writing fails
     */
    abstract int writeField( FieldFormatRenderer fieldRenderer, int atY, ElementFilter cell ) throws ReportException;

    /**
     * Writes an element.
     *
     * @return the bottom of the element
     * @throws ReportException if writing fails
     */
    abstract int writeElement( ElementRenderer<? extends Element> elementRenderer, int atY, ElementFilter cell ) throws ReportException;

    /**
     * Adds an image.
     */
    abstract void addImage( Image image, byte[] imageBytes, String imageType, Rectangle headerRect, Rectangle footerRect, Adornment adornment,
                            String hyperlink, String tooltip, String imageMap );

    /**
     * Adds buffered graphics.
     *
     * @return the item of the graphics
     */
    abstract GraphicsItem addGraphicsRegion( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D buffer, String hyperlink,
                                             String tooltip );

    /**
     * Adds an empty area with a link.
     */
    abstract void addBlankRect( int x, int y, int width, int height, String hyperlink, String tooltip );

    /**
     * Lays out the graphics of an element.
     */
    abstract void layoutRectangle( @Nonnull GraphicsItem imageItem, @Nonnull Element element, int contentHeightInTwips );

    /**
     * The rows of a cross tab start.
     */
    abstract void onRowsStart();

    /**
     * The rows of a cross tab end.
     */
    abstract void onRowsEnd();

    @Override
    DocumentSettings getDocumentSettings()
    {
        // The document settings are the text chunk splitter of the subclass.
        return getTextChunkSplitter();
    }

    @Override
    void setItemList( @Nonnull ItemList items )
    {
        setElements( items );
    }

    @Override
    void finishPage()
    {
        // The open band is closed before the row state is reset, so that band still counts toward
        // the finished row.
        closeBand();
        resetRowState();
    }

    @Override
    void finishRow()
    {
        // A row ends without closing the band; only the page and the section close it.
        resetRowState();
    }

    @Override
    void beginSection( SectionRenderer sectionRenderer, int maxHeight )
    {
        // The available height goes into the second parameter of the band start.
        beginSectionBand( sectionRenderer, maxHeight );
    }

    @Override
    void drawSectionPart( SectionRenderer sectionRenderer, int height, int row )
    {
        // The band width always comes from the section, not from the caller. The band is sized
        // before the row bottom moves, so the move sees the band's final height.
        sizeSectionBand( sectionRenderer, sectionRenderer.getSection().getWidth(), height );
        advanceBandBottom( sectionRenderer, height );
    }

    @Override
    void finishSection()
    {
        closeBand();
    }

    @Override
    void closePendingSection()
    {
        // A pending section is the open group band.
        endGroupBand();
    }

    @Override
    void setSectionOffset( SectionRenderer sectionRenderer, int x )
    {
        // These offsets place the backgrounds in fillBackground, so they must be set for the
        // section before its background is filled.
        sectionX = x;
        sectionWidth = sectionRenderer.getSection().getWidth();
    }

    @Override
    void fillBackground( int top, int bottom, int backColor )
    {
        // A background without color of its own takes the color of the cross tab.
        int color = backColor != -1 ? backColor : this.backColor;
        // The region spans the whole section width; for example, top 100 and bottom 340 give a
        // height of 240. With no buffered graphics, link or tooltip, this is a plain filled area.
        addGraphicsRegion( sectionX, top, sectionWidth, bottom - top, new Adornment( color ), null, null, null );
    }

    @Override
    void setBackColor( int backColor )
    {
        // This color lasts until endCrosstab and fills every background that has no color of its
        // own.
        this.backColor = backColor;
    }

    @Override
    void startCrosstab()
    {
        onRowsStart();
    }

    @Override
    void endCrosstab()
    {
        onRowsEnd();
        // Clearing the color keeps it from reaching backgrounds after the cross tab.
        backColor = -1;
    }

    @Override
    void drawImage( Image image, byte[] data, String description, Rectangle bounds, Rectangle clip, Adornment adornment, String hyperlink,
                    String tooltip, String mimeType )
    {
        // The parameter order differs here: mimeType goes to imageType, bounds to headerRect, clip
        // to footerRect and description to imageMap. Keep this mapping when either signature
        // changes.
        addImage( image, data, mimeType, bounds, clip, adornment, hyperlink, tooltip, description );
    }

    @Override
    void drawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D graphics, String hyperlink, String tooltip )
    {
        addGraphicsRegion( x, y, width, height, adornment, graphics, hyperlink, tooltip );
    }

    @Override
    void drawBean( @Nonnull GraphicsItem item, @Nonnull JavaBean bean, int height )
    {
        // The bean is laid out as an element with its content height.
        layoutRectangle( item, bean, height );
    }

    @Override
    void drawLine( int x, int y, int x2, int y2, @Nonnull Line line, boolean flag, @Nullable RowPositionItem rowPosition )
    {
        // The flag arrives as isBottomOfRect.
        addLineAdornment( x, y, x2, y2, line, flag, rowPosition );
    }

    @Override
    void drawLineElement( int x, int y, int x2, int y2, @Nonnull AbstractLineElement element, boolean flag, @Nullable RowPositionItem rowPosition )
    {
        // The flag arrives as isBottomOfRect.
        addElementAdornment( x, y, x2, y2, element, flag, rowPosition );
    }

    @Override
    void drawLineSegment( @Nonnull LineRenderState node, int x, int y, int x2, int y2, @Nonnull AbstractLineElement element ) throws ReportException
    {
        // The line render state is passed on as the placement of the segment.
        drawRenderedElement( node, x, y, x2, y2, element );
    }

    @Override
    int renderElement( ElementRenderInfo<? extends Element> info, int y, ElementFilter filter ) throws ReportException
    {
        // The cast requires the render info to be a base ElementRenderer, otherwise it throws
        // ClassCastException. This ElementRenderer is the base type, not the abstract class this
        // writer extends.
        return writeElement( (ElementRenderer<? extends Element>)info, y, filter );
    }

    @Override
    int renderFieldElement( FieldFormatRenderer renderer, int y, ElementFilter filter ) throws ReportException
    {
        return writeField( renderer, y, filter );
    }

    @Override
    void addSubreport( Subreport subreport )
    {
        beginSubreport( subreport );
    }

    @Override
    void placeSubreport( int height )
    {
        // The subreport height becomes the bottom of its band.
        endSubreport( height );
    }

    @Override
    void skipSubreport()
    {
        // A subreport that is not printed leaves no band behind.
        finishSubreportBand();
    }

    @Override
    void addRun( int x, int y, int width, int height, String link, String text )
    {
        // The run becomes an empty linked area without a tooltip; its text is not written.
        addBlankRect( x, y, width, height, link, null );
    }
}
