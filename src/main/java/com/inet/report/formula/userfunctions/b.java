package com.inet.report.formula.userfunctions;

/**
 * SHELL
 */
public class b {
}
