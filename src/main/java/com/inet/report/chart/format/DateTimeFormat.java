package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import java.text.SimpleDateFormat;

/**
 * A date and time format of chart values, given as a pattern of {@link SimpleDateFormat}. It
 * formats in the time zone of the report.
 */
@PublicApi
public class DateTimeFormat extends SimpleDateFormat implements ChartFormat {

    /**
     * Creates a format.
     *
     * @param pattern the pattern of {@link SimpleDateFormat}
     */
    public DateTimeFormat( String pattern ) {
        super( pattern );
    }

    /**
     * The time zone and the month and day names follow the report. The pattern given to the
     * constructor is kept as it is.
     */
    @Override
    public void setFormatingProperties( FormatingProperties properties ) {
        setTimeZone( properties.getTimeZone() );
        setDateFormatSymbols( new java.text.DateFormatSymbols( properties.getLocale() ) );
    }
}
