package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;

/**
 * The placement of a segment of a line or box element that spans sections, as the layout of a flowing document draws
 * it: the start and the end of the segment on the current page.
 */
public class FormulaContext extends LineElementPlacement
{

    /**
     * @param lineElement the line or box element
     */
    public FormulaContext( AbstractLineElement lineElement )
    {
        // Adds nothing to LineElementPlacement; all of the state lives there.
        super( lineElement );
    }
}
