package com.inet.report;

import com.inet.report.formula.FormulaContext;

/**
 * Gives formula evaluation access to its formula context and to the grouped row source it reads
 * from.
 */
public interface FormulaContextProvider {

    /**
     * Returns the formula context.
     *
     * @return a formula context.
     */
    FormulaContext getFormulaContext();

    /**
     * Returns the row context with grouping.
     *
     * @return the row context.
     */
    GroupedRowSource getRowContext();

}
