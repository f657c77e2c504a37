package com.inet.report.config.datasource;

import com.inet.annotations.PublicApi;

/**
 * This interface can be implemented to get informed when a new {@link DataSourceConfiguration} is added, removed, or
 * changed.
 */
@PublicApi
public interface DataSourceConfigurationChangeListener {

    /**
     * Inform datasource config listener that a property of a datasource config has been changed.
     *
     * @param dbconf
     *            the dbconfig which changed.
     * @param property
     *            the name of the changed property.
     * @param oldValue
     *            the old value of the changed property.
     * @param newValue
     *            the new value of the changed property
     */
    void propertyChanged( DataSourceConfiguration dbconf, String property, String oldValue, String newValue );

    /**
     * Inform the datasource config listener that a new datasource has been added.
     *
     * @param dbconf
     *            the new added dbconf.
     */
    void addedDataSourceConfiguration( DataSourceConfiguration dbconf );

    /**
     * Inform the datasource config listener that a datasource has been removed.
     *
     * @param dbconf
     *            the dbconf which was removed.
     */
    void removedDataSourceConfiguration( DataSourceConfiguration dbconf );

}
