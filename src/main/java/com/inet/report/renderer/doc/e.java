package com.inet.report.renderer.doc;

/**
 * TODO
 */
public interface e extends Layout {
}
