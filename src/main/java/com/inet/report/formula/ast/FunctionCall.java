package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class FunctionCall extends Expression {
}
