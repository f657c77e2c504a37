package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Marks a layout that takes the typed values of fields (see {@link ValueLayout} and {@link LayoutCallbacks}), so the
 * band writer hands it numbers, dates and booleans as values and not as text lines.
 */
@InternalApi
public interface HtmlLayoutV2 {
}
