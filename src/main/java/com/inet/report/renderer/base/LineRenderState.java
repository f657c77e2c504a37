package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;

/**
 * The render state of a segment of a line or box element that spans sections.
 */
public class LineRenderState extends FormulaContext
{

    /**
     * @param lineElement the line or box element
     */
    public LineRenderState( AbstractLineElement lineElement )
    {
        // Adds nothing to FormulaContext; all state is inherited.
        super( lineElement );
    }
}
