package com.inet.report.formula;

/**
 * SHELL
 */
public class FormulaNodeIterator<T> {
}
