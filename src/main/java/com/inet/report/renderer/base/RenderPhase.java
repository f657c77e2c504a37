package com.inet.report.renderer.base;

/**
 * TODO
 */
public enum RenderPhase {
    RENDERING;
}
