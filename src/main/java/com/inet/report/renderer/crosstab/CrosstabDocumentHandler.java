package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.doc.controller.ElementRenderer2;

import javax.annotation.Nonnull;

/**
 * Lays out a cross tab as table of cells for a layout that receives tables.
 */
public class CrosstabDocumentHandler implements CrosstabHandler {

    @Nonnull
    private final CrossTab crossTab;

    @Nonnull
    private final ElementRenderer2 sink;

    /**
     * @param crossTab the cross tab
     * @param sink the receiver of the cells
     */
    public CrosstabDocumentHandler( @Nonnull CrossTab crossTab, @Nonnull ElementRenderer2 sink ) {
        this.crossTab = crossTab;
        this.sink = sink;
    }

    @Override
    public CrossTabProcessor createProcessor( CrossTabState crossTabState ) {
        // Every call gives a new processor, and all of them write into the same sink.
        return new CrossTabRenderer2( crossTab, sink );
    }
}
