package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Marks the end of the items of a subreport, so that searches for items of the parent jump over them; a fixed layout
 * ends the subreport that the {@link StartSubReport} before it started.
 */
public final class StackMarker extends LayoutOp
{

    /**
     * The only instance.
     */
    public static final StackMarker INSTANCE = new StackMarker();

    private StackMarker()
    {
        // singleton
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        // Pairs with the StartSubReport before it. The marker holds no state, so one shared
        // instance ends every subreport.
        layout.endSubreport();
    }

    @Override
    public String toString()
    {
        return "StackMarker";
    }
}
