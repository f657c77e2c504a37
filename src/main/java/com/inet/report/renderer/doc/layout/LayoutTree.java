package com.inet.report.renderer.doc.layout;

/**
 * TODO
 */
public abstract class LayoutTree {
}
