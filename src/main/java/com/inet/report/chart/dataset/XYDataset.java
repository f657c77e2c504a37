package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The data of XY charts: the x and the y value, for bubbles also the size.
 */
@PublicApi
public abstract class XYDataset extends BaseDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    protected XYDataset( Chart2 chart ) {
        super( chart );
    }

    /**
     * The x and y values are required. A third field, the bubble size, is optional.
     */
    @Override
    int getMinDataFields() {
        return 2;
    }

    @Override
    int getMaxDataFields() {
        return 3;
    }
}
