package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Layout;

import javax.annotation.Nonnull;

/**
 * Base class of the items that every {@link Layout} draws: images and graphics.
 */
public abstract class LayoutCommand implements LayoutItem
{

    /**
     * Final: the page writer casts every item of this kind to LayoutCommand and draws it on any
     * layout, with no check.
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.Layout;
    }

    /**
     * Draws the item on the layout.
     *
     * @param documentLayout the layout
     * @throws ReportException if drawing fails
     */
    abstract void draw( Layout documentLayout ) throws ReportException;
}
