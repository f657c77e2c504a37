/*
 * Adds up the Number values it accepts as doubles and ignores anything else, including null.
 * NEGATIVE_INFINITY marks that no number has arrived yet, so result can tell a group with no
 * numbers (null) from a real total of 0.
 */
package com.inet.report.summary;

/**
 * Sum values
 */
public class Sum extends SummaryFunction
{
    /**
     * sum
     */
    private double sum;

    /**
     * Default constructor
     */
    public Sum()
    {
        super();
        // This sentinel stands for "no value yet"; reset restores it.
        sum = Double.NEGATIVE_INFINITY;
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#accept(java.lang.Object, java.lang.Object)
     */
    @Override
    void accept( Object value, Object addColumnValue )
    {
        if( value instanceof Number )
        {
            if( sum == Double.NEGATIVE_INFINITY )
            {
                // The first number replaces the sentinel with 0 before adding. For example,
                // accepting 2 and then 3.5 gives 5.5.
                sum = 0;
            }
            sum += ((Number)value).doubleValue();
        }
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        return sum == Double.NEGATIVE_INFINITY ? null : Double.valueOf( sum );
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        sum = Double.NEGATIVE_INFINITY;
    }

    /**
     * @return the empty value "0"
     */
    @Override
    Object getEmptyValue()
    {
        // This is a Long 0, unlike the Double totals that result returns.
        return 0L;
    }
}
