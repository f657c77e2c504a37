package com.inet.report.formula.debug;

/**
 * SHELL
 */
public class GenericBreakPointProvider {
}
