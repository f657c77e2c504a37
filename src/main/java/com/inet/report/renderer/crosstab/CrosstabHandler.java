package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public interface CrosstabHandler {
}
