package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The date format of a field element, evaluated for the current record.
 */
@InternalApi
public class DateFormatInfo extends DateFormatSpec {

    /**
     * Creates the format, see {@link DateFormatSpec#DateFormatSpec(int, int, int, int, int, int, int, int, String, String, String, String, String, int, int, TimeZone)}.
     * @param dateFormatType the date format type
     * @param dateOrder the order of year, month and day
     * @param yearType the format of the year
     * @param monthType the format of the month
     * @param dayType the format of the day
     * @param dayOfWeekType the format of the day of week
     * @param eraType the format of the era
     * @param calendarType the calendar
     * @param prefixSeparator the text before the date
     * @param firstSeparator the text between first and second part
     * @param secondSeparator the text between second and third part
     * @param suffixSeparator the text after the date
     * @param dayOfWeekSeparator the text after the day of week
     * @param dayOfWeekPosition the position of the day of week
     * @param dayOfWeekEnclosure the enclosure of the day of week
     * @param timeZone the time zone of the values
     */
    public DateFormatInfo( int dateFormatType, int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int eraType,
                           int calendarType, String prefixSeparator, String firstSeparator, String secondSeparator, String suffixSeparator,
                           String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure, TimeZone timeZone ) {
        // Every value goes on in the same order, including eraType and calendarType. Many
        // neighbours share a type, int or String, so two swapped arguments would still compile and
        // give a wrong format.
        super( dateFormatType, dateOrder, yearType, monthType, dayType, dayOfWeekType, eraType, calendarType, prefixSeparator, firstSeparator,
               secondSeparator, suffixSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure, timeZone );
    }
}
