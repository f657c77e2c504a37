package com.inet.report;

/**
 * Thrown when the total page count is needed before the report is finished, under the short name that the special
 * fields use. The element is written again when the count is known.
 */
class bv extends FieldValueException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for the current page of a report.
     * @param renderer the renderer of the report
     */
    bv( ReportRenderer<?> renderer ) {
        super( renderer );
    }
}
