package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;

/**
 * One point for each value of a group.
 */
@PublicApi
public class XYOneGroupDataset extends XYDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public XYOneGroupDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_GROUPS;
    }

    /**
     * One group; each of its values gives one point, with x and y summarized over the records of
     * that value. getCategoryGroup is null until set.
     */
    @Override
    int getGroupCount() {
        return 1;
    }

    /**
     * @return the group of the categories, or null if not set
     */
    public Group getCategoryGroup() {
        return getCategoryGroupInternal();
    }

    /**
     * Sets the field whose values make the categories.
     *
     * @param field the field to group by
     */
    public void setCategoryGroup( Field field ) {
        setCategoryGroupInternal( field );
    }
}
