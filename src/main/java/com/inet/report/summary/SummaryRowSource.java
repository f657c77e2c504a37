/*
 * Walks the rows of the delegate row source once, passing each row's group change mark to a
 * summary listener, and records that summary data now exists. runSummary saves the current
 * position, rewinds, iterates, calls finishRows, then sets the flag and restores the position, so
 * callers find the cursor where it was.
 */
package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.rowsource.DelegatingRowSource;
import com.inet.report.rowsource.RowSource;

/**
 * This is the base for all SummaryRow sources.
 * 
 */
public abstract class SummaryRowSource extends DelegatingRowSource implements Summarizable {

    /**
     * Set to true by runSummary after a completed pass and reported by hasSummaryData.
     */
    private boolean summaryComputed;
    private boolean summaryOrdered;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSummaryData() {
        return summaryComputed;
    }
    
    protected void setHasSummaryData(boolean computed) {
        this.summaryComputed = computed;
    }
    
    protected boolean hasBySummaryOrder() {
        return summaryOrdered;
    }
    
    protected void setHasBySummaryOrder(boolean summaryOrdered) {
        this.summaryOrdered = summaryOrdered;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runSummary(SummaryRun listener) throws ReportException {
        // Saved so the caller's row position survives the full pass below.
        int curRow = getRowPosition();

        // rewind
        setRowPosition(0);
        
        if (BaseUtils.isParanoid())
            BaseUtils.paranoid("Start single summary run ...");
        
        int row=0;
        RowSource source = getRowSource();
        while(source.next()) {
            // informiere listener
            listener.groupChanged(source.getGroupChangeMarksElement(source.getRowPosition()));
        }
        // The delegate's final position plus one is passed as the end position, e.g. a final
        // position of 9 passes 10.
        listener.finishRows(source.getRowPosition()+1);

        // set flag
        setHasSummaryData(true);
        // restore previous position
        setRowPosition(curRow);
        
        if (BaseUtils.isParanoid())
            BaseUtils.paranoid("Single summary run done.");
    }
}
