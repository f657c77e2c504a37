package com.inet.report.formula.userfunctions;

import com.inet.report.formula.FormulaException;

/**
 * Ends the evaluation of a user function or formula, e.g. for "Exit Function", which a formula does not support.
 */
public class UserFunctionException extends FormulaException {

    /**
     * Creates the exception.
     */
    public UserFunctionException() {
        // 1032 is the number of ReportErrorCode.FormulaError.
        super( "Exit of the function", 1032 );
    }
}
