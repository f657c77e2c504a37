package com.inet.report.renderer.doc.controller;

/**
 * TODO
 */
public abstract class ElementWriter extends ElementRenderer {
}
