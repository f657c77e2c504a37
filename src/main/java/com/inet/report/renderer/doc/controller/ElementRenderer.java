package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.ElementRenderInfo;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.LineRenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentSettings;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the sections and elements that the {@link DocumentReportRenderer} lays out into the items of a page. The
 * {@link DocumentFactory} creates the one that fits the layout of the document writer: a band writer for fixed
 * layouts and a chunk layouter for flowing ones.
 */
abstract class ElementRenderer
{

    /**
     * @return the splitter of the text chunks of the document, or null
     */
    abstract DocumentSettings getDocumentSettings();

    /**
     * Sets the list that receives the items.
     *
     * @param items the items of the current page
     */
    abstract void setItemList( @Nonnull ItemList items );

    /**
     * Restores the state that {@link #saveState(PaintState)} saved.
     *
     * @param state the saved state
     */
    abstract void restoreState( PaintState state );

    /**
     * Saves the state, so that a section that does not fit can be taken back.
     *
     * @param state receives the state
     */
    abstract void saveState( PaintState state );

    /**
     * Completes the items of the page.
     */
    abstract void finishPage();

    /**
     * Completes a row of sections.
     */
    abstract void finishRow();

    /**
     * Starts a section.
     *
     * @param sectionRenderer the section
     * @param maxHeight the available height
     */
    abstract void beginSection( SectionRenderer sectionRenderer, int maxHeight );

    /**
     * A part of the section was laid out.
     *
     * @param sectionRenderer the section
     * @param height the height of the part
     * @param row the row of the part
     */
    abstract void drawSectionPart( SectionRenderer sectionRenderer, int height, int row );

    /**
     * Ends the section.
     */
    abstract void finishSection();

    /**
     * Closes what the last section left open.
     */
    abstract void closePendingSection();

    /**
     * Sets the horizontal offset of the section in a multi column layout.
     *
     * @param sectionRenderer the section
     * @param x the offset
     */
    abstract void setSectionOffset( SectionRenderer sectionRenderer, int x );

    /**
     * Fills the background of the current section.
     *
     * @param top the top
     * @param bottom the bottom
     * @param backColor the color
     */
    abstract void fillBackground( int top, int bottom, int backColor );

    /**
     * Sets the background color of the following cross tab.
     *
     * @param backColor the color
     */
    abstract void setBackColor( int backColor );

    /**
     * Starts the items of a cross tab.
     */
    abstract void startCrosstab();

    /**
     * Ends the items of a cross tab.
     */
    abstract void endCrosstab();

    /**
     * Draws a chunk of a text line.
     *
     * @param chunk the chunk
     * @param x the left position
     * @param y the baseline
     * @param alignment the alignment
     */
    abstract void drawChunk( @Nonnull Chunk chunk, int x, int y, int alignment );

    /**
     * Draws an image.
     *
     * @param image the image or null
     * @param data the encoded image or null
     * @param description the description or image map, or null
     * @param bounds the area
     * @param clip the visible area
     * @param adornment the border
     * @param hyperlink the hyperlink or null
     * @param tooltip the tooltip or null
     * @param mimeType the mime type of the data
     */
    abstract void drawImage( Image image, byte[] data, String description, Rectangle bounds, Rectangle clip, Adornment adornment, String hyperlink,
                             String tooltip, String mimeType );

    /**
     * Draws buffered graphics.
     *
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param adornment the border
     * @param graphics the buffered graphics
     * @param hyperlink the hyperlink or null
     * @param tooltip the tooltip or null
     */
    abstract void drawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D graphics, String hyperlink,
                                String tooltip );

    /**
     * Places the graphics of a bean.
     *
     * @param item the graphics
     * @param bean the bean
     * @param height the height of the content
     */
    abstract void drawBean( @Nonnull GraphicsItem item, @Nonnull JavaBean bean, int height );

    /**
     * Draws a line element.
     *
     * @param x the left position
     * @param y the top position
     * @param x2 the right position
     * @param y2 the bottom position
     * @param line the line
     * @param flag true for the bottom of a rectangle or for right to left
     * @param rowPosition the row position for a component layout, or null
     */
    abstract void drawLine( int x, int y, int x2, int y2, @Nonnull Line line, boolean flag, @Nullable RowPositionItem rowPosition );

    /**
     * Draws a line or box element.
     *
     * @param x the left position
     * @param y the top position
     * @param x2 the right position
     * @param y2 the bottom position
     * @param element the element
     * @param flag true for the bottom of a rectangle or for reverse drawing
     * @param rowPosition the row position for a component layout, or null
     */
    abstract void drawLineElement( int x, int y, int x2, int y2, @Nonnull AbstractLineElement element, boolean flag,
                                   @Nullable RowPositionItem rowPosition );

    /**
     * Draws the segment of a line or box element that spans sections.
     *
     * @param node the placement of the segment
     * @param x the left position
     * @param y the top position
     * @param x2 the right position
     * @param y2 the bottom position
     * @param element the element
     * @throws ReportException if drawing fails
     */
    abstract void drawLineSegment( @Nonnull LineRenderState node, int x, int y, int x2, int y2, @Nonnull AbstractLineElement element )
                    throws ReportException;

    /**
     * Renders an element.
     *
     * @param info the render state of the element
     * @param y the top position
     * @param filter the table cell of the element, or null
     * @return the bottom of the element
     * @throws ReportException if rendering fails
     */
    abstract int renderElement( ElementRenderInfo<? extends Element> info, int y, ElementFilter filter ) throws ReportException;

    /**
     * Renders a field element.
     *
     * @param renderer the render state of the field
     * @param y the top position
     * @param filter the table cell of the element, or null
     * @return the bottom of the element
     * @throws ReportException if rendering fails
     */
    abstract int renderFieldElement( FieldFormatRenderer renderer, int y, ElementFilter filter ) throws ReportException;

    /**
     * Starts a subreport.
     *
     * @param subreport the subreport
     */
    abstract void addSubreport( Subreport subreport );

    /**
     * Ends a subreport.
     *
     * @param height the height of the subreport
     */
    abstract void placeSubreport( int height );

    /**
     * Drops a subreport that is not printed.
     */
    abstract void skipSubreport();

    /**
     * Adds a linked area of a text run.
     *
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param link the link target
     * @param text the font or text of the run
     */
    abstract void addRun( int x, int y, int width, int height, String link, String text );
}
