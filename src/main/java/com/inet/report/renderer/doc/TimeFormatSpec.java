package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.util.TimeZone;

/**
 * The evaluated settings of a time format.
 */
@InternalApi
public class TimeFormatSpec implements TimeFormatting {

    /**
     * No argument is checked or defaulted. Null texts, a null time zone or codes out of range are
     * stored as given.
     */
    private final int timeFormatType;
    private final int timeBase;
    private final int amPmOrder;
    private final int hourType;
    private final int minuteType;
    private final int secondType;
    private final String hourMinuteSeparator;
    private final String minuteSecondSeparator;
    private final String amString;
    private final String pmString;
    private final TimeZone timeZone;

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
    public TimeFormatSpec( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
                           String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, TimeZone timeZone ) {
        this.timeFormatType = timeFormatType;
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        this.hourType = hourType;
        this.minuteType = minuteType;
        this.secondType = secondType;
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.timeZone = timeZone;
    }

    /**
     * @return the time format type, 2 for a custom format
     */
    public int getTimeFormatType() {
        // Also implements TimeFormatting.getTimeFormatType, though it is not marked as an
        // override.
        return timeFormatType;
    }

    @Override
    public int getTimeBase() {
        // 0 means a 12 hour clock and 1 a 24 hour clock. The am and pm texts only matter for 0.
        return timeBase;
    }

    @Override
    public int getAmPmOrder() {
        return amPmOrder;
    }

    @Override
    public int getHourType() {
        return hourType;
    }

    @Override
    public int getMinuteType() {
        return minuteType;
    }

    @Override
    public int getSecondType() {
        return secondType;
    }

    @Override
    public String getHourMinuteSeparator() {
        return hourMinuteSeparator;
    }

    @Override
    public String getMinuteSecondSeparator() {
        return minuteSecondSeparator;
    }

    @Override
    public String getAmString() {
        return amString;
    }

    @Override
    public String getPmString() {
        return pmString;
    }

    @Override
    public TimeZone getTimeZone() {
        // A Date is an instant, so this zone decides which hour, minute and second a writer shows
        // for it.
        return timeZone;
    }
}
