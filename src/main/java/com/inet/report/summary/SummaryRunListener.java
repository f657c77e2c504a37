package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 * Interface is used to run summary processing of Summarizable instances. This will exactly update all processed
 * values into this {@link SummaryRunListener}.
 * 
 * 
 */
public interface SummaryRunListener extends SummaryRun {

    /**
     * Called from row source with information of which count of levels of depth a group has changed.
     * 
     * @param nChangeMark the changed groups depth.
     * @throws ReportException if some internal error occurs.
     */
    public void groupChanged(int nChangeMark) throws ReportException;
    
    /**
     * Called from row source when all rows are passed or no group had changed at all for the last processed
     * group.The passed last position is only relevant for DelayedSummaryRuns and may be ignored for
     * singed RunSummary processing.
     * @param lastPosition the last row position.
     */
    public void finishRows(int lastPosition);
}
