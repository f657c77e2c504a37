package com.inet.report.rowsource.cache;

import com.inet.report.ReportDataHandler;

import java.io.Serializable;

/**
 * Interface for objects to be stored in the row source cache.
 * 
 */
public interface CachedRowSource extends Serializable
{

    /**
     * Restore state saved in this object to the provided {@link ReportDataHandler}
     * 
     * @param rsd the {@link ReportDataHandler} to be updated
     */
    public abstract void applyTo( ReportDataHandler rsd );

}
