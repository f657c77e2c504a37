package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;

import javax.annotation.Nonnull;

/**
 * Ends the structure element that the last {@link ElementTag} started.
 */
public final class ElementEndMarker implements ElementTag
{

    /**
     * The only instance.
     */
    public static final ElementEndMarker INSTANCE = new ElementEndMarker();

    /**
     * Private so that INSTANCE stays the only marker; it has no state, so one instance serves
     * every end.
     */
    private ElementEndMarker()
    {
        // singleton
    }

    @Override
    public void write( @Nonnull StructureWriter structureWriter ) throws ReportException
    {
        // Ends whatever element the writer has open, so this marker must follow the tag that
        // started it.
        structureWriter.endStructElement();
    }

    @Override
    public String toString()
    {
        return "ElementEndMarker";
    }
}
