package com.inet.report.formula.userfunctions;

/**
 * SHELL
 */
public class UserFunctionException extends com.inet.report.formula.FormulaException {
}
