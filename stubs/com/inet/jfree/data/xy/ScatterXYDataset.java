// Addition to JFreeChart 1.0.19 used by the charts: the dataset of a scatter chart.
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeriesCollection;

/**
 * A collection of XY series drawn as scatter points.
 */
public class ScatterXYDataset extends XYSeriesCollection implements InetSeriesDataset {
}
