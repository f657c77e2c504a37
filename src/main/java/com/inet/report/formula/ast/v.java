package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class v {
}
