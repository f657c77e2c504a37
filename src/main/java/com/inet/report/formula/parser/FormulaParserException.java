package com.inet.report.formula.parser;

/**
 * SHELL
 */
public class FormulaParserException extends com.inet.report.formula.FormulaException {
}
