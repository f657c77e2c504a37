package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The settings of a date format that a writer reads to build a native date format.
 */
@InternalApi
public interface DateFormatting {

    /**
     * @return the date format type, 2 for a custom format
     */
    int getDateFormatType();

    /**
     * @return the order of year, month and day
     */
    int getDateOrder();

    /**
     * @return the format of the year
     */
    int getYearType();

    /**
     * @return the format of the month
     */
    int getMonthType();

    /**
     * @return the format of the day
     */
    int getDayType();

    /**
     * @return the format of the day of week
     */
    int getDayOfWeekType();

    /**
     * @return the text before the date
     */
    String getDatePrefixSeparator();

    /**
     * @return the text between the first and the second part
     */
    String getDateFirstSeparator();

    /**
     * @return the text between the second and the third part
     */
    String getDateSecondSeparator();

    /**
     * @return the text after the date
     */
    String getDateSuffixSeparator();

    /**
     * @return the text between the day of week and the date
     */
    String getDayOfWeekSeparator();

    /**
     * @return the position of the day of week
     */
    int getDayOfWeekPosition();

    /**
     * @return the enclosure of the day of week
     */
    int getDayOfWeekEnclosure();

    /**
     * @return the time zone of the values
     */
    TimeZone getTimeZone();
}
