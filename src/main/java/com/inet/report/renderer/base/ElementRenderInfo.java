package com.inet.report.renderer.base;

/**
 * TODO
 */
public class ElementRenderInfo<T extends com.inet.report.Element> {
}
