/*
 * Stateless command, shared through one instance, that starts a new page on the document writer
 * when written.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Starts a new page in the document writer.
 */
class SectionStartMarker extends DocumentOp
{

    /**
     * The private constructor makes this the only instance.
     */
    static final SectionStartMarker INSTANCE = new SectionStartMarker();

    private SectionStartMarker()
    {

    }

    @Override
    void write( DocumentWriter writer ) throws ReportException
    {
        writer.startPage();
    }

}
