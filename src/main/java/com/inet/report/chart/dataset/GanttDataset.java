package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The data of Gantt charts: two data fields, the start and the end date of each task.
 */
@PublicApi
public abstract class GanttDataset extends BaseDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    protected GanttDataset( Chart2 chart ) {
        super( chart );
    }

    /**
     * Exactly two data fields, the start and the end date. Min and max are equal, so neither can
     * be left out.
     */
    @Override
    int getMinDataFields() {
        return 2;
    }

    @Override
    int getMaxDataFields() {
        return 2;
    }
}
