package com.inet.report;

import java.util.ArrayList;

/**
 * Thrown while a page is rendered when a value is not known yet, e.g. the total page count. The element is rendered
 * again when the value is known.
 */
public class FieldValueException extends DeferredElement {

    /**
     * The page number to show after the page numbering was reset, -1 while it is not resolved.
     */
    public int resolvedPage = -1;

    private final int page;

    private final int pageNumberOffset;

    private final int sectionY;

    private final transient ReportRenderer<?> renderer;

    /**
     * 0 means no reset. Only the last call to update is kept.
     */
    private int lastReset;

    private transient Element element;

    /**
     * Creates the exception for the current page of the report and registers it with the report, which then holds
     * its pages back until the total page count is known.
     *
     * @param renderer the report
     */
    public FieldValueException( ReportRenderer<?> renderer ) {
        super( "The value is not known before the report is finished." );
        this.renderer = renderer;
        // The renderer's zoomFactor, printOffset and current y are captured now and put back into
        // the renderer by write. Without a renderer they are all 0 and nothing is registered.
        this.page = renderer != null ? renderer.zoomFactor : 0;
        this.pageNumberOffset = renderer != null ? renderer.printOffset : 0;
        this.sectionY = renderer != null ? renderer.getCurrentY() : 0;
        setStorePageIndex( page );
        if( renderer != null ) {
            renderer.setUsingTotalPages( true );
            // The list is created on first use. Each new instance appends itself once.
            if( renderer.getDrillDownItems() == null ) {
                renderer.setDrillDownItems( new ArrayList<>() );
            }
            renderer.getDrillDownItems().add( this );
        }
    }

    /**
     * @return the page on which the value is needed
     */
    public int getPage() {
        return page;
    }

    /**
     * Register a reset of the page numbering on a page before the page of this value.
     *
     * @param pageNumber the page on which the numbering was reset
     */
    public void update( int pageNumber ) {
        lastReset = pageNumber;
    }

    /**
     * @return the last page on which the page numbering was reset before this value, 0 for none
     */
    public int getLastReset() {
        return lastReset;
    }

    /**
     * Set the element that needs the value.
     *
     * @param element the element
     */
    public void setElement( Element element ) {
        this.element = element;
    }

    /**
     * @return the element that needs the value
     */
    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public int getPageNumber() {
        return page;
    }

    /**
     * {@inheritDoc} The element is drawn again by the renderer, now that the value is known, with the page number of
     * its own page at the y of its own section.
     */
    @Override
    public void write( int offset ) throws ReportException {
        // Save the renderer state so that the finally block can restore it, even if drawing
        // throws.
        int zoomFactor = renderer.zoomFactor;
        int printOffset = renderer.printOffset;
        int currentY = renderer.getCurrentY();
        renderer.zoomFactor = page;
        renderer.setCurrentY( sectionY );
        // A later reset wins over the offset captured at construction. For example, offset 3 and
        // lastReset 5 give 5.
        renderer.printOffset = Math.max( pageNumberOffset, lastReset );
        // -1 means not resolved, so the offset passed in is used instead.
        renderer.setPageOffset( resolvedPage != -1 ? resolvedPage : offset );
        try {
            // Other element types are not drawn.
            if( element instanceof FieldElement ) {
                renderer.drawField( (FieldElement)element, element.getHeight() );
            } else if( element instanceof Text ) {
                renderer.drawText( (Text)element, element.getHeight() );
            }
        } finally {
            renderer.zoomFactor = zoomFactor;
            renderer.printOffset = printOffset;
            renderer.setCurrentY( currentY );
        }
    }
}
