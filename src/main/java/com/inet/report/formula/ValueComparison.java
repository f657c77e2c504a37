package com.inet.report.formula;

import com.inet.report.formula.ast.FormulaUtils;

/**
 * The ordering of the values of the formula language, used e.g. for the summaries Maximum and Median.
 */
public class ValueComparison {

    private ValueComparison() {
        // static only
    }

    /**
     * Compare two values: numbers by value, strings by text, dates by time, false before true; null before all.
     *
     * @param a the first value
     * @param b the second value
     * @return a negative number, zero or a positive number
     */
    public static int compare( Object a, Object b ) {
        // Strings are compared case-sensitively here, whereas the comparison operators follow the
        // case setting of the context.
        return FormulaUtils.compare( a, b, false );
    }
}
