package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Manages summary values stored for every row.
 * 
 */
public class SummaryRowValues extends SummaryResults {
    
    private List<Object> values;
    private Object defaultValue;
    
    /**
     * Creates a new SummaryRowValues instance.
     * @param emptyResult the value returned if no result is stored
     */
    public SummaryRowValues(Object emptyResult) {
        this(512, emptyResult);
    }
    
    /**
     * Creates a new SummaryRowValues instance.
     * @param capacity the initial capacity.
     * @param emptyResult the value returned if no result is stored
     */
    public SummaryRowValues(int capacity, Object emptyResult) {
        this.values = new ArrayList<Object>(capacity);
        this.defaultValue = emptyResult;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#put(java.lang.Object, int)
     */
    @Override
    public void put(Object result, int rowPosition) {
        // Writing at the current size appends, a lower position overwrites, and a higher position
        // pads the gap.
        if (rowPosition == values.size()) {
            values.add(result);
        } else {
            if (rowPosition < values.size()) {
                values.set(rowPosition, result);
            } else {
                // position is greater than current last position: fill with null
                while (rowPosition > values.size()) {
                    values.add(null);
                }
                values.add(result);
            }
        }
    }

    /**
     * @see com.inet.report.summary.SummaryResults#get(int)
     */
    @Override
    public Object get(int rowPosition) {
        // Positions beyond the stored rows return the default.
        if (values.size() > rowPosition) {
            Object value = values.get(rowPosition);
            return value != null ? value : defaultValue;
        }
        return defaultValue;
    }

    /**
     * @see com.inet.report.summary.SummaryResults#reset()
     */
    @Override
    public void reset() {
        this.values.clear();
    }

    /**
     * @see com.inet.report.summary.SummaryResults#createEmpty()
     */
    @Override
    public @Nonnull SummaryResults createEmpty() {
        // The new instance starts with the default capacity of 512, not the capacity of this one.
        return new SummaryRowValues(defaultValue);
    }
}
