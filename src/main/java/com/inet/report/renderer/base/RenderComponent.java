package com.inet.report.renderer.base;

/**
 * TODO
 */
public abstract class RenderComponent {
}
