package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class DeferredEvaluation extends Expression {
}
