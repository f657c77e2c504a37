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
 * Interface for rendering a cell
 */
public interface CellRenderer
{

    /**
     * Returns the element width.
     * @param element the element
     * @return the width
     * @throws ReportException failed
     */
    public int getElementWidth(@Nonnull Element element) throws ReportException;

    /**
     * Returns the element height
     * @param element the element
     * @return the height
     */
    public int getElementHeight(@Nonnull Element element);

    /**
     * Draws a grid line
     * @param gridLine the line
     * @param gridLineFormat the format
     */
    public void drawGridLine(Line2D gridLine, CrossTabGridLineFormat gridLineFormat);

    /**
     * Draws a cell
     * @param descriptionSection the section to render
     * @param cellIndex the cell index
     * @param adornment the adornment of the cell
     * @param cellWidth the cell width
     * @param cellHeight the cell height
     * @throws ReportException if rendering fails
     */
    public void drawCell(CrossTabDescriptionSection descriptionSection, int cellIndex, CellAdornment adornment,
                          int cellWidth, int cellHeight) throws ReportException;

    /**
     * Fill shape
     * @param shape the shape
     * @param color the color
     */
    public void fillShape(Shape shape, int color);

    /**
     * Return the height of this cross-tab.
     * @param x the x position
     * @param y the y position
     * @param cellWidth the cell width
     * @param cellHeight the cell height
     * @param crossTab the cross tab
     * @return the height
     * @throws ReportException if rendering fails
     */
    public int layoutCrossTab(int x, int y, int cellWidth, int cellHeight, @Nonnull CrossTab crossTab)
        throws ReportException;

    /**
     * Starts a new row
     */
    public void beginRows();

    /**
     * Starts a new column
     */
    public void beginColumns();

    /**
     * Starts the end of a row
     */
    public void endRows();

    /**
     * Starts the end of a column
     */
    public void endColumns();

    /**
     * @param elementTag will be added before the table
     */
    public void write(@Nonnull ElementTag elementTag);

}
