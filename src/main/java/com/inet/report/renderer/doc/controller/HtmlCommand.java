package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlLayout;

import javax.annotation.Nonnull;

/**
 * Base class of the items that only an {@link HtmlLayout} receives.
 */
public abstract class HtmlCommand implements LayoutItem
{

    /**
     * Final, so the page writer can cast every item of the HtmlLayout kind to HtmlCommand without
     * a check.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.HtmlLayout;
    }

    /**
     * Draws the item on the layout.
     *
     * @param htmlLayout the layout
     * @throws ReportException if drawing fails
     */
    abstract void draw( @Nonnull HtmlLayout htmlLayout ) throws ReportException;
}
