package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class UserFunctionCall extends Expression {
}
