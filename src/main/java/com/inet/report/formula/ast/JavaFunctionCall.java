package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class JavaFunctionCall extends Expression {
}
