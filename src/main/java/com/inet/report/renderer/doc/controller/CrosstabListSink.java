package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Receives the cells of a cross tab as drawn cells on the items of the page.
 */
public class CrosstabListSink extends GraphicsCellRenderer
{

    /**
     * @param renderer the renderer
     * @param pageItems the items of the page
     */
    public CrosstabListSink( DocumentReportRenderer renderer, @Nonnull ItemList pageItems )
    {
        // Unlike the data sink, this takes no cross tab state; cells are drawn into pageItems.
        super( renderer, pageItems );
    }
}
