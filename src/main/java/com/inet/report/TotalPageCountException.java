package com.inet.report;

/**
 * Thrown when the total page count is needed before the report is finished. The element is written again when the
 * count is known.
 */
class TotalPageCountException extends FieldValueException {

    /**
     * Kept constant so serialized exceptions stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for the current page of a report.
     * @param renderer the renderer of the report
     */
    TotalPageCountException( ReportRenderer<?> renderer ) {
        super( renderer );
    }
}
