package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The number format of a value that a {@link ValueLayout} receives.
 */
@InternalApi
public interface NumberFormatSpec extends NumberFormatting {
}
