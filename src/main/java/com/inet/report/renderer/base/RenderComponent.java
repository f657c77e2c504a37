package com.inet.report.renderer.base;

import com.inet.report.FormulaEvaluator;
import com.inet.report.Section;

/**
 * The render state of a section that is laid out in parts: the height of the current part, whether more parts
 * follow, and the page options of the section evaluated for the current record.
 */
public abstract class RenderComponent extends RegionPageOptions
{
    private final Section region;

    private int partHeight;

    private boolean moreParts;

    private boolean crossTabOverflow;

    private boolean lastRow;

    /**
     * Creates the state.
     *
     * @param section the section
     */
    protected RenderComponent( Section section )
    {
        super( section );
        this.region = section;
    }

    /**
     * @return the height of the part that was laid out last
     */
    public int getPartHeight()
    {
        return partHeight;
    }

    /**
     * @param height the height of the part that was laid out
     */
    public void setHeight( int height )
    {
        // Only the height of the last laid-out part is kept; each call replaces it.
        this.partHeight = height;
    }

    /**
     * @return true if the section continues on the next page
     */
    public boolean hasMoreParts()
    {
        return moreParts;
    }

    /**
     * @param moreParts true if the section continues on the next page
     */
    public void setHasMoreParts( boolean moreParts )
    {
        this.moreParts = moreParts;
    }

    /**
     * @return true if a part of the section is still to be laid out
     */
    public boolean isSplitPending()
    {
        // Same flag as hasMoreParts.
        return moreParts;
    }

    /**
     * @param crossTabOverflow true if a cross tab of the section did not fit on the page
     */
    public void setCrossTabOverflow( boolean crossTabOverflow )
    {
        this.crossTabOverflow = crossTabOverflow;
    }

    /**
     * A section that continues only because a cross tab did not fit repeats the cross tab alone; its other elements
     * are suppressed in the repeated parts.
     *
     * @return true if the current part is such a repeat
     */
    public boolean isSuppressedRepeat()
    {
        // Both flags must be set; a cross tab overflow on the last part does not suppress the
        // other elements.
        return moreParts && crossTabOverflow;
    }

    /**
     * @param lastRow true if the section is rendered for the last record
     */
    public void setLastRow( boolean lastRow )
    {
        this.lastRow = lastRow;
    }

    /**
     * A section is rendered without room for its elements only for the last record, so that it is not lost.
     *
     * @return true if the section is rendered even if blank
     */
    public boolean isRenderBlank()
    {
        // Reads only the last-row flag, so it stays false until setLastRow(true) is called.
        return lastRow;
    }

    /**
     * A reset of the page number applies when the last part of the section is rendered.
     *
     * @return true if no part of the section follows
     */
    public boolean isResetOnRender()
    {
        // The inverse of hasMoreParts: true for a section in one part and for the final part of a
        // split section.
        return !moreParts;
    }

    /**
     * @return true if the page number starts again after the section
     */
    public boolean isResetPageNumberAfter()
    {
        return isResetPageNumber();
    }

    /**
     * @return true if the section is suppressed when it has no content
     */
    public boolean isSuppressBlank()
    {
        // Evaluated with a null field, unlike ElementUtils.isHidden, which passes the element's
        // field; the formula is evaluated again on every call.
        return FormulaEvaluator.evalBooleanProperty( region.getSuppressIfBlankFormula(), region.getSuppressIfBlank(), null );
    }

    /**
     * @return true if the section lies under the following sections
     */
    public boolean isUnderlay()
    {
        // Evaluated again on every call, so the result follows the current record.
        return FormulaEvaluator.evalBooleanProperty( region.getUnderlayFollowFormula(), region.getUnderlayFollow(), null );
    }
}
