package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueLayout;

import javax.annotation.Nonnull;

abstract class ValueLayoutCommand implements LayoutItem
{

    /**
     * Final, so every value command is routed to the value layout and subclasses only implement
     * write.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.ValueLayout;
    }

    /**
     * Forwards the method to the supplied value layout.
     *
     * @param valueWriter the value layout
     * @throws ReportException if forwarding the method failed
     */
    abstract void write( ValueLayout valueWriter ) throws ReportException;
}
