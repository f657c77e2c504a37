package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class Identifier extends Expression {
}
