package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Marks the end of the sections of a group instance: ends the group that its {@link GroupItem} started.
 */
public final class SectionEndMarker extends LayoutOp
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
    void write( @Nonnull FixedLayout layout )
    {
        // Pairs with the GroupItem before it. write is called only when the layout is a
        // FixedLayout.
        layout.endGroup();
    }

    @Override
    public String toString()
    {
        return "SectionEndMarker";
    }
}
