/*
 * Reloads application data source configurations across the system through persistence events:
 * sendReloadEvent broadcasts an empty event, and each receiving listener reloads its
 * configurations.
 */
package com.inet.report.config.datasource;

import com.inet.annotations.JsonData;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;

/**
 * Synchronizes changes to the datasources of the system.
 */
class DataSourceSynchronizer implements PersistenceListener<DataSourceSynchronizer.DataSourceReloadEvent>
{
    /**
     * The event carries no data; its arrival alone triggers the reload.
     */
    @JsonData
    static class DataSourceReloadEvent
    {

    }

    public void reloadDataSources( DataSourceReloadEvent event )
    {
        DataSourceConfigurationManager.loadApplicationConfigurations();
    }

    static void sendReloadEvent()
    {
        Persistence.getInstance().sendEvent( new DataSourceReloadEvent() );
    }

    @Override
    public void eventReceived( DataSourceReloadEvent event )
    {
        reloadDataSources( event );
    }
}
