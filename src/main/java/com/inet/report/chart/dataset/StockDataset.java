package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The data of stock charts: the high and the low value, for the open-close style also the open and the close value.
 */
@PublicApi
public abstract class StockDataset extends BaseDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    protected StockDataset( Chart2 chart ) {
        super( chart );
    }

    /**
     * High and low are required. Up to four fields are allowed, adding open and close for the
     * open-close style.
     */
    @Override
    int getMinDataFields() {
        return 2;
    }

    @Override
    int getMaxDataFields() {
        return 4;
    }
}
