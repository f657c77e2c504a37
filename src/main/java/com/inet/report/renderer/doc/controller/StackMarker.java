package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Marks the start of the items of a subreport, so that searches for items of the parent jump over them.
 */
public final class StackMarker implements LayoutItem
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
    public @Nonnull LayoutType layoutKind()
    {
        return LayoutType.Marker;
    }

    @Override
    public String toString()
    {
        return "StackMarker";
    }
}
