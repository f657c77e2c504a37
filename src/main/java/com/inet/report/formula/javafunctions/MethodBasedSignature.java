package com.inet.report.formula.javafunctions;

/**
 * SHELL
 */
public class MethodBasedSignature implements Signature {
}
