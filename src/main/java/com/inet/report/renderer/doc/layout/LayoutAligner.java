package com.inet.report.renderer.doc.layout;

/**
 * TODO
 */
public class LayoutAligner {
}
