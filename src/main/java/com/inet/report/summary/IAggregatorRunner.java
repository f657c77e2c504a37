package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.rowsource.RowSourceAccessor;

/**
 * Abstracts a runner that gives control to the summary accumulator for the data rows.
 */
@InternalApi
public interface IAggregatorRunner extends RowSourceAccessor
{

    /**
     * Runs the given accumulator in a single scan over all rows, calling
     * {@link SummaryAccumulator#recalculate(int)} with the group change marks of each row.
     *
     * @param in provides the accumulators to run recalculate and finally call
     *            {@link SummaryAccumulator#done(int)}.
     * @throws ReportException if the calculation fails
     */
    void runSummary( SummaryAccumulator in ) throws ReportException;

}
