package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * One task for each record, from the start to the end date of the record.
 */
@PublicApi
public class GanttForEachRecordDataset extends GanttDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public GanttForEachRecordDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_EACH_RECORD;
    }

    /**
     * One task per record, so no groups. The start and end dates come straight from each record.
     */
    @Override
    int getGroupCount() {
        return 0;
    }

}
