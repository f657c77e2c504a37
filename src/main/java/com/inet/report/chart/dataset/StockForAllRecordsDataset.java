package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The stock values summarized over all records.
 */
@PublicApi
public class StockForAllRecordsDataset extends StockDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public StockForAllRecordsDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_ALL_RECORDS;
    }

    /**
     * No groups: the high, the low and, if given, the open and close values are each summarized
     * over all records.
     */
    @Override
    int getGroupCount() {
        return 0;
    }
}
