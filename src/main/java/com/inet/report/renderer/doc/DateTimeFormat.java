package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The date-time format of a field element.
 */
@InternalApi
public interface DateTimeFormat extends DateTimeStyle {
}
