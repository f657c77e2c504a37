package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The header cells of tagged tables.
 */
@InternalApi
public interface TableHeader {

    /**
     * The cells that a header cell describes.
     */
    enum Scope {
        /** the cells of its row */
        Row,
        /** the cells of its column */
        Column,
        /** the cells of its row and of its column */
        Both
    }
}
