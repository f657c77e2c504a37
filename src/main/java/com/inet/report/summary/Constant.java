package com.inet.report.summary;

/**
 * A constant Aggregator
 */
public class Constant extends SummaryFunction
{
    /**
     * The value
     */
    private final Double value;

    /**
     * Default constructor
     * 
     * @param value the value
     */
    public Constant( int value )
    {
        // Stored as a Double and returned unchanged whatever is accepted or reset, even when no
        // row was accepted.
        this.value = Double.valueOf( value );
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#accept(java.lang.Object, java.lang.Object)
     */
    @Override
    void accept( Object value, Object addColumnValue )
    {
        // Nothing to do
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#result()
     */
    @Override
    Object result()
    {
        return value;
    }

    /**
     * @see com.inet.report.summary.SummaryFunction#reset()
     */
    @Override
    void reset()
    {
        // Nothing to do
    }
}
