package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.Section;
import com.inet.report.renderer.doc.controller.LayoutBlock;

import javax.annotation.Nullable;

/**
 * This helper class tracks the placement of a line element across sections.
 *
 */
public class LineElementPlacement
{

    /**
     * The represented line element.
     */
    private final AbstractLineElement lineElement;

    /**
     * The root container offset where this part of the line element starts.
     */
    private int startOffset;

    /**
     * The root container offset where this part of the line element ends.
     */
    private int endOffset;

    /**
     * Flag that indicates if the line crosses sections.
     */
    private boolean crossesSection;

    /**
     * Flag that indicates if the lines span the footer of the main section.
     */
    private boolean spansFooter;

    /**
     * Flag that indicates if the lines spans a group footer.
     */
    private boolean spansGroupFooter;

    /**
     * The working layout controller for this element
     */
    private LayoutBlock controller;

    /**
     * Instantiates a new line element placement.
     *
     * @param lineElement the line element
     */
    public LineElementPlacement( AbstractLineElement lineElement )
    {
        this.lineElement = lineElement;
        // A start or end offset of -1 marks that no such position has been set yet.
        this.startOffset = -1;
        this.endOffset = -1;
        // The element's parent is cast to Section, so the constructor fails for a line whose
        // parent is not a section.
        int findsTyp = ( (Section)lineElement.getParent() ).getType();
        int endsTyp = lineElement.getEndSection().getType();

        // A line that starts and ends in sections of the same type sets no flag at all.
        if( findsTyp != endsTyp )
        {
            switch( findsTyp )
            {
                // Only some type pairs count as crossing; for a start type other than 0 or 1, only
                // an end of type 4 sets a flag.
                case 0:
                    switch( endsTyp )
                    {
                        case 1:
                            break; // ignore crossed section
                        case 3:
                            this.spansGroupFooter = true;
                            break;
                        case 4:
                            this.spansFooter = true;
                            break;
                        default:
                            this.crossesSection = true;
                            break;
                    }
                    break;
                case 1:
                    switch( endsTyp )
                    {
                        case 3:
                            break; // ignore crossed section
                        case 4:
                            this.spansFooter = true;
                            break;
                        default:
                            this.crossesSection = true;
                            break;
                    }
                    break;
                default:
                    switch( endsTyp )
                    {
                        case 4:
                            this.spansFooter = true;
                            break;
                        default:
                            break; // ignore crossed section
                    }
                    break;
            }
        }
    }

    /**
     * Gets the represented line element.
     *
     * @return the line element.
     */
    public AbstractLineElement getLineElement()
    {
        return this.lineElement;
    }

    /**
     * Sets the current position where this linepart starts.
     *
     * @param newOffset the y-coordinate.
     */
    public void setStartOffset( int newOffset )
    {
        this.startOffset = newOffset;
    }

    /**
     * Gets the current Y position where this linepart starts.
     *
     * @return the y-coordinate.
     */
    public int getStartOffset()
    {
        return this.startOffset;
    }

    /**
     * Sets the offset where this lineparts ends.
     *
     * @param newOffset the y-coordinate.
     */
    public void setEndOffset( int newOffset )
    {
        this.endOffset = newOffset;
    }

    /**
     * Gets the offset where this lineparts ends.
     *
     * @return the y-coordinate.
     */
    public int getEndOffset()
    {
        return this.endOffset;
    }

    /**
     * Gets if the line element intersects with the start and the end section.
     *
     * @return true, if the line element crosses sections, false if start and
     * end are within the same section
     */
    public boolean isCrossesSection()
    {
        return this.crossesSection;
    }

    /**
     * Gets if the line element intersects with the footer of the root
     * container.
     *
     * @return true, if the line element starts crosses the footer of the root
     * container, false otherwise
     */
    public boolean isSpansFooter()
    {
        return this.spansFooter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality and hash code depend only on the line element, so offsets, flags and the
        // controller are ignored when placements are used in sets or as map keys.
        if( obj instanceof LineElementPlacement )
        {
            return ( (LineElementPlacement)obj ).getLineElement().equals( getLineElement() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return getLineElement().hashCode();
    }

    /**
     * Sets the crosses section.
     *
     * @param crossesSection the crossesSection to set
     */
    public void setCrossesSection( boolean crossesSection )
    {
        this.crossesSection = crossesSection;
    }

    /**
     * Sets the spans footer.
     *
     * @param spansFooter the spansFooter to set
     */
    public void setSpansFooter( boolean spansFooter )
    {
        this.spansFooter = spansFooter;
    }

    /**
     * Sets the working layout controller.
     *
     * @param controller the working layout controller
     */
    public void setController( LayoutBlock controller )
    {
        this.controller = controller;
    }

    /**
     * @return the working layout controller for this element
     */
    public @Nullable LayoutBlock getController()
    {
        return this.controller;
    }

    /**
     * @return the line element
     */
    public AbstractLineElement getElement()
    {
        return getLineElement();
    }

    /**
     * @return the start of the line on the current page, negative if it has not started yet
     */
    public int getStartY()
    {
        return getStartOffset();
    }

    /**
     * @param startY the start of the line on the current page
     */
    public void setStartY( int startY )
    {
        setStartOffset( startY );
    }

    /**
     * @return the end of the line on the current page, negative if it has not ended yet
     */
    public int getEndY()
    {
        return getEndOffset();
    }

    /**
     * @param endY the end of the line on the current page
     */
    public void setEndY( int endY )
    {
        setEndOffset( endY );
    }

    /**
     * @return true if the end of the line is known
     */
    public boolean hasEnd()
    {
        return getEndOffset() >= 0;
    }

    /**
     * @return true if the line starts on the current page
     */
    public boolean isFirstPart()
    {
        return getStartOffset() >= 0;
    }
}
