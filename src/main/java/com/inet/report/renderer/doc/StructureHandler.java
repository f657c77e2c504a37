package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives the table elements of the structure tree of a tagged document; the structure tags of the page items reach
 * it as a {@link StructureWriter}.
 */
@InternalApi
public interface StructureHandler extends StructureWriter {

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

    /**
     * {@inheritDoc}
     */
    @Override
    default void startStructElement( @Nonnull StructType type, @Nullable Scope scope, int span1, int span2 ) {
        // Here span1 and span2 are always taken as the column span and row span of a table cell.
        beginTableElement( type, scope, span1, span2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default void endStructElement() {
        // Each begun table element needs exactly one end, in reverse order of beginning.
        endTableElement();
    }

    /**
     * A structure over a range of the content is not built by the table elements; no page item adds one.
     */
    @Override
    default void addStructure( @Nonnull StructType type, @Nullable Attributes attributes, int first, int last ) {
        // Fails with an unchecked exception that names the type, so a range structure cannot be
        // dropped silently.
        throw new UnsupportedOperationException( "structure over a range: " + type );
    }
}
