// Addition to JFreeChart 1.0.19 used by the charts: a time series collection whose periods are
// measured in a given time zone, with the locale and first day of week of the report.
package com.inet.jfree.data.time;

import java.util.Locale;
import java.util.TimeZone;

import org.jfree.data.time.TimeSeries;

/**
 * Time series collection with report locale settings.
 */
public class TimeSeriesCollection extends org.jfree.data.time.TimeSeriesCollection {

    private final Locale locale;

    private final int firstDayOfWeek;

    /**
     * @param series the first series, may be null
     * @param zone the time zone of the periods
     * @param locale the locale
     * @param firstDayOfWeek the first day of a week (a Calendar day constant), -1 for the locale's
     */
    public TimeSeriesCollection( TimeSeries series, TimeZone zone, Locale locale, int firstDayOfWeek ) {
        super( series, zone == null ? TimeZone.getDefault() : zone );
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /**
     * Returns the locale.
     * @return the locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the first day of a week.
     * @return a Calendar day constant, or -1 for the locale's
     */
    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }
}
