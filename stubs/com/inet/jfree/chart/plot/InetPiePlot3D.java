// Addition to JFreeChart 1.0.19 used by the charts: the 3D pie plot of the charts, drawn with
// a fixed depth factor and without shadow.
package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * 3D pie plot.
 */
public class InetPiePlot3D extends PiePlot3D {

    /**
     * @param dataset the dataset, may be null
     */
    public InetPiePlot3D( PieDataset dataset ) {
        super( dataset );
        setDarkerSides( true );
        setShadowPaint( null );
    }
}
