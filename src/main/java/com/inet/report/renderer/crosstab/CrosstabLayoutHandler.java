package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.doc.controller.CellRenderer;

import javax.annotation.Nonnull;

/**
 * Lays out a cross tab as drawn cells for a fixed layout.
 */
public class CrosstabLayoutHandler implements CrosstabHandler {

    @Nonnull
    private final CrossTab crossTab;

    @Nonnull
    private final CellRenderer sink;

    private final boolean tagged;

    /**
     * @param crossTab the cross tab
     * @param sink the receiver of the cells
     * @param tagged true if the cells get structure tags
     */
    public CrosstabLayoutHandler( @Nonnull CrossTab crossTab, @Nonnull CellRenderer sink, boolean tagged ) {
        this.crossTab = crossTab;
        this.sink = sink;
        this.tagged = tagged;
    }

    @Override
    public CrossTabProcessor createProcessor( CrossTabState crossTabState ) {
        // Every call gives a new processor that writes into the same sink; the tagged flag goes to
        // each one unchanged.
        return new CrossTabRenderer( crossTab, sink, tagged );
    }
}
