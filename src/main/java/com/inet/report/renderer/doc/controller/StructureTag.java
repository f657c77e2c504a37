package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tag of the header cells of a table built from the sections of a report.
 */
public class StructureTag extends TableCellTag
{

    /**
     * Creates the tag.
     *
     * @param type the structure type
     * @param scope the scope of the header cell, or null
     * @param colspan the count of columns
     * @param rowspan the count of rows
     */
    public StructureTag( @Nonnull StructType type, @Nullable StructureWriter.Scope scope, int colspan, int rowspan )
    {
        // The scope and both spans go straight to the cell tag; here the spans are the column and
        // row counts of the header cell.
        super( type, scope, colspan, rowspan );
    }
}
