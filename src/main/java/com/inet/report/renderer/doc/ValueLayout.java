package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * A layout that receives the values of fields with their formats, so that a spreadsheet keeps numbers and dates as
 * values and not as text. The value is written into the current text box or cell.
 */
@InternalApi
public interface ValueLayout extends CellDistributionLayout, HtmlLayoutV2 {

    /**
     * @return the distribution of the elements into cells
     */
    @Override
    @Nonnull
    CellDistribution getCellDistribution();

    /**
     * @return true if the elements are placed into cells
     */
    boolean usesCellLayout();

    /**
     * Draws a number.
     * @param value the value
     * @param text the formatted text
     * @param format the number format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawNumber( Number value, String text, NumberFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a date.
     * @param value the value
     * @param text the formatted text
     * @param format the date format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawDate( Date value, String text, DateFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Draws a time.
     * @param value the value
     * @param text the formatted text
     * @param format the time format
     * @param fontContext the font
     * @param align the alignment or the width of the element
     * @throws ReportException if writing fails
     */
    void drawTime( Date value, String text, TimeFormatSpec format, FontContext fontContext, int align ) throws ReportException;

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
    void drawDateTime( Date value, String text, DateTimeFormatSpec format, DateFormatSpec dateFormat, TimeFormatSpec timeFormat,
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
    void drawBoolean( Boolean value, String text, BooleanFormatSpec format, FontContext fontContext, int align ) throws ReportException;

    /**
     * Writes a number value of a field.
     * @param value the value
     * @param text the formatted text
     * @param format the number format
     * @param fontContext the font
     * @param size the width of the element
     * @throws ReportException if writing fails
     */
    default void writeNumber( Number value, String text, ValueAdornment format, FontContext fontContext, int size ) throws ReportException {
        // ValueAdornment extends NumberFormatSpec, so the format passes unchanged. The element
        // width goes into align, which takes either the alignment or the width.
        drawNumber( value, text, format, fontContext, size );
    }

    /**
     * Writes a date value of a field.
     * @param value the value
     * @param text the formatted text
     * @param format the date format
     * @param fontContext the font
     * @param size the width of the element
     * @throws ReportException if writing fails
     */
    default void writeDate( Date value, String text, DateFormatSpec format, FontContext fontContext, int size ) throws ReportException {
        // Chosen when the format's static type is DateFormatSpec; it draws a date.
        drawDate( value, text, format, fontContext, size );
    }

    /**
     * Writes a time value of a field.
     * @param value the value
     * @param text the formatted text
     * @param format the time format
     * @param fontContext the font
     * @param size the width of the element
     * @throws ReportException if writing fails
     */
    default void writeDate( Date value, String text, TimeFormatSpec format, FontContext fontContext, int size ) throws ReportException {
        // This overload shares its name with the date overload and is chosen by the static type of
        // the format. A TimeFormatSpec or TimeFormatInfo lands here and is drawn as a time, so
        // changing a variable's declared type changes which value kind a writer receives.
        drawTime( value, text, format, fontContext, size );
    }

    /**
     * Writes a date-time value of a field.
     * @param value the value
     * @param text the formatted text
     * @param style the date-time format
     * @param dateFormat the format of the date part
     * @param timeFormat the format of the time part
     * @param fontContext the font
     * @param size the width of the element
     * @throws ReportException if writing fails
     */
    default void writeDateTime( Date value, String text, DateTimeStyle style, DateFormatSpec dateFormat, TimeFormatSpec timeFormat,
                                FontContext fontContext, int size ) throws ReportException {
        // A DateTimeStyle is passed where a DateTimeFormatSpec is taken, so every DateTimeStyle
        // must stay a DateTimeFormatSpec. The separate date and time formats go through unchanged.
        drawDateTime( value, text, style, dateFormat, timeFormat, fontContext, size );
    }

    /**
     * Writes a boolean value of a field.
     * @param value the value
     * @param text the formatted text
     * @param style the boolean format
     * @param fontContext the font
     * @param size the width of the element
     * @throws ReportException if writing fails
     */
    default void writeBoolean( Boolean value, String text, BooleanStyle style, FontContext fontContext, int size ) throws ReportException {
        // A BooleanStyle is passed where a BooleanFormatSpec is taken. A FontVariant, being a
        // BooleanStyle, reaches drawBoolean with its output code, for example 2 for Yes/No.
        drawBoolean( value, text, style, fontContext, size );
    }
}
