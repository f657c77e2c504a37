package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public class CrosstabLayoutHandler implements CrosstabHandler {
}
