package com.inet.report.renderer.base;

/**
 * TODO
 */
public interface RendererTransaction {
}
