package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public final class CrosstabUtils {
}
