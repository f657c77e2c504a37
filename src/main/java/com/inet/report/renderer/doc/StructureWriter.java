package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the structure elements of a tagged document. A document writer that supports tagging returns it from
 * {@link DocumentWriter#getStructureWriter()}.
 */
@InternalApi
public interface StructureWriter extends TableHeader {

    /**
     * Additional attributes of a structure element.
     */
    interface Attributes {
    }

    /**
     * Starts a structure element; the following content belongs to it until {@link #endStructElement()}.
     * @param type the structure type
     * @param scope the scope of a header cell, or null
     * @param span1 the count of columns of a cell or the count of elements that the tag spans
     * @param span2 the count of rows of a cell or the count of levels the tag goes up
     */
    void startStructElement( @Nonnull StructType type, @Nullable Scope scope, int span1, int span2 );

    /**
     * Ends the last started structure element.
     * @throws ReportException if writing fails
     */
    void endStructElement() throws ReportException;

    /**
     * Adds a structure element over a range of the content.
     * @param type the structure type
     * @param attributes additional attributes or null
     * @param first the first index of the range
     * @param last the last index of the range
     * @throws ReportException if writing fails
     */
    void addStructure( @Nonnull StructType type, @Nullable Attributes attributes, int first, int last ) throws ReportException;
}
