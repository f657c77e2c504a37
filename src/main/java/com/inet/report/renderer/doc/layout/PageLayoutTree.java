package com.inet.report.renderer.doc.layout;

/**
 * TODO
 */
public class PageLayoutTree extends LayoutTree {
}
