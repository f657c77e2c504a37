package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;

/**
 * Writes a structure tag to the layout.
 */
public class StructTag implements ElementTag
{
    @Nonnull
    private StructType structType;

    private StructureWriter.Attributes attributes;

    private int first;

    private int last;

    /**
     * @param structType the structure type
     * @param attributes the structure attributes
     * @param first the first value
     * @param last the last value
     */
    public StructTag( @Nonnull StructType structType, StructureWriter.Attributes attributes, int first,
            int last )
    {
        super();
        this.structType = structType;
        this.attributes = attributes;
        this.first = first;
        this.last = last;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void write( @Nonnull StructureWriter layout ) throws ReportException
    {
        // The first/last bounds are not checked here, so a range with first greater than last
        // reaches the layout unchanged.
        layout.addStructure( structType, attributes, first, last );
    }

}
