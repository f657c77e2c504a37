package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.base.CrosstabElement;

/**
 * The renderer that a cross tab is rendered into; it decides how the cells reach the output.
 */
public interface CrosstabHost {

    /**
     * Creates the handler for a cross tab.
     *
     * @param crosstab the render state of the cross tab
     * @return the handler
     */
    CrosstabHandler createCrosstabHandler( CrosstabElement crosstab );
}
