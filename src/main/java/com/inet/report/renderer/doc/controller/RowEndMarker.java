package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Ends the page: the last item of the items of a page.
 */
final class RowEndMarker extends DocumentOp
{

    static final RowEndMarker INSTANCE = new RowEndMarker();

    private RowEndMarker()
    {
        // singleton
    }

    @Override
    void write( DocumentWriter writer ) throws ReportException
    {
        // Only ends the page and starts none, unlike PageBreak, which starts the next page at
        // once.
        writer.endPage();
    }

    @Override
    public String toString()
    {
        return "RowEndMarker";
    }
}
