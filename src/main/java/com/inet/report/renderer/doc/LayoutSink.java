package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A flowing layout that receives cross tabs as tables of cells instead of drawn cells.
 */
@InternalApi
public interface LayoutSink extends TableLayout {
}
