package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

import java.util.Date;

/**
 * Writes a date value
 */
class DateValueCommand extends TextValueCommand
{

    private final Date value;

    private final com.inet.report.renderer.doc.DateFormatSpec format;

    /**
     * Creates a new instance.
     * @param value the date
     * @param strFormat the date format
     * @param specifiedFormat the format
     * @param fc the font settings
     * @param objWidth the element size
     */
    public DateValueCommand(Date value, String strFormat, com.inet.report.renderer.doc.DateFormatSpec specifiedFormat,
                            FontContext fc, int objWidth)
    {
        super(strFormat, fc, objWidth);
        // The raw date is kept beside the formatted text from the base class, so the layout gets
        // both.
        this.value = value;
        this.format = specifiedFormat;
    }

    @Override
    void write( com.inet.report.renderer.doc.ValueLayout layout ) throws ReportException
    {

        // Formatting decisions are left entirely to the layout.
        layout.writeDate( value, getText(), format, getFontContext(), getSize() );
    }

}
