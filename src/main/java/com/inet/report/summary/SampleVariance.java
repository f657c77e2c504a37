package com.inet.report.summary;

import java.util.ArrayList;

/**
 * Provides the sample variance for a field. This class is not optimized in any way. It caches the whole population of
 * values to do calculation.
 *
 */
public class SampleVariance extends SummaryFunction
{
    private double sum;

    private boolean useSqrt;

    /**
     * All values are kept for a second pass over deviations from the mean.
     */
    private ArrayList<Number> values;

    /**
     * Default constructor
     * 
     * @param useSqrt squareRoot after calculation of the variance (i.e. standard deviation)
     */
    public SampleVariance( boolean useSqrt )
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
            return null;
        }
        // A single value has no spread; this also avoids dividing by n - 1 = 0.
        if( n == 1 )
        {
            return Double.valueOf( 0.0 );
        }
        double v = 0;
        double mu = sum / n;
        for( int i = 0; i < n; i++ )
        {
            double val = values.get( i ).doubleValue() - mu;
            v += val * val;
        }
        // Divides by n - 1. Example: 2 and 4 give squared deviations 1 + 1, so the variance is 2.
        return useSqrt ? Math.sqrt( v / (n - 1) ) : v / (n - 1);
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
     * The the empty value which is "0"
     */
    @Override
    Object getEmptyValue()
    {
        return 0L;
    }

}
