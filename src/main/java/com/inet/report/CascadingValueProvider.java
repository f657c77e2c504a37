package com.inet.report;

/**
 * SHELL
 */
public class CascadingValueProvider {
}
