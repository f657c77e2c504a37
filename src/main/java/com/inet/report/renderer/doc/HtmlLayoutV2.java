package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Marks an HTML layout that lays out the text of the fields itself, so the band writer hands it the text and no
 * precomputed lines.
 */
@InternalApi
public interface HtmlLayoutV2 extends HtmlLayout {
}
