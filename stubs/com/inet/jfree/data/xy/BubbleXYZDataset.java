// Addition to JFreeChart 1.0.19 used by the charts: the dataset of a bubble chart, made of
// XYZSeries.
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * A collection of series with x, y and z (bubble size) values.
 */
public class BubbleXYZDataset extends XYSeriesCollection implements XYZDataset, InetSeriesDataset {

    @Override
    public Number getZ( int series, int item ) {
        XYSeries s = getSeries( series );
        if( s instanceof XYZSeries ) {
            return ( (XYZSeries)s ).getZValue( item );
        }
        return null;
    }

    @Override
    public double getZValue( int series, int item ) {
        Number z = getZ( series, item );
        return z == null ? Double.NaN : z.doubleValue();
    }

}
