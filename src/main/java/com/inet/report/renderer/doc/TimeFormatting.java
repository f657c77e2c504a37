package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The settings of a time format that a writer reads to build a native time format.
 */
@InternalApi
public interface TimeFormatting {

    /**
     * @return the time format type: 0 the long and 1 the short format of the locale, 2 a custom format
     */
    int getTimeFormatType();

    /**
     * @return 0 for a 12 hour clock, 1 for a 24 hour clock
     */
    int getTimeBase();

    /**
     * @return the position of the am/pm text
     */
    int getAmPmOrder();

    /**
     * @return the format of the hour
     */
    int getHourType();

    /**
     * @return the format of the minute
     */
    int getMinuteType();

    /**
     * @return the format of the second
     */
    int getSecondType();

    /**
     * @return the text between hour and minute
     */
    String getHourMinuteSeparator();

    /**
     * @return the text between minute and second
     */
    String getMinuteSecondSeparator();

    /**
     * @return the text for times before noon
     */
    String getAmString();

    /**
     * @return the text for times after noon
     */
    String getPmString();

    /**
     * @return the time zone of the values
     */
    TimeZone getTimeZone();
}
