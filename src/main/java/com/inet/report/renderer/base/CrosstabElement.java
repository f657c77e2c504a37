package com.inet.report.renderer.base;

/**
 * TODO
 */
public class CrosstabElement {
}
