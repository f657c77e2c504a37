package com.inet.report.renderer.doc.layout;

/**
 * TODO
 */
public final class LayoutUtils {
}
