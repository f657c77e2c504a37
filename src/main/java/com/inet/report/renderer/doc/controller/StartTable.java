package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.TableLayout;

import java.awt.Insets;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Queues up the start of a table for a table layout.
 */
public class StartTable extends TableLayoutCommand implements BackgroundItem
{

    private final int x;

    /**
     * y is the only mutable position, so the table can be moved vertically before write while x
     * stays fixed.
     */
    private int y;

    /**
     * The arrays are stored as given, and the getters return the same instances. Any change made
     * through either is what write passes on.
     */
    private final int @Nonnull [] colWidths;

    private final int @Nonnull [] rowHeights;

    @Nonnull
    private final Adornment adornment;

    private final String styleName;

    private final String tagName;

    @Nonnull
    private final Insets padding;

    /**
     * The start of a new table in the report.
     * @param x offset from the left start
     * @param y offset from the top
     * @param colWidths the width of the columns
     * @param rowHeights the height of the rows
     * @param adornment data about the table
     * @param styleName the style name
     * @param tagName the tag name
     * @param padding Default padding for cells
     */
    public StartTable( int x, int y, int @Nonnull [] colWidths, int @Nonnull [] rowHeights, @Nonnull Adornment adornment, String styleName, String tagName, @Nonnull Insets padding )
    {
        this.x = x;
        this.y = y;
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.adornment = adornment;
        this.styleName = styleName;
        this.tagName = tagName;
        this.padding = padding;
    }

    @Override
    void write( @Nonnull TableLayout tableWriter ) throws ReportException
    {
        tableWriter.startTable( x, y, colWidths, rowHeights, adornment, styleName, tagName, padding );
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public int[] getColWidths()
    {
        return this.colWidths;
    }

    public int[] getRowHeights()
    {
        return this.rowHeights;
    }

    @Override
    public String toString()
    {
        // Lists the array contents, not the array references.
        return "StartTable[x:" + this.x + "|y:" + this.y +
               "|colWidths:" + Arrays.toString( this.colWidths ) +
               "|rowHeights:" + Arrays.toString( this.rowHeights ) + "]";
    }

    /**
     * Package-private, so only code in this package can shift the table.
     */
    void setY( int y )
    {
        this.y = y;
    }
}
