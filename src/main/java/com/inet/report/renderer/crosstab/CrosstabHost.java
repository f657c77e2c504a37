package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public interface CrosstabHost {
}
