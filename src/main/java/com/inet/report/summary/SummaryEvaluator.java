package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.ValueComparison;

import java.util.Comparator;

/**
 * Helper for computing summary functions.
 *
 */
public class SummaryEvaluator {

    /**
     * Gives ordering aggregators the same value ordering as ValueComparison.
     */
    private static Comparator<Object> comparator = new Comparator<Object>()
    {

        @Override
        public int compare(Object o1, Object o2) {
            return ValueComparison.compare(o1, o2);
        }
    };

    /**
     * return the result of a summary function.
     * @param summary the summary function
     * @param values the values. can be <code>null</code>.
     * @param weightedValues the weighted values. can be <code>null</code>.
     * @param startIndex the start index
     * @param endIndex the end index
     * @param specialParam additional parameter
     * @return the result
     */
    public Object evaluate(int summary, Object[] values, Object[] weightedValues, int startIndex, int endIndex, int specialParam){
        return computeSummary(summary, values, weightedValues,  startIndex, endIndex, specialParam);
    }


    /**
     * return the result of a summary function.
     * @param summary the summary function
     * @param values the values. can be <code>null</code>.
     * @param weightedValues the weighted values. can be <code>null</code>.
     * @param startIndex the start index
     * @param endIndex the end index
     * @param specialParam additional parameter
     * @return the result
     */
    public static Object computeSummary(int summary, Object[] values, Object[] weightedValues, int startIndex, int endIndex, int specialParam){
        try{
             // The size hint is the length of the index range, at least 1 so that an empty range
             // still gets a valid aggregator.
             SummaryFunction aggregator = SummaryFunction.create(summary, specialParam, endIndex > startIndex ? endIndex - startIndex : 1, true, false, comparator);
             // No aggregator exists for this function and parameter, so the result is null.
             if( aggregator == null ) {
                 return null;
             }
             // An empty range or a null values array skips accumulation and returns the empty
             // result directly.
             if( endIndex > startIndex && values != null ) {
               //iterate
                 for (int i = startIndex; i < endIndex; i++) {
                     // Indices outside an array feed null, and a missing weights array feeds null
                     // weights. Aggregators that ignore non-numbers therefore skip such entries.
                     aggregator.accumulate(i >= 0 && i < values.length ? values[i] : null, weightedValues != null && i >= 0 && i < weightedValues.length ? weightedValues[i] : null);
                 }
                 Object result = aggregator.getResult();
                 // A null result, for example a sum with no numbers or weights summing to zero, is
                 // replaced by the aggregator's empty result.
                 return result == null ? aggregator.getEmptyResult() : result;

             } else {
                 	//empty case
               return aggregator.getEmptyResult();
             }
        } catch (ReportException e) {
            // Any ReportException ends in null. The warning is logged only when warning output is
            // enabled.
            if ( BaseUtils.isWarning() ) {
                BaseUtils.warning("Unkown summary function constant: " + summary);
            }
            return null;
        }

    }

}
