package com.inet.report.renderer.doc.layout.operations;

/**
 * TODO
 */
public class RootOperation extends com.inet.report.renderer.doc.layout.LayoutElement {
}
