package com.inet.report;

/**
 * The element that represents a row header of a cross tab in the element API.
 */
class CrossTabRowElement extends CrossTabHeaderElement {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the element of a row header.
     * @param header the row header
     * @param renderer the renderer of the report
     * @param parentSection the section of the cross tab
     */
    CrossTabRowElement( CrossTabHeader header, ReportRenderer renderer, Section parentSection ) {
        // The cross tab given to the super constructor is always the one of the header itself.
        super( header, renderer, parentSection, header.getCrossTab() );
    }
}
