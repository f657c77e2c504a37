package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.doc.TableHeader;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts a structure element of a table: a header or a data cell with its spans.
 */
public class TableCellTag implements ElementTag
{

    @Nonnull
    private final StructType type;

    @Nullable
    private final TableHeader.Scope scope;

    private final int span1;

    private final int span2;

    /**
     * Creates the tag.
     *
     * @param type the structure type
     * @param scope the scope of a header cell, or null
     * @param span1 the count of columns or of the elements that the tag spans
     * @param span2 the count of rows or of the levels that the tag goes up
     */
    public TableCellTag( @Nonnull StructType type, @Nullable TableHeader.Scope scope, int span1, int span2 )
    {
        this.type = type;
        this.scope = scope;
        this.span1 = span1;
        this.span2 = span2;
    }

    @Override
    public void write( @Nonnull StructureWriter structureWriter ) throws ReportException
    {
        // Only starts the element; an ElementEndMarker later in the item list ends it. The tag is
        // written only when the document writer has a structure writer.
        structureWriter.startStructElement( type, scope, span1, span2 );
    }

    @Override
    public String toString()
    {
        return "TableCellTag[" + type + ',' + scope + ',' + span1 + ',' + span2 + ']';
    }
}
