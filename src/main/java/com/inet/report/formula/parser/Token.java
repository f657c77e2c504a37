package com.inet.report.formula.parser;

/**
 * SHELL
 */
public class Token {
}
