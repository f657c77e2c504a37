package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.Field;

/**
 * The values of the data fields for each record, labeled by the values of a label field.
 */
@PublicApi
public class ForEachRecordDataset extends StandardDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public ForEachRecordDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_EACH_RECORD;
    }

    /**
     * Each record becomes one item, so no group is needed. The label field takes the place of a
     * category group.
     */
    @Override
    int getGroupCount() {
        return 0;
    }

    /**
     * @return the field whose values label the records, or null for the record numbers
     */
    public Field getLabelField() {
        return getLabelFieldInternal();
    }

    /**
     * @param field the field whose values label the records, or null for the record numbers
     */
    public void setLabelField( Field field ) {
        // Passed on unchanged; null selects the record numbers as labels.
        setLabelFieldInternal( field );
    }
}
