package com.inet.report.renderer.crosstab;

import com.inet.report.FormulaContextProvider;
import com.inet.report.ReportException;
import com.inet.report.renderer.base.CrosstabElement;

import javax.annotation.Nonnull;

/**
 * Renders the part of a cross tab that fits into the available height with the handler that its host creates.
 */
public class CrosstabRenderer {

    /**
     * Renders the next part of the cross tab.
     *
     * @param crosstab the render state of the cross tab
     * @param height the available height
     * @param host the host that creates the handler of the output
     * @param formulaContextProvider the provider of the data of the report
     * @return the rendered height
     * @throws ReportException if the cross tab does not fit or the rendering fails
     */
    public int render( @Nonnull CrosstabElement crosstab, int height, @Nonnull CrosstabHost host, @Nonnull FormulaContextProvider formulaContextProvider )
                    throws ReportException {
        // The host picks the handler anew on each call, so each part of the cross tab can go to a
        // different output.
        CrosstabHandler handler = host.createCrosstabHandler( crosstab );
        // A new layout is made for each part, so this class keeps no state from one part to the
        // next.
        return new CrosstabLayout().layoutRows( crosstab, height, formulaContextProvider, handler );
    }
}
