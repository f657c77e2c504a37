package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The date-time format that goes with a date-time value to the layout.
 */
@InternalApi
public interface DateTimeStyle extends DateTimeFormatSpec {
}
