package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

import javax.annotation.Nonnull;

/**
 * A command that is forwarded to a styled layout
 */
public abstract class StyledLayoutCommand implements LayoutItem
{

    /**
     * Final, so no subclass can route itself to a layout other than the one its write expects.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.StyledLayout;
    }

    /**
     * Forwards the method to the supplied styled layout.
     * @param layout a given styled layout
     * @throws ReportException if forwarding the method failed
     */
    abstract void write( StyledLayout layout ) throws ReportException;

}
