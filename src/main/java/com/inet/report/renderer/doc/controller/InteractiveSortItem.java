package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draws the interactive sorting control of a field
 */
public class InteractiveSortItem extends LayoutOp
{
    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final Adornment adornment;

    private final String sortField;

    private final String sortValue;

    private final boolean ascending;

    private boolean sorted;

    /**
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param adornment the adornment
     * @param sortField the field to sort after
     * @param sortValue the current sort value
     * @param ascending true for ascending and false for descending
     * @param sorted if the field is currently sorted
     */
    protected InteractiveSortItem( int x, int y, int width, int height,
                                   Adornment adornment, String sortField, String sortValue, boolean ascending,
                                   boolean sorted )
    {
        // All values are captured at construction. Only sorted is non-final, and nothing here
        // changes it.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.sortField = sortField;
        this.sortValue = sortValue;
        this.ascending = ascending;
        this.sorted = sorted;
    }

    @Override
    void draw( @Nonnull FixedLayout documentLayout ) throws ReportException
    {
        // Sort field, value, direction and sorted state are passed unchanged to the fixed layout,
        // which draws the control.
        documentLayout.drawSorting( x, y, width, height, adornment, sortField, sortValue, ascending, sorted );
    }

}
