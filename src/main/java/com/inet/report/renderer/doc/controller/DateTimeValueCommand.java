package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

import java.util.Date;

/**
 * Writes a datetime value
 */
class DateTimeValueCommand extends TextValueCommand
{

    private final Date value;

    private final com.inet.report.renderer.doc.DateTimeStyle style;

    private final com.inet.report.renderer.doc.TimeFormatSpec timeFormat;

    private final com.inet.report.renderer.doc.DateFormatSpec dateFormat;

    /**
     * Creates a new instance.
     * @param value the date
     * @param strFormat the date format
     * @param defaultStyle the base style
     * @param dateFormat the date format
     * @param timeFormat the time format
     * @param fc the font settings
     * @param objWidth the element size
     */
    public DateTimeValueCommand(Date value, String strFormat, com.inet.report.renderer.doc.DateTimeStyle defaultStyle,
                                com.inet.report.renderer.doc.DateFormatSpec dateFormat,
                                com.inet.report.renderer.doc.TimeFormatSpec timeFormat, FontContext fc, int objWidth)
    {
        super(strFormat, fc, objWidth);
        // The raw date is kept beside the formatted text, so the layout can use either one.
        this.value = value;
        this.style = defaultStyle;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    @Override
    void write( com.inet.report.renderer.doc.ValueLayout layout ) throws ReportException
    {
        // The date and time specs travel separately, so the layout can format each part on its
        // own. No combining or validation happens here.
        layout.writeDateTime( value, getText(), style, dateFormat, timeFormat, getFontContext(), getSize() );
    }

}
