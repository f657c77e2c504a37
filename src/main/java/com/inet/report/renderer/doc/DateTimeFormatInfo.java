package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The date-time format of a field element, evaluated for the current record.
 */
@InternalApi
public class DateTimeFormatInfo implements DateTimeFormat {

    private final int dateTimeOrder;
    private final String dateTimeSeparator;

    /**
     * @param dateTimeOrder 0 date and time, 1 time and date, 2 date only, 3 time only, 4 as the locale does
     * @param dateTimeSeparator the text between the date and the time
     */
    public DateTimeFormatInfo( int dateTimeOrder, String dateTimeSeparator ) {
        // No range check: an order outside 0 to 4 is stored and returned as given.
        this.dateTimeOrder = dateTimeOrder;
        this.dateTimeSeparator = dateTimeSeparator;
    }

    @Override
    public int getDateTimeOrder() {
        return dateTimeOrder;
    }

    @Override
    public String getDateTimeSeparator() {
        return dateTimeSeparator;
    }
}
