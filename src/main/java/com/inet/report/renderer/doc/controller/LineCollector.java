package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Marks the end of the lines of an element in a band: the band layout closes the element here, and a fixed layout
 * ends the container that the {@link StartContainer} before it started.
 */
public final class LineCollector extends LayoutOp
{

    /**
     * The only instance.
     */
    public static final LineCollector INSTANCE = new LineCollector();

    private LineCollector()
    {
        // singleton
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        // Pairs with the StartContainer before it. The shared instance holds no state, and only a
        // fixed layout receives this call.
        layout.endContainer();
    }

    @Override
    public String toString()
    {
        return "LineCollector";
    }
}
