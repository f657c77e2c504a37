package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Interface for rendering an element
 */
public interface ElementRenderer2
{

    /**
     * Draws a polygon
     * @param left left
     * @param top top
     * @param xPoints x points
     * @param yPoints y points
     * @param adornment the current adornemt
     * @param bookmark the optional bookmark name
     * @param href optional URLs for the polygon
     * @param linedBox the lines of the box
     */
    void drawPolygon( int left, int top,
                      int @Nonnull [] xPoints, int @Nonnull [] yPoints,
                      @Nonnull Adornment adornment, String bookmark, String href, @Nonnull Insets linedBox );

    /**
     * Begins the table
     */
    void beginTable();

    /**
     * Ends the table
     */
    void endTable();

    /**
     * Ends a row
     */
    void endRow();

    /**
     * Draws the elementCell
     * @param element the cell element
     * @param dx the dx offset
     * @param dy the dy offset
     * @param width the width
     * @param height the height
     * @param cellAdornment the cell properties
     * @param paddings the paddings of the cell
     * @throws ReportException if rendering fails
     */
    void drawCell(@Nonnull Element element, int dx, int dy, int width, int height, @Nonnull CellAdornment cellAdornment,
                  @Nonnull Insets paddings) throws ReportException;

    /**
     * Returns the height of an element
     * @param element the element
     * @return the height
     */
    int getElementHeight(@Nonnull Element element);
    
    /**
     * Draws a section
     * @param eDescriptionSection the descriptions section
     * @param x the x position
     * @param y the y position
     * @param cellWidth the cell width
     * @param cellHeight the cell height
     * @param linesFlag the line flags
     * @param adornment the adornment of the complete section
     * @throws ReportException if rendering fails
     */
    void drawCrossTabSection( @Nonnull CrossTabDescriptionSection eDescriptionSection,
                              int x, int y, int cellWidth,
            int cellHeight, int linesFlag, @Nonnull CellAdornment adornment) throws ReportException;

    /**
     * counts the rows in a crosstab
     * @param crossTab the xross tab
     * @return the length
     */
    int countRows(CrossTab crossTab);
    
}
