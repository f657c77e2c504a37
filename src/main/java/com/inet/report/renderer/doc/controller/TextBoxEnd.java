package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Ends the current text box.
 */
final class TextBoxEnd extends LayoutOp implements EndSectionItem
{

    /**
     * Holds no state, so this one instance serves every text box end.
     */
    static final TextBoxEnd INSTANCE = new TextBoxEnd();

    private TextBoxEnd()
    {
        // singleton
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.endTextBox();
    }

    @Override
    public String toString()
    {
        return "TextBoxEnd";
    }
}
