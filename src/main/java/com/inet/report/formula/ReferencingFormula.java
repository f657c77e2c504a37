package com.inet.report.formula;

/**
 * SHELL
 */
public class ReferencingFormula extends FormulaContext3 {
}
