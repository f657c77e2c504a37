package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The date-time format of a value that a {@link ValueLayout} receives.
 */
@InternalApi
public interface DateTimeFormatSpec extends DateTimeFormatting {
}
