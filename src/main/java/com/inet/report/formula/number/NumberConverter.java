package com.inet.report.formula.number;

/**
 * SHELL
 */
public class NumberConverter {
}
