package com.inet.report.summary;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.i18n.ReportErrorCode;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A summary function such as a sum, a maximum or a percentile. It accumulates the values of the rows of a group and
 * returns the result. A subclass implements either {@link #accept(Object, Object)}, {@link #result()} and
 * {@link #getEmptyValue()}, or {@link #accumulate(Object, Object)}, {@link #getResult()} and
 * {@link #getEmptyResult()}; each pair calls the other by default.
 */
@InternalApi
public abstract class SummaryFunction
{
    /**
     * Creates the function for a summary operation.
     *
     * @param operation the operation, one of the constants of {@link SummaryField}, e.g. {@link SummaryField#SUM}
     * @param nth the parameter of the operation, e.g. n for the nth largest or the percentile
     * @param rows the expected number of values
     * @param finalResultOnly true if only the result after the last row is read, false if the result is read after
     *            each row (running totals)
     * @param copyInput true if number values must be copied before they are added up
     * @param comparator the comparator for values
     * @return the function
     * @throws ReportException if the operation is not known
     */
    public static SummaryFunction create( int operation, int nth, int rows, boolean finalResultOnly, boolean copyInput,
                                          Comparator<Object> comparator ) throws ReportException
    {
        // A subclass must override one method of each pair named in the class comment; otherwise
        // the two default methods call each other until the stack overflows.
        switch( operation ) {
            case SummaryField.SUM:
            case SummaryField.PERCENTAGE:
                // The percentage is summed like the sum; the result is read only after the last
                // row or, for running totals, after each row.
                return finalResultOnly ? new NumberSummary( copyInput ) : new Sum();
            case SummaryField.AVERAGE:
                return new Average();
            case SummaryField.SAMPLE_VARIANCE:
                return new SampleVariance( false );
            case SummaryField.SAMPLE_STANDARD_DEVIATION:
                return new SampleVariance( true );
            case SummaryField.MAXIMUM:
                // Reversing the comparator makes the same class give the maximum instead of the
                // minimum.
                return new NthLargest( 1, Collections.reverseOrder( comparator ) );
            case SummaryField.MINIMUM:
                return new NthLargest( 1, comparator );
            case SummaryField.COUNT:
                return new Count();
            case SummaryField.POP_VARIANCE:
                return new PopulationVariance( false );
            case SummaryField.POP_STANDARD_DEVIATION:
                return new PopulationVariance( true );
            case SummaryField.DISTINCT_COUNT:
                return new DistinctCount();
            case SummaryField.CORRELATION:
                return new Covariance( true );
            case SummaryField.COVARIANCE:
                return new Covariance( false );
            case SummaryField.WEIGHTED_AVERAGE:
                return new WeightedAverageSummary();
            case SummaryField.MEDIAN:
                // The choice between the two classes depends only on whether a result is read
                // after each row; the percentile 50 is the median.
                return finalResultOnly ? new Percentile( 50, comparator ) : new SortedPercentile( 50, comparator );
            case SummaryField.PERCENTILE:
                return finalResultOnly ? new Percentile( nth, comparator ) : new SortedPercentile( nth, comparator );
            case SummaryField.NTH_LARGEST:
                // An nth below 1 is taken as 1, so 0 or a negative value gives the largest.
                return new NthLargest( Math.max( 1, nth ), Collections.reverseOrder( comparator ) );
            case SummaryField.NTH_SMALLEST:
                return new NthLargest( Math.max( 1, nth ), comparator );
            case SummaryField.MODE:
                return finalResultOnly ? new NthMostFrequent( 1, comparator ) : new FrequencyRankList( 1, comparator );
            case SummaryField.NTH_MOST_FREQUENT:
                return finalResultOnly ? new NthMostFrequent( Math.max( 1, nth ), comparator )
                                : new FrequencyRankList( Math.max( 1, nth ), comparator );
            case SummaryField.NO_SUMMARY_OPERATION:
                return new Constant( nth );
            default:
                // The unknown operation number is passed into the message of the exception.
                throw ReportExceptionFactory.createReportException( ReportErrorCode.wrongSummaryType, Integer.valueOf( operation ) );
        }
    }

    /**
     * Accepts the value of a row.
     *
     * @param value the value
     * @param addColumnValue the value of the second field, e.g. the weight, or null
     */
    void accept( Object value, Object addColumnValue )
    {
        // This default forwards to accumulate, which forwards back here, so a subclass must
        // override one of the two.
        accumulate( value, addColumnValue );
    }

    /**
     * Accumulates the value of a row.
     *
     * @param value the value
     * @param weight the value of the second field, e.g. the weight, or null
     */
    void accumulate( Object value, Object weight )
    {
        accept( value, weight );
    }

    /**
     * Returns the result of the values accepted so far.
     *
     * @return the result, null if there is none
     */
    Object result()
    {
        return getResult();
    }

    /**
     * Returns the result of the values accumulated so far.
     *
     * @return the result, null if there is none
     */
    Object getResult()
    {
        return result();
    }

    /**
     * Returns the current result.
     *
     * @return the result, null if there is none
     */
    Object getValue()
    {
        // Running totals and final results are read the same way here.
        return getResult();
    }

    /**
     * Returns the result for a group without values.
     *
     * @return the empty result
     */
    Object getEmptyValue()
    {
        return null;
    }

    /**
     * Returns the result for a group without values.
     *
     * @return the empty result
     */
    Object getEmptyResult()
    {
        return getEmptyValue();
    }

    /**
     * Returns the value with which the slots of a result store start.
     *
     * @return the empty result
     */
    Object getStoreSeed()
    {
        // The default chain is getStoreSeed, then getEmptyResult, then getEmptyValue, which gives
        // null unless a subclass overrides it.
        return getEmptyResult();
    }

    /**
     * Starts again without values.
     */
    abstract void reset();

    /**
     * The mean of the numbers.
     */
    private static class Average extends SummaryFunction
    {
        private double sum;

        private int    count;

        @Override
        void accept( Object value, Object addColumnValue )
        {
            // Values that are not numbers are skipped and not counted; for 2, "x" and 4 the mean
            // is 6 / 2 = 3.0.
            if( value instanceof Number ) {
                sum += ( (Number)value ).doubleValue();
                count++;
            }
        }

        @Override
        Object result()
        {
            // Without numbers the result is null, while the empty value of a group without rows is
            // 0.
            return count == 0 ? null : Double.valueOf( sum / count );
        }

        @Override
        Object getEmptyValue()
        {
            return Long.valueOf( 0 );
        }

        @Override
        void reset()
        {
            sum = 0;
            count = 0;
        }
    }

    /**
     * The number of values that are not null.
     */
    private static class Count extends SummaryFunction
    {
        private long count;

        @Override
        void accept( Object value, Object addColumnValue )
        {
            // Any value that is not null is counted, not only numbers.
            if( value != null ) {
                count++;
            }
        }

        @Override
        Object result()
        {
            return Long.valueOf( count );
        }

        @Override
        Object getEmptyValue()
        {
            return Long.valueOf( 0 );
        }

        @Override
        void reset()
        {
            count = 0;
        }
    }

    /**
     * The number of different values that are not null.
     */
    private static class DistinctCount extends SummaryFunction
    {
        private final Set<Object> values = new HashSet<>();

        @Override
        void accept( Object value, Object addColumnValue )
        {
            if( value != null ) {
                // Numbers are compared as Double, so the Integer 1, the Long 1 and the Double 1.0
                // count as one value.
                values.add( value instanceof Number ? (Object)Double.valueOf( ( (Number)value ).doubleValue() ) : value );
            }
        }

        @Override
        Object result()
        {
            return Long.valueOf( values.size() );
        }

        @Override
        Object getEmptyValue()
        {
            return Long.valueOf( 0 );
        }

        @Override
        void reset()
        {
            values.clear();
        }
    }

    /**
     * The population covariance or the correlation of the pairs of numbers.
     */
    private static class Covariance extends SummaryFunction
    {
        private final boolean correlation;

        private double        sumX, sumY, sumXY, sumXX, sumYY;

        private int           count;

        /**
         * Creates the function.
         *
         * @param correlation true for the correlation, false for the covariance
         */
        Covariance( boolean correlation )
        {
            this.correlation = correlation;
        }

        @Override
        void accept( Object value, Object addColumnValue )
        {
            // A pair counts only if both values are numbers; a pair with one missing value is
            // skipped entirely.
            if( value instanceof Number && addColumnValue instanceof Number ) {
                double x = ( (Number)value ).doubleValue();
                double y = ( (Number)addColumnValue ).doubleValue();
                sumX += x;
                sumY += y;
                sumXY += x * y;
                sumXX += x * x;
                sumYY += y * y;
                count++;
            }
        }

        @Override
        Object result()
        {
            if( count == 0 ) {
                return null;
            }
            // The population covariance is the mean of x*y minus the product of the means. For the
            // pairs (1,2) and (3,6) it is 20 / 2 - 2 * 4 = 2.
            double cov = sumXY / count - ( sumX / count ) * ( sumY / count );
            if( !correlation ) {
                return Double.valueOf( cov );
            }
            // With the same pairs, varX = 10 / 2 - 2 * 2 = 1 and varY = 40 / 2 - 4 * 4 = 4, so the
            // correlation is 2 / sqrt(4) = 1.
            double varX = sumXX / count - ( sumX / count ) * ( sumX / count );
            double varY = sumYY / count - ( sumY / count ) * ( sumY / count );
            // If all x or all y are equal, the variance is 0 and the correlation is not defined.
            // Rounding can also push the variance slightly below 0. Both cases give null.
            if( varX <= 0 || varY <= 0 ) {
                return null;
            }
            return Double.valueOf( cov / Math.sqrt( varX * varY ) );
        }

        @Override
        Object getEmptyValue()
        {
            return Long.valueOf( 0 );
        }

        @Override
        void reset()
        {
            sumX = sumY = sumXY = sumXX = sumYY = 0;
            count = 0;
        }
    }
}
