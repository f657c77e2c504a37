// Addition to JFreeChart 1.0.19 used by the charts: the polar plot of the charts.
package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.PolarPlot;

/**
 * Polar plot whose angles start at the top and run clockwise.
 */
public class InetPolarPlot extends PolarPlot {

    /**
     * Creates a polar plot without dataset, axis and renderer.
     */
    public InetPolarPlot() {
        super();
    }
}
