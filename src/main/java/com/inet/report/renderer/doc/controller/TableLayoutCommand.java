package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

public abstract class TableLayoutCommand implements LayoutItem
{

    /**
     * Final, so every table command is routed to the table layout and subclasses only implement
     * write.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.TableLayout;
    }

    /**
     * Forwards the method to the supplied table layout.
     *
     * @param tableWriter the table layout
     * @throws ReportException if forwarding the method failed
     */
    abstract void write( @Nonnull TableLayout tableWriter ) throws ReportException;
}
