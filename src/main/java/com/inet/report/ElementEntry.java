package com.inet.report;

/**
 * An element whose value is not known while its page is rendered, for example the total page count. The renderer
 * throws it when the element is rendered and writes the element again, when the report is finished.
 */
public abstract class ElementEntry extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the entry.
     * @param message the message of the exception
     */
    protected ElementEntry( String message ) {
        // It is a RuntimeException so the renderer can throw it through rendering code that
        // declares no exception; the message is passed on unchanged.
        super( message );
    }

    /**
     * Returns the element that is written again.
     * @return the element or null if the entry has no element
     */
    public abstract Element getElement();

    /**
     * Returns the number of the page of the element.
     * @return the page number, starting with 1
     */
    public abstract int getPageNumber();

    /**
     * Writes the element with its final value.
     * @param offset the total page count of the pages that the element counts, e.g. since the last page number reset
     * @throws ReportException if the element can not be written
     */
    public abstract void write( int offset ) throws ReportException;
}
