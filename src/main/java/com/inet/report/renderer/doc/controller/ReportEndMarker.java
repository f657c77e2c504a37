package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Ends the document: it follows the last page.
 */
final class ReportEndMarker extends DocumentOp
{

    static final ReportEndMarker INSTANCE = new ReportEndMarker();

    private ReportEndMarker()
    {
        // singleton
    }

    @Override
    void write( DocumentWriter writer ) throws ReportException
    {
        // Ends only the document, not a page; the RowEndMarker of the last page must come before
        // it.
        writer.endDocument();
    }

    @Override
    public String toString()
    {
        return "ReportEndMarker";
    }
}
