package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The number format that goes with a number value to the {@link ValueWriter}.
 */
@InternalApi
public interface ValueAdornment extends NumberFormatSpec {
}
