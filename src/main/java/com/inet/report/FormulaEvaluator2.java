package com.inet.report;

/**
 * SHELL
 */
public class FormulaEvaluator2 {
}
