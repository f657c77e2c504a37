package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ComponentLayout;

import javax.annotation.Nonnull;

/**
 * A layout item that is written to a component layout.
 */
public interface ComponentItem extends LayoutItem
{

    /**
     * {@inheritDoc}
     */
    @Override
    public default @Nonnull LayoutType layoutKind()
    {
        // Every component item is routed to the component layout, so implementers only supply
        // write.
        return LayoutType.ComponentLayout;
    }

    /**
     * Writes the component.
     *
     * @param layout The layout to write on.
     * @throws ReportException failed
     */
    public void write( @Nonnull ComponentLayout layout ) throws ReportException;

}
