package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.JavaBean;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.renderer.base.ElementRenderInfo;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.FormulaContext;
import com.inet.report.renderer.base.LineRenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentSettings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element renderer that lays out the elements as flowing text for an editable layout. It passes the calls of the
 * report renderer on to the layout operations of its subclass.
 */
abstract class LayoutRenderer extends com.inet.report.renderer.doc.controller.ElementRenderer
{

    /**
     * The section that was started last, ended by {@link #finishSection()}.
     */
    private SectionRenderer currentSection;

    /**
     * The height of the last laid out part of the current section.
     */
    private int currentHeight;

    /**
     * @param target the list that receives the items
     */
    abstract void setTarget( @Nonnull ItemList target );

    /**
     * Starts the layout of a row of sections.
     */
    abstract void startLayout();

    /**
     * @param s the state to restore
     */
    abstract void restore( PaintState s );

    /**
     * @param s receives the state
     */
    abstract void save( PaintState s );

    /**
     * Places a table cell.
     */
    abstract void placeCell( int fixedRows, int fixedCols, int parma );

    /**
     * Ends a row.
     */
    abstract void endRow();

    /**
     * Drops everything added since the last section start.
     */
    abstract void flushTo();

    /**
     * Ends a table cell.
     */
    abstract void finishCell();

    /**
     * A further part of a section was laid out.
     */
    abstract void continueSection( SectionRenderer section, int width, int i2 );

    /**
     * Ends a section.
     */
    abstract void endSection( SectionRenderer section, int height );

    /**
     * Defers the output until {@link #endLayout()}.
     */
    abstract void beginDeferred();

    /**
     * Ends the layout and writes deferred output.
     */
    abstract void endLayout();

    /**
     * Draws a line or box element.
     */
    abstract void drawLine( int x, int y, int width, int height, AbstractLineElement line, boolean inCell, @Nullable RowPositionItem rowPositions );

    /**
     * Draws the segment of a line or box element that spans sections.
     *
     * @throws ReportException if drawing fails
     */
    abstract void drawLine( @Nonnull FormulaContext context, int x, int y, int width, int height, @Nonnull AbstractLineElement element )
                    throws ReportException;

    /**
     * Starts a subreport.
     */
    abstract void beginSubreport( Subreport subreport );

    /**
     * Ends a subreport.
     */
    abstract void endSubreport( int height );

    /**
     * Drops the state of a subreport.
     */
    abstract void clearSubreport();

    /**
     * Renders an element.
     *
     * @throws ReportException if rendering fails
     */
    abstract int renderElement( ElementRenderer<? extends Element> renderer, int elementHeight, ElementFilter filter ) throws ReportException;

    /**
     * Renders a field element.
     *
     * @throws ReportException if rendering fails
     */
    abstract int renderElement( FieldFormatRenderer renderer, int height, ElementFilter filter ) throws ReportException;

    /**
     * Places the graphics of an element.
     */
    abstract void placeGraphic( @Nonnull GraphicsItem graphic, @Nonnull Element element, int height );

    /**
     * Creates the item of buffered graphics and places it.
     *
     * @return the item
     */
    abstract GraphicsItem createGraphic( int x, int y, int width, int height, Adornment ad, BufferedGraphics2D bgraphics, String bookmark,
                                         String tooltip );

    /**
     * Adds a link area.
     */
    abstract void drawLink( int x, int y, int width, int height, String color, String alt );

    /**
     * Keeps a background color.
     */
    abstract void saveBackColor( int color );

    /**
     * @return the splitter of the text chunks, or null
     */
    abstract DocumentSettings getFontProvider();

    /**
     * The document settings are whatever the subclass returns as its font provider, which may be
     * null.
     */
    @Override
    DocumentSettings getDocumentSettings()
    {
        return getFontProvider();
    }

    @Override
    void setItemList( @Nonnull ItemList items )
    {
        setTarget( items );
    }

    @Override
    void restoreState( PaintState state )
    {
        restore( state );
    }

    @Override
    void saveState( PaintState state )
    {
        save( state );
    }

    @Override
    void finishPage()
    {
        endLayout();
    }

    @Override
    void finishRow()
    {
        endRow();
    }

    /**
     * Keeps the section and the height so that finishSection can end it later. A later part of the
     * same section overwrites both, so endSection gets the last height.
     */
    @Override
    void drawSectionPart( SectionRenderer sectionRenderer, int height, int row )
    {
        currentSection = sectionRenderer;
        currentHeight = height;
        continueSection( sectionRenderer, height, row );
    }

    @Override
    void finishSection()
    {
        // Ends a section only once. The field is cleared after endSection, so a second call does
        // nothing, and so does a call before any section part.
        if( currentSection != null )
        {
            endSection( currentSection, currentHeight );
            currentSection = null;
        }
    }

    @Override
    void closePendingSection()
    {
        // A pending section is closed by ending its table cell. currentSection is kept, so a later
        // finishSection still ends the section.
        finishCell();
    }

    @Override
    void setSectionOffset( SectionRenderer sectionRenderer, int x )
    {
        // Sets the section but not the height. If finishSection follows before any
        // drawSectionPart, endSection gets the height of the previous part, or 0 before the first
        // part.
        currentSection = sectionRenderer;
        startLayout();
    }

    @Override
    void fillBackground( int top, int bottom, int backColor )
    {
        // Both background calls come down to keeping the color; the range from top to bottom is
        // not passed on.
        saveBackColor( backColor );
    }

    @Override
    void setBackColor( int backColor )
    {
        saveBackColor( backColor );
    }

    @Override
    void startCrosstab()
    {
        // The crosstab output is deferred. endCrosstab, like finishPage, calls endLayout, which
        // writes it.
        beginDeferred();
    }

    @Override
    void endCrosstab()
    {
        endLayout();
    }

    @Override
    void drawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D graphics, String hyperlink, String tooltip )
    {
        // The returned item is not needed here because createGraphic places it itself.
        createGraphic( x, y, width, height, adornment, graphics, hyperlink, tooltip );
    }

    @Override
    void drawBean( @Nonnull GraphicsItem item, @Nonnull JavaBean bean, int height )
    {
        placeGraphic( item, bean, height );
    }

    @Override
    void drawLineElement( int x, int y, int x2, int y2, @Nonnull AbstractLineElement element, boolean flag, @Nullable RowPositionItem rowPosition )
    {
        drawLine( x, y, x2, y2, element, flag, rowPosition );
    }

    @Override
    void drawLineSegment( @Nonnull LineRenderState node, int x, int y, int x2, int y2, @Nonnull AbstractLineElement element ) throws ReportException
    {
        drawLine( node, x, y, x2, y2, element );
    }

    @Override
    int renderElement( ElementRenderInfo<? extends Element> info, int y, ElementFilter filter ) throws ReportException
    {
        // Every ElementRenderInfo passed here must also be an ElementRenderer; any other
        // implementation throws ClassCastException.
        return renderElement( (ElementRenderer<? extends Element>)info, y, filter );
    }

    @Override
    int renderFieldElement( FieldFormatRenderer renderer, int y, ElementFilter filter ) throws ReportException
    {
        return renderElement( renderer, y, filter );
    }

    @Override
    void addSubreport( Subreport subreport )
    {
        beginSubreport( subreport );
    }

    @Override
    void placeSubreport( int height )
    {
        endSubreport( height );
    }

    @Override
    void skipSubreport()
    {
        clearSubreport();
    }

    @Override
    void addRun( int x, int y, int width, int height, String link, String text )
    {
        drawLink( x, y, width, height, link, text );
    }
}
