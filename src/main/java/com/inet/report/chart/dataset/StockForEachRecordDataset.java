package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The stock values of each record.
 */
@PublicApi
public class StockForEachRecordDataset extends StockDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public StockForEachRecordDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_EACH_RECORD;
    }

    /**
     * One stock item per record, so no groups and no summarizing across records.
     */
    @Override
    int getGroupCount() {
        return 0;
    }

}
