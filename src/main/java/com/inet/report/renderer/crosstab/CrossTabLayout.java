package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public abstract class CrossTabLayout {
}
