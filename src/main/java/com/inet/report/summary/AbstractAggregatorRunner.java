package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.rowsource.RowSource;

/**
 * Base class that implements the {@link IAggregatorRunner} interface and takes over some of the
 * minor tasks. In particular, this is a simple {@link #runSummary(SummaryAccumulator)} and the
 * management of the property
 * {@link #hasBySummaryOrder()}.
 */
@InternalApi
public abstract class AbstractAggregatorRunner extends com.inet.report.rowsource.RowSourceReader implements IAggregatorRunner
{

    private boolean summaryDataAvailable;

    private boolean bySummaryOrder;

    public AbstractAggregatorRunner()
    {
        super();
    }

    /**
     * {@inheritDoc}
     *
     * @return <code>true</code> if a data collecting summary run has happened earlier.
     */
    @Override
    public boolean hasSummaryData()
    {
        return summaryDataAvailable;
    }

    /**
     * Set the value of the flag that marks that summary data has been collected. To be used in the
     * implementation of the {@link #runSummary(SummaryAccumulator)} method in descendants.
     *
     * @param hasSummaryData new value of the flag.
     */
    protected void setHasSummaryData(boolean hasSummaryData)
    {
        this.summaryDataAvailable = hasSummaryData;
    }

    /**
     * Supplies a management flag for those groups where the group condition is on a Summary Field.
     * Such summaries have to be run in the order of the groups, rather than in the order of the
     * lines.
     */
    protected boolean hasBySummaryOrder()
    {
        return bySummaryOrder;
    }

    /**
     * @see #hasBySummaryOrder()
     *
     * @param hasBySummaryOrder new value for this flag.
     */
    protected void setHasBySummaryOrder(boolean hasBySummaryOrder)
    {
        this.bySummaryOrder = hasBySummaryOrder;
    }

    @Override
    public void runSummary(SummaryAccumulator run) throws ReportException
    {
        // The caller's row position is saved here so it can be restored once the scan has moved
        // the cursor.
        int col = getRowPosition();
        // Start from position 0 so that the first rows.next() moves onto the first data row and
        // the scan covers every row.
        setRowPosition( 0 );
        if( BaseUtils.isParanoid() )
            BaseUtils.paranoid( "Start single summary run ..." );
        final RowSource rows = getRowSource();
        int rowpos = 0;
        while( rows.next() )
        {
            // Each row's group change marks are passed on so the accumulators can find group
            // boundaries without reading group fields themselves.
            int changes = rows.getGroupChangeMarksElement( rows.getRowPosition() );
            run.recalculate( changes );
            rowpos++;
        }
        // The final value is handed over at the number of rows processed.
        run.done( rowpos );
        // Only set after done() has completed, so hasSummaryData() never reports a run that threw
        // part way through.
        setHasSummaryData( true );
        // restore the previous row position
        setRowPosition( col );
        if( BaseUtils.isParanoid() )
            BaseUtils.paranoid( "Single summary run done." );
    }
}
