package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 * Receives the rows of a summary run over a row source.
 */
public interface SummaryRun
{
    /**
     * Called for each row.
     *
     * @param nChangeMark the group change mark of the row: the level of the group that starts there plus 1, 0 if
     *            none
     * @throws ReportException if a value can not be read
     */
    void groupChanged( int nChangeMark ) throws ReportException;

    /**
     * Called after the last row.
     *
     * @param lastPosition the position after the last row
     */
    void finishRows( int lastPosition );
}
