package com.inet.report.summary;

import javax.annotation.Nonnull;

/**
 * Managing a single summary constant value valid for all rows.
 * 
 */
public class SummaryConstantResults extends SummaryResults {
    
    private Object value;
    private Object defaultValue;
    
    /**
     * Creates a new SummaryConstantResults instance.
     * @param emptyResult the value returned if no result is stored
     */
    public SummaryConstantResults(Object emptyResult) {
        this.defaultValue = emptyResult;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#put(java.lang.Object, int)
     */
    @Override
    public void put(Object result, int rowPosition) {
        // The row position is ignored. The last value put applies to all rows.
        value = result;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#get(int)
     */
    @Override
    public Object get(int rowPosition) {
        // Until a non-null value is put, every row reads the default.
        return value != null ? value : defaultValue;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#reset()
     */
    @Override
    public void reset() {
        value = null;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#createEmpty()
     */
    @Override
    public @Nonnull SummaryResults createEmpty() {
        return new SummaryConstantResults(defaultValue);
    }

}
