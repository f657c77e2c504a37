package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The boolean format of a value that a {@link ValueLayout} receives.
 */
@InternalApi
public interface BooleanFormatSpec extends BooleanFormatting {
}
