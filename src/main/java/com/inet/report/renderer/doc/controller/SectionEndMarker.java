package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Marks the end of the items of a section on a page.
 */
public final class SectionEndMarker implements LayoutItem
{

    /**
     * The only instance.
     */
    public static final SectionEndMarker INSTANCE = new SectionEndMarker();

    private SectionEndMarker()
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
        return "SectionEndMarker";
    }
}
