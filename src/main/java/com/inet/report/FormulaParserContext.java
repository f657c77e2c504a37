package com.inet.report;

/**
 * SHELL
 */
public class FormulaParserContext {
}
