package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.formula.FormulaContext2;
import com.inet.report.renderer.doc.controller.LayoutBlock;

import java.io.Serializable;

/**
 * The render state is used for buffering the fit result.
 */
public class RenderState implements Serializable
{
    /**
     * The line elements
     */
    public AbstractLineElement[] lineElements = new AbstractLineElement[20];

    /**
     * Y positions of the lines
     */
    public int[] lineTops = new int[20];

    /**
     * Heights of the lines
     */
    public int[] lineHeights = new int[20];

    /**
     * The layout blocks of the lines
     */
    public LayoutBlock[] lineBlocks = new LayoutBlock[20];

    /**
     * True if a layout is needed
     */
    public boolean needsLayout;

    /**
     * The line count.
     */
    public int lineCount;

    /**
     * The column count.
     */
    public int columnCount;

    /**
     * The row count.
     */
    public int rowCount;

    /**
     * The current line to layout.
     */
    public int currentLine;

    /**
     * The current column to layout.
     */
    public int currentColumn;

    /**
     * The line start.
     */
    public int lineStart;

    /**
     * The line end.
     */
    public int lineEnd;

    /**
     * The line is wrapped.
     */
    public boolean wrapped;

    /**
     * The element count.
     */
    public int elementCount;

    /**
     * is the report layout with overflow or truncated elements?
     */
    public boolean hasOverflow;

    /**
     * current filled formula context
     */
    public final FormulaContext2 formulaContext = new FormulaContext2();

    /**
     * is the layout finished
     */
    public boolean finished;

    /**
     * the page index
     */
    public int pageIndex;
}
