package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class DefaultValueNode extends Expression {
}
