package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The times that a report needed for loading, fetching the data and rendering, in CPU time and system time.
 */
@PublicApi
public interface EngineStatistics {

    /**
     * Get loading cpu time.
     * @return the value
     */
    long getLoadingCpuTime();

    /**
     * Get data fetching cpu time.
     * @return the value
     */
    long getDataFetchingCpuTime();

    /**
     * Get main execution cpu time.
     * @return the value
     */
    long getMainExecutionCpuTime();

    /**
     * Get sub execution cpu time.
     * @return the value
     */
    long getSubExecutionCpuTime();

    /**
     * Get total cpu time.
     * @return the value
     */
    long getTotalCpuTime();

    /**
     * Get loading system time.
     * @return the value
     */
    long getLoadingSystemTime();

    /**
     * Get data fetching system time.
     * @return the value
     */
    long getDataFetchingSystemTime();

    /**
     * Get execution system time.
     * @return the value
     */
    long getExecutionSystemTime();

    /**
     * Get total system time.
     * @return the value
     */
    long getTotalSystemTime();

    /**
     * Get render start date.
     * @return the value
     */
    long getRenderStartDate();
}
