package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Marks the end of the lines of an element in a band: the band layout closes the element here.
 */
public final class LineCollector implements LayoutItem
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
    public @Nonnull LayoutType layoutKind()
    {
        return LayoutType.Marker;
    }

    @Override
    public String toString()
    {
        return "LineCollector";
    }
}
