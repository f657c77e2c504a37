package com.inet.report.database.fetch;

import com.inet.report.ReportRenderer;

/**
 * The cache of the data that was fetched for a report instance. It lives as long as its report.
 */
public class FetchCache
{
    private final ReportRenderer<?> report;

    /**
     * Creates the cache of a report.
     *
     * @param report the report
     */
    public FetchCache( ReportRenderer<?> report )
    {
        this.report = report;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The text depends on the report's own toString, so caches of different reports can be
        // told apart.
        return "FetchCache[" + report + "]";
    }
}
