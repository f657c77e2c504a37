// Addition to JFreeChart 1.0.19 used by the charts: the ring plot of the charts, without
// separators and shadow by default.
package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;

/**
 * Ring (2D doughnut) plot.
 */
public class InetRingPlot extends RingPlot {

    /**
     * @param dataset the dataset, may be null
     */
    public InetRingPlot( PieDataset dataset ) {
        super( dataset );
        setSeparatorsVisible( false );
        setShadowPaint( null );
    }
}
