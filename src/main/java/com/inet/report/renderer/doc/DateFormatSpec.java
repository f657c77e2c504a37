package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The evaluated settings of a date format.
 */
@InternalApi
public class DateFormatSpec implements DateFormatting {

    /**
     * All fields are final and have no setters, so a format does not change after it is built.
     */
    private final int dateFormatType;
    private final int dateOrder;
    private final int yearType;
    private final int monthType;
    private final int dayType;
    private final int dayOfWeekType;
    private final String prefixSeparator;
    private final String firstSeparator;
    private final String secondSeparator;
    private final String suffixSeparator;
    private final String dayOfWeekSeparator;
    private final int dayOfWeekPosition;
    private final int dayOfWeekEnclosure;
    /**
     * Nothing is checked here: null separators or a null time zone are stored, and the getters
     * return them unchanged.
     */
    private final TimeZone timeZone;

    /**
     * Creates the format.
     * @param dateFormatType the date format type
     * @param dateOrder the order of year, month and day
     * @param yearType the format of the year
     * @param monthType the format of the month
     * @param dayType the format of the day
     * @param dayOfWeekType the format of the day of week
     * @param eraType the format of the era, not read by the writers
     * @param calendarType the calendar, not read by the writers
     * @param prefixSeparator the text before the date
     * @param firstSeparator the text between first and second part
     * @param secondSeparator the text between second and third part
     * @param suffixSeparator the text after the date
     * @param dayOfWeekSeparator the text after the day of week
     * @param dayOfWeekPosition the position of the day of week
     * @param dayOfWeekEnclosure the enclosure of the day of week
     * @param timeZone the time zone of the values
     */
    public DateFormatSpec( int dateFormatType, int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int eraType,
                           int calendarType, String prefixSeparator, String firstSeparator, String secondSeparator, String suffixSeparator,
                           String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure, TimeZone timeZone ) {
        // The separators and the time zone are kept as the given references. The int settings are
        // stored as given, with no range check.
        this.dateFormatType = dateFormatType;
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.prefixSeparator = prefixSeparator;
        this.firstSeparator = firstSeparator;
        this.secondSeparator = secondSeparator;
        this.suffixSeparator = suffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.timeZone = timeZone;
    }

    @Override
    public int getDateFormatType() {
        return dateFormatType;
    }

    @Override
    public int getDateOrder() {
        return dateOrder;
    }

    @Override
    public int getYearType() {
        return yearType;
    }

    @Override
    public int getMonthType() {
        return monthType;
    }

    @Override
    public int getDayType() {
        return dayType;
    }

    @Override
    public int getDayOfWeekType() {
        return dayOfWeekType;
    }

    @Override
    public String getDatePrefixSeparator() {
        return prefixSeparator;
    }

    @Override
    public String getDateFirstSeparator() {
        return firstSeparator;
    }

    @Override
    public String getDateSecondSeparator() {
        return secondSeparator;
    }

    @Override
    public String getDateSuffixSeparator() {
        return suffixSeparator;
    }

    @Override
    public String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    @Override
    public int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    @Override
    public int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
