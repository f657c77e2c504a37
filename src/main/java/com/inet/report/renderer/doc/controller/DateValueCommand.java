package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueLayout;

import java.util.Date;

/**
 * Carries a date or a time together with its already formatted text, and write passes both along with the format
 * spec: a date format makes it a date value, a time format a time value.
 */
class DateValueCommand extends TextValueCommand
{

    private final DateFormatSpec dateFormat;

    private final TimeFormatSpec timeFormat;

    private final Date date;

    /**
     * Creates a time value.
     * @param date the time
     * @param text the formatted text
     * @param format the time format
     * @param fontContext the font settings
     * @param size the element size
     */
    public DateValueCommand( Date date, String text, TimeFormatSpec format, FontContext fontContext, int size )
    {
        super( text, fontContext, size );
        this.date = date;
        this.timeFormat = format;
        this.dateFormat = null;
    }

    /**
     * Creates a date value.
     * @param value the date
     * @param strFormat the formatted text
     * @param specifiedFormat the date format
     * @param fc the font settings
     * @param objWidth the element size
     */
    public DateValueCommand( Date value, String strFormat, DateFormatSpec specifiedFormat, FontContext fc, int objWidth )
    {
        super( strFormat, fc, objWidth );
        // The raw date is kept beside the formatted text from the base class, so the layout gets
        // both.
        this.date = value;
        this.dateFormat = specifiedFormat;
        this.timeFormat = null;
    }

    @Override
    void write( ValueLayout valueWriter ) throws ReportException
    {
        // Formatting decisions are left entirely to the layout.
        if( dateFormat != null )
        {
            valueWriter.writeDate( date, getText(), dateFormat, getFontContext(), getSize() );
        }
        else
        {
            valueWriter.writeDate( date, getText(), timeFormat, getFontContext(), getSize() );
        }
    }

}
