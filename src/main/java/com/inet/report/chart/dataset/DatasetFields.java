package com.inet.report.chart.dataset;

import com.inet.report.Group;
import com.inet.report.SummaryField;

import javax.annotation.Nonnull;

/**
 * Gives the chart engine access to the fields of a chart dataset.
 */
public final class DatasetFields {

    /**
     * No instances; every method is a static accessor for package-private members of a dataset.
     */
    private DatasetFields() {
    }

    /**
     * Returns the groups of a dataset, outer group first.
     *
     * @param dataset the dataset
     * @return the groups
     */
    @Nonnull
    public static Group[] getGroups( @Nonnull BaseDataset dataset ) {
        return dataset.getGroups();
    }

    /**
     * Returns the groups that the data of a dataset is summarized by.
     *
     * @param dataset the dataset
     * @return the groups, empty unless the dataset has one item per group
     */
    @Nonnull
    public static Group[] getGroupFields( @Nonnull BaseDataset dataset ) {
        // Only a dataset in MODE_GROUPS reports its groups here. Record-based and all-records
        // datasets get a new empty array, never null.
        return dataset.getMode() == BaseDataset.MODE_GROUPS ? dataset.getGroups() : new Group[0];
    }

    /**
     * Returns the data fields of a dataset.
     *
     * @param dataset the dataset
     * @return the data fields in order
     */
    @Nonnull
    public static SummaryField[] getSummaryFields( @Nonnull BaseDataset dataset ) {
        return dataset.getDataFields();
    }

    /**
     * Returns how the records are summarized.
     *
     * @param dataset the dataset
     * @return 0 over all records, 1 per record, 2 per group
     */
    public static int getMode( @Nonnull BaseDataset dataset ) {
        return dataset.getMode();
    }
}
