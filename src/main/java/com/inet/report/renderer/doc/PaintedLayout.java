package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Absolute positioned layout.
 */
@InternalApi
public interface PaintedLayout extends FixedLayout {
}
