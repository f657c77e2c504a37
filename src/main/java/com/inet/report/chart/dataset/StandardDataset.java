package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

/**
 * The data of the standard charts (bar, line, area, pie, polar, 3D and continuous charts): values by category and series.
 */
@PublicApi
public abstract class StandardDataset extends BaseDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    protected StandardDataset( Chart2 chart ) {
        // The data field limits are inherited unchanged from BaseDataset. The mode and group count
        // come from each subclass.
        super( chart );
    }
}
