package com.inet.report.summary;

import java.util.ArrayList;

/**
 * Provides the population variance for a field. This class is not optimized in any way. It caches the whole
 * population of values to do calculation.
 * 
 *
 */
public class PopulationVariance extends SummaryFunction
{
    private double sum;

    private boolean useSqrt;

    /**
     * All values are kept because the variance is computed from deviations from the final mean.
     */
    private ArrayList<Number> values;

    /**
     * Default constructor
     * 
     * @param useSqrt squareRoot after calculation of the variance (i.e. standard deviation)
     */
    public PopulationVariance( boolean useSqrt )
    {
        sum = 0;
        values = new ArrayList<Number>();
        this.useSqrt = useSqrt;
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#accept(java.lang.Object, java.lang.Object)
     */
    @Override
    void accept( Object value, Object addColumnValue )
    {
        // Non-numbers, null included, are skipped and don't count toward n.
        if( value instanceof Number )
        {
            double val = ((Number)value).doubleValue();
            values.add( (Number)value );
            sum += val;
        }
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        final int n = values.size();
        if( n == 0 )
        {
            // With no numeric value the result is null rather than 0.
            return null;
        }
        double v = 0;
        double mu = sum / n;
        for( int i = 0; i < n; i++ )
        {
            double val = values.get( i ).doubleValue() - mu;
            v += val * val;
        }
        // Divides by n. Example: 2 and 4 give mean 3 and squared deviations 1 + 1, so the variance
        // is 1 and the deviation is 1.
        return useSqrt ? Math.sqrt( v / n ) : v / n;
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        sum = 0;
        values.clear();
    }

    /**
     * @return the empty value "0"
     */
    @Override
    Object getEmptyValue()
    {
        return 0L;
    }

}
