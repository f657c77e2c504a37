package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;

/**
 * One task for each pair of values of two groups: the tasks and the series of tasks.
 */
@PublicApi
public class GanttTwoGroupsDataset extends GanttDataset {

    /**
     * Creates an empty dataset.
     *
     * @param chart the chart the dataset belongs to
     */
    public GanttTwoGroupsDataset( Chart2 chart ) {
        super( chart );
    }

    @Override
    int getMode() {
        return MODE_GROUPS;
    }

    /**
     * Two groups, categories and series. Each pair of their values is one task.
     */
    @Override
    int getGroupCount() {
        return 2;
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

    /**
     * @return the group of the series, or null if not set
     */
    public Group getSeriesGroup() {
        return getSeriesGroupInternal();
    }

    /**
     * Sets the field whose values make the series.
     *
     * @param field the field to group by
     */
    public void setSeriesGroup( Field field ) {
        // The series group is set from a field, like the category group. getSeriesGroup returns
        // null until this has been called.
        setSeriesGroupInternal( field );
    }
}
