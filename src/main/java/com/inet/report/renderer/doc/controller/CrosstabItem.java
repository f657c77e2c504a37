package com.inet.report.renderer.doc.controller;

/**
 * An item of a band that starts the cells of a cross tab; the rows of the cross tab become rows of the band.
 */
public interface CrosstabItem extends LayoutItem
{

    /**
     * @return the left position
     */
    int getX();

    /**
     * @return the top position
     */
    int getY();

    /**
     * @return the widths of the columns
     */
    int[] getColumnWidths();

    /**
     * @return the heights of the rows
     */
    int[] getRowHeights();
}
