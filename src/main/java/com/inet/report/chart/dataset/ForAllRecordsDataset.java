package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The data fields summarized over all records: one value for each data field.
 */
@PublicApi
public class ForAllRecordsDataset extends StandardDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public ForAllRecordsDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_ALL_RECORDS;
    }

    /**
     * No groups: all records are folded into one value per data field, so there are no categories
     * to group by.
     */
    @Override
    int getGroupCount() {
        return 0;
    }
}
