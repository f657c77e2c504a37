package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class q {
}
