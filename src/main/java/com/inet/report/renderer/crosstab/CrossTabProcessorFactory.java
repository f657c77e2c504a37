package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.base.CrossTabState;

/**
 * Interface for The layouter for the arrangement of crosstabs on the page(s).
 */
public interface CrossTabProcessorFactory {

    /**
     * Creates the layout processor for a crosstab definition.
     *
     * @param crossTabState The state of the crosstab.
     * @return the processor
     */
    CrossTabProcessor createProcessor(CrossTabState crossTabState);
}
