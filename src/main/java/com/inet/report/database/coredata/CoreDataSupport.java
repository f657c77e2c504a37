package com.inet.report.database.coredata;

import com.inet.report.Engine;

/**
 * Decides whether the data of a report is recorded as core data.
 */
public class CoreDataSupport
{
    /**
     * No instances.
     */
    private CoreDataSupport()
    {
    }

    /**
     * Returns whether the data of a report is recorded: if the data logging is switched on in the configuration or
     * for the report by the property "saveData".
     *
     * @param engine the engine of the report
     * @return true if the data is recorded
     */
    public static boolean isActive( Engine engine )
    {
        // The decision is made entirely by CoreDataPath.shouldLogData; this class adds no rule of
        // its own.
        return CoreDataPath.shouldLogData( engine );
    }
}
