package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * Interface for rendering the cells of a cross tab as graphics: backgrounds and grid lines are buffered between
 * {@link #begin()} and {@link #flush()}, the elements of the cells are rendered as items.
 */
public interface CellRenderer
{

    /**
     * Renders an element of a cell.
     * @param element the element
     * @return the bottom of the element
     * @throws ReportException failed
     */
    public int measureHeight( @Nonnull Element element ) throws ReportException;

    /**
     * Measures the height that an element needs, without rendering it.
     * @param element the element
     * @return the height
     */
    public int measureRemainder( @Nonnull Element element );

    /**
     * Draws a grid line.
     * @param line the line
     * @param gridLine the format of the line
     */
    public void drawGridLine( Line2D line, CrossTabGridLineFormat gridLine );

    /**
     * Renders the description section of the cross tab.
     * @param section the section
     * @param height the height
     * @param style the style of the cell
     * @param offsetX the left position
     * @param offsetY the top position
     * @throws ReportException failed
     */
    public void renderSection( CrossTabDescriptionSection section, int height, CellAdornment style, int offsetX, int offsetY )
                    throws ReportException;

    /**
     * Fills a shape.
     * @param shape the shape
     * @param color the color
     */
    public void fillShape( Shape shape, int color );

    /**
     * Renders the table of a cross tab.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param ct the cross tab
     * @return the height of the table
     * @throws ReportException failed
     */
    public int renderCrossTab( int x, int y, int width, int height, @Nonnull CrossTab ct ) throws ReportException;

    /**
     * Starts buffering graphics.
     */
    public void begin();

    /**
     * A page of the cross tab is complete.
     */
    public void flushPage();

    /**
     * The cross tab ends on this page.
     */
    public void endPage();

    /**
     * Writes the buffered graphics.
     */
    public void flush();

    /**
     * Adds a tag of the structure.
     * @param tag the tag
     */
    public void addOperation( @Nonnull ElementTag tag );

    /**
     * Starts a structure element.
     * @param tag the tag
     */
    default void startTag( @Nonnull HtmlTag tag )
    {
        addOperation( tag );
    }

    /**
     * Starts the structure element of a header cell.
     * @param tag the tag
     */
    default void startCell( @Nonnull CellTag tag )
    {
        addOperation( tag );
    }

    /**
     * Ends a structure element.
     * @param marker the end marker
     */
    default void addMarker( @Nonnull ElementEndMarker marker )
    {
        addOperation( marker );
    }

    /**
     * Starts the backgrounds of the cells.
     */
    default void beginBackground()
    {
        begin();
    }

    /**
     * Writes the backgrounds of the cells.
     */
    default void endBackground()
    {
        flush();
    }

    /**
     * Starts the grid lines.
     */
    default void beginGridLines()
    {
        begin();
    }

    /**
     * Writes the grid lines.
     */
    default void endGridLines()
    {
        flush();
    }

    /**
     * Fills the background of cells.
     * @param shape the area
     * @param color the color
     */
    default void fillBackground( Shape shape, int color )
    {
        fillShape( shape, color );
    }

    /**
     * Adds the table of a cross tab.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param ct the cross tab
     * @return the height of the table
     * @throws ReportException failed
     */
    default int addTable( int x, int y, int width, int height, @Nonnull CrossTab ct ) throws ReportException
    {
        return renderCrossTab( x, y, width, height, ct );
    }

    /**
     * Renders the description section of the cross tab.
     * @param section the section
     * @param height the height
     * @param style the style of the cell
     * @param offsetX the left position
     * @param offsetY the top position
     * @throws ReportException failed
     */
    default void renderDescriptionSection( CrossTabDescriptionSection section, int height, CellAdornment style, int offsetX, int offsetY )
                    throws ReportException
    {
        renderSection( section, height, style, offsetX, offsetY );
    }

    /**
     * Renders the element of a cell.
     * @param element the element, placed in the cell
     * @throws ReportException failed
     */
    default void renderElement( @Nonnull Element element ) throws ReportException
    {
        measureHeight( element );
    }

    /**
     * Measures the height that an element needs.
     * @param element the element
     * @return the height
     */
    default int measureElement( @Nonnull Element element )
    {
        return measureRemainder( element );
    }
}
