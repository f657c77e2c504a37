package com.inet.report.formula.javafunctions;

/**
 * SHELL
 */
public interface Signature {
}
