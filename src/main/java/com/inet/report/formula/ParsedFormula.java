package com.inet.report.formula;

/**
 * SHELL
 */
public abstract class ParsedFormula {
}
