package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives the table elements of the structure tree of a tagged document.
 */
@InternalApi
public interface StructureHandler extends TableHeader {

    /**
     * Begins a table element: a table, a row or a cell.
     * @param type the structure type
     * @param scope the scope of a header cell, or null
     * @param colspan the count of columns of a cell
     * @param rowspan the count of rows of a cell
     */
    void beginTableElement( @Nonnull StructType type, @Nullable Scope scope, int colspan, int rowspan );

    /**
     * Ends the last begun table element.
     */
    void endTableElement();
}
