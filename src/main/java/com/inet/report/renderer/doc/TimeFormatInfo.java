package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The time format of a field element, evaluated for the current record.
 */
@InternalApi
public class TimeFormatInfo extends TimeFormatSpec {

    /**
     * Creates the format.
     * @param timeFormatType the time format type, 2 for a custom format
     * @param timeBase 0 for a 12 hour clock, 1 for a 24 hour clock
     * @param amPmOrder the position of the am/pm text
     * @param hourType the format of the hour
     * @param minuteType the format of the minute
     * @param secondType the format of the second
     * @param hourMinuteSeparator the text between hour and minute
     * @param minuteSecondSeparator the text between minute and second
     * @param amString the text for times before noon
     * @param pmString the text for times after noon
     * @param timeZone the time zone of the values
     */
    public TimeFormatInfo( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
                           String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, TimeZone timeZone ) {
        // Adds nothing to TimeFormatSpec. As a TimeFormatSpec, it selects drawTime and the time
        // overload of writeDate, never the date overload.
        super( timeFormatType, timeBase, amPmOrder, hourType, minuteType, secondType, hourMinuteSeparator, minuteSecondSeparator, amString,
               pmString, timeZone );
    }
}
