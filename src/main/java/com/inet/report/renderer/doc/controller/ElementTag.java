package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;

import javax.annotation.Nonnull;

/**
 * Structure tags are routed to the structure writer by default, so implementations only supply
 * write.
 */
public interface ElementTag extends LayoutItem
{
    @Override
    default @Nonnull LayoutType layoutKind()
    {
        return LayoutType.StructureWriter;
    }

    /**
     * Writes the structure tag to the supplied structure writer.
     * @param structureWriter the structure writer
     * @throws ReportException if writing failed
     */
    void write( @Nonnull StructureWriter structureWriter ) throws ReportException;
}
