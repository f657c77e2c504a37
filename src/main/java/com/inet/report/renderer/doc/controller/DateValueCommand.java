package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueLayout;

import java.util.Date;

/**
 * Carries a date together with its already formatted text, and write passes both along with the
 * format spec.
 */
class DateValueCommand extends TextValueCommand
{

    private final TimeFormatSpec format;

    private final Date date;

    public DateValueCommand( Date date, String text, TimeFormatSpec format, FontContext fontContext, int size )
    {
        super( text, fontContext, size );
        this.date = date;
        this.format = format;
    }

    @Override
    void write( ValueLayout valueWriter ) throws ReportException
    {
        valueWriter.writeDate( date, getText(), format, getFontContext(), getSize() );
    }

}
