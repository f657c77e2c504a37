package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The boolean format that goes with a boolean value to the layout.
 */
@InternalApi
public interface BooleanStyle extends BooleanFormatSpec {
}
