package com.inet.report.renderer.doc.controller;

/**
 * TODO
 */
public abstract class LayoutRenderer extends ElementRenderer {
}
