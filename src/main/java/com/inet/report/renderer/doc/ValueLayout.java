package com.inet.report.renderer.doc;

/**
 * TODO
 */
public interface ValueLayout {
}
