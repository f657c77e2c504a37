package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.rowsource.ReportRequest;

/**
 * Interface for rowsources that can execute its logic based on groups and without returning any data.
 * The only sense hereby is to iterate all rows and trigger on group changes.
 * 
 * 
 */
public interface Summarizable extends ReportRequest {

    /**
     * Runs the summary processing of the underlying RowSource. To support two/multipass processing
     * strategy the given SummaryListener has to work asynchronously to ensure detection simultaneous
     * non contiguous group changes. A simple implementation may rewind to row 0.
     * @param listener the listener to notify.
     * @throws ReportException if internal error occurs.
     */
    void runSummary(SummaryRun listener) throws ReportException;
}
