package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Breaks the page within the items of a page, where a cross tab continues on the next page.
 */
final class PageBreak extends DocumentOp
{

    static final PageBreak INSTANCE = new PageBreak();

    private PageBreak()
    {
        // singleton
    }

    @Override
    void write( DocumentWriter writer ) throws ReportException
    {
        // Ends the page and then starts a new one, in this order, so the cross tab goes on within
        // the same item list.
        writer.endPage();
        writer.startPage();
    }

    @Override
    public String toString()
    {
        return "PageBreak";
    }
}
