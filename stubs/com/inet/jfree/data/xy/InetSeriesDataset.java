// Addition to JFreeChart 1.0.19 used by the charts: the common type of the scatter and bubble
// datasets, which are filled series by series.
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * An XY dataset that is built from {@link XYSeries}.
 */
public interface InetSeriesDataset extends XYDataset {

    /**
     * Adds a series.
     * @param series the series
     */
    void addSeries( XYSeries series );

    /**
     * Returns a series.
     * @param series the series index
     * @return the series
     */
    XYSeries getSeries( int series );
}
