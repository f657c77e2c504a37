package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Ends the group that a group band started.
 */
final class GroupEnd extends LayoutOp
{

    /**
     * It has no state, so one shared instance ends every group.
     */
    static final GroupEnd INSTANCE = new GroupEnd();

    private GroupEnd()
    {
        // singleton
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        // Ends the group the layout has open, so it must come after the band that started the
        // group.
        layout.endGroup();
    }

    @Override
    public String toString()
    {
        return "GroupEnd";
    }
}
