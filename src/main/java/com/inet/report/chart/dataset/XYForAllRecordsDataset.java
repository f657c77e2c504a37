package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * One point of the x and y values summarized over all records.
 */
@PublicApi
public class XYForAllRecordsDataset extends XYDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public XYForAllRecordsDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_ALL_RECORDS;
    }

    /**
     * No groups: every data field is summarized over all records, giving exactly one point.
     */
    @Override
    int getGroupCount() {
        return 0;
    }
}
