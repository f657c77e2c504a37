package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.TableLayout;

import java.awt.Insets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Starts a cell in a table
 */
public class ElementFilter extends TableLayoutCommand
{

    private final int rowSpan;

    private final int colSpan;

    @Nonnull
    private final CellAdornment cellAdornment;

    /**
     * The only field that can be replaced after construction, and it may be null.
     */
    @Nullable
    private Adornment adornment;

    private final int topBorder;

    private final int rightBorder;

    private final int bottomBorder;

    private final String styleName;

    private final String tagName;

    private final int column;

    private final int row;

    private final Insets padding;

    /**
     * Starts a cell in a table.
     * @param row The row of the cell
     * @param column The column of the cell
     * @param rowSpan The rowspan attribute value of the cell
     * @param colSpan The colspan attribute value of the cell
     * @param cellAdornment The style data of the cell
     * @param adornment The optional adornment of the cell
     * @param padding The padding of the cell
     * @param topBorder border size
     * @param rightBorder border size
     * @param bottomBorder border size
     * @param styleName The style name of the cell
     * @param tagName The tag name of the cell
     */
    public ElementFilter( int row, int column, int rowSpan, int colSpan, @Nonnull CellAdornment cellAdornment, @Nullable Adornment adornment,
                          Insets padding, int topBorder, int rightBorder, int bottomBorder, String styleName, String tagName )
    {
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.cellAdornment = cellAdornment;
        this.adornment = adornment;
        this.topBorder = topBorder;
        this.rightBorder = rightBorder;
        this.bottomBorder = bottomBorder;
        this.padding = padding;
        this.styleName = styleName;
        this.tagName = tagName;
    }

    /**
     * The last value set before write is the one passed to startCell.
     */
    void setAdornment( Adornment adornment )
    {
        this.adornment = adornment;
    }

    Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * Forwards every captured value to startCell unchanged. Row and column are passed as given,
     * and no position is computed here.
     */
    @Override
    void write( @Nonnull TableLayout tableWriter ) throws ReportException
    {
        tableWriter.startCell( row, column, rowSpan, colSpan, cellAdornment, adornment, padding, topBorder, rightBorder, bottomBorder, styleName, tagName );
    }

    CellAdornment getCellAdornment()
    {
        return cellAdornment;
    }
}
