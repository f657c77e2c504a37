package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

import java.util.Date;

/**
 * The value drawing of a spreadsheet layout that lays out the values itself. The page writer hands it the values of
 * fields as it hands them to a {@link ValueLayout}.
 */
@InternalApi
public interface LayoutCallbacks extends HtmlLayoutV2 {

    /**
     * Draws a number.
     * @param value the value
     * @param text the formatted text
     * @param format the number format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawNumberValue( Number value, String text, NumberFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a date.
     * @param value the value
     * @param text the formatted text
     * @param format the date format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawDateValue( Date value, String text, DateFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a time.
     * @param value the value
     * @param text the formatted text
     * @param format the time format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawTimeValue( Date value, String text, TimeFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a date-time.
     * @param value the value
     * @param text the formatted text
     * @param format the date-time format
     * @param dateFormat the format of the date part
     * @param timeFormat the format of the time part
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawDateTimeValue( Date value, String text, DateTimeFormatSpec format, DateFormatSpec dateFormat, TimeFormatSpec timeFormat,
                            FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a boolean.
     * @param value the value
     * @param text the formatted text
     * @param format the boolean format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawBooleanValue( Boolean value, String text, BooleanFormatSpec format, FontContext fontContext, int align ) throws ReportException;
}
