package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Marks the end of a section of a cross tab that is laid out into cells.
 */
public final class SectionBreak implements LayoutItem
{

    /**
     * The only instance.
     */
    public static final SectionBreak INSTANCE = new SectionBreak();

    private SectionBreak()
    {
        // singleton
    }

    @Override
    public @Nonnull LayoutType layoutKind()
    {
        // Marker kind: the page writer writes nothing for it, so it only separates items within
        // the list.
        return LayoutType.Marker;
    }

    @Override
    public String toString()
    {
        return "SectionBreak";
    }
}
