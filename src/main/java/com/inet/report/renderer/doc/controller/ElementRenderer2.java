package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Renders the cells of a cross tab into the cells of a table layout.
 */
public interface ElementRenderer2
{

    /**
     * Renders an element into a table cell.
     */
    void renderElement( @Nonnull Element element, int x2, int y2, int width, int height, @Nonnull CellAdornment cellAdornment,
                        @Nonnull Insets padding ) throws ReportException;

    /**
     * @param element the element
     * @return the height that the element needs
     */
    int measureElement( @Nonnull Element element );

    /**
     * Renders the description section into a table cell.
     */
    void renderSection( @Nonnull CrossTabDescriptionSection section, int x2, int h1, int w1, int h2, int height, @Nonnull CellAdornment style )
                    throws ReportException;

    /**
     * Starts the table of the cells.
     */
    void addCellBox( int x, int y, int @Nonnull [] xPoints, int @Nonnull [] yPoints, @Nonnull Adornment adornment, String url, String tooltip,
                     @Nonnull Insets margins );

    /**
     * Breaks the page.
     */
    void addPageBreak();

    /**
     * Starts a row.
     */
    void addSpacer();

    /**
     * Ends a section of the table.
     */
    void addSectionBreak();

    /**
     * @param ct a cross tab in a cell
     * @return the thickness of the bottom border of the cross tab
     * @throws ReportException if the layout of the cross tab fails
     */
    int measureCrossTab( CrossTab ct ) throws ReportException;

    /**
     * Starts the table of the cells.
     */
    default void startTable( int x, int y, int @Nonnull [] columnWidths, int @Nonnull [] rowHeights, @Nonnull Adornment adornment, String url,
                             String tooltip, @Nonnull Insets margins )
    {
        addCellBox( x, y, columnWidths, rowHeights, adornment, url, tooltip, margins );
    }

    /**
     * Starts a row of the table.
     */
    default void startRow()
    {
        addSpacer();
    }

    /**
     * Ends a row of the table.
     */
    default void endRow()
    {
        addSectionBreak();
    }

    /**
     * Ends the table.
     */
    default void endTable()
    {
        addSectionBreak();
    }

    /**
     * Adds the description section as cell.
     */
    default void addDescription( @Nonnull CrossTabDescriptionSection section, int column, int row, int colSpan, int rowSpan, int height,
                                 @Nonnull CellAdornment style ) throws ReportException
    {
        renderSection( section, column, row, colSpan, rowSpan, height, style );
    }

    /**
     * Adds the element of a cell.
     */
    default void addElement( @Nonnull Element element, int column, int row, int colSpan, int rowSpan, @Nonnull CellAdornment adornment,
                             @Nonnull Insets insets ) throws ReportException
    {
        renderElement( element, column, row, colSpan, rowSpan, adornment, insets );
    }

    /**
     * The space below the cells of a cross tab: its bottom border and shadow.
     * @param crossTab the cross tab
     * @return the spacing
     */
    default int getSpacingBelow( @Nonnull CrossTab crossTab )
    {
        return BorderMath.getBottomBorder( crossTab );
    }
}
