package com.inet.report;

/**
 * SHELL
 */
public class FieldValueException extends RuntimeException {
}
