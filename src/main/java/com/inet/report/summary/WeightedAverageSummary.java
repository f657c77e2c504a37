/*
 * Accumulates a weighted average as the sum of value times weight divided by the sum of weights.
 */
package com.inet.report.summary;

/**
 * Computes the weighted average of all inputs.
 * 
 */
public class WeightedAverageSummary extends SummaryFunction {

    private double total = 0;
    private double weights = 0;
    private int count = 0;

    /**
     * Construct new summary.
     * 
     */
    public WeightedAverageSummary() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void accumulate(Object value, Object weight) {
        // Pairs where either part is not a Number are skipped, e.g. values 2 and 4 with weights 1
        // and 3 give (2 + 12) / 4 = 3.5.
        if (value instanceof Number && weight instanceof Number) {
            double v = ((Number)value).doubleValue();
            double w = ((Number)weight).doubleValue();
            total += v * w;
            weights += w;
            ++count;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getResult() {
        if( count == 0 ) {
            return Double.valueOf(0);
        }
        // Without accepted input the result is 0.0. When weights sum to zero, null is returned,
        // and SummaryEvaluator.computeSummary then falls back to getEmptyResult, giving Long 0.
        return weights == 0 ? null : Double.valueOf(total / weights);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        total = weights = count = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getEmptyResult() {
        return Long.valueOf(0);
    }
}
