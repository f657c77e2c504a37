package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.base.CrosstabElement;

import javax.annotation.Nonnull;

/**
 * Receives the cells of a cross tab as table cells on the items of the page.
 */
public class CrosstabDataSink extends ElementCellRenderer
{

    /**
     * @param renderer the renderer
     * @param crosstab the render state of the cross tab
     * @param pageItems the items of the page
     */
    public CrosstabDataSink( DocumentReportRenderer renderer, CrosstabElement crosstab, @Nonnull ItemList pageItems )
    {
        // The cross tab state and page items go on unchanged; the cells end up as table cells in
        // pageItems.
        super( renderer, crosstab, pageItems );
    }
}
