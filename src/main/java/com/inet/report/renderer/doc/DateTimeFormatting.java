package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The settings of a date-time format that a writer reads to join the date and the time format.
 */
@InternalApi
public interface DateTimeFormatting {

    /**
     * @return 0 date and time, 1 time and date, 2 date only, 3 time only, 4 as the locale does
     */
    int getDateTimeOrder();

    /**
     * @return the text between the date and the time
     */
    String getDateTimeSeparator();
}
