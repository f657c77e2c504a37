package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public class CrossTabContext {
}
