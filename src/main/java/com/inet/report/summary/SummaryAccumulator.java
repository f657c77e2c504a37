package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

/**
 * Receives the rows of a summary run: {@link #recalculate(int)} for each row with its group change mark, and
 * {@link #done(int)} after the last row.
 */
@InternalApi
public interface SummaryAccumulator
{
    /**
     * Accumulates the current row.
     *
     * @param groupChange the group change mark of the row: the level of the group that starts there plus 1, 0 if
     *            none
     * @throws ReportException if a value can not be read
     */
    void recalculate( int groupChange ) throws ReportException;

    /**
     * Ends the run.
     *
     * @param row the position after the last row
     */
    void done( int row );
}
