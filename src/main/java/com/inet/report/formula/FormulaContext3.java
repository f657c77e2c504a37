package com.inet.report.formula;

/**
 * SHELL
 */
public class FormulaContext3 extends ParsedFormula {
}
