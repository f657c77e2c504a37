package com.inet.report.formula;

/**
 * SHELL
 */
public class ValueComparison {
}
