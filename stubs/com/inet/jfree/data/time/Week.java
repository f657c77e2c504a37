// Addition to JFreeChart 1.0.19 used by the charts: a week whose first day is given by the
// report, not only by the locale.
package com.inet.jfree.data.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A week of a year, counted with a given first day of the week.
 */
public class Week extends org.jfree.data.time.Week {

    /**
     * Creates the week that contains a time.
     * @param time the time
     * @param zone the time zone
     * @param locale the locale
     * @param firstDayOfWeek the first day of a week as Calendar day constant, or a value outside 1 to 7 for the locale's
     */
    public Week( Date time, TimeZone zone, Locale locale, int firstDayOfWeek ) {
        super( weekAndYear( time, zone, locale, firstDayOfWeek )[0], weekAndYear( time, zone, locale, firstDayOfWeek )[1] );
        peg( calendar( zone, locale, firstDayOfWeek ) );
    }

    private static Calendar calendar( TimeZone zone, Locale locale, int firstDayOfWeek ) {
        Calendar calendar = Calendar.getInstance( zone, locale );
        if( firstDayOfWeek >= Calendar.SUNDAY && firstDayOfWeek <= Calendar.SATURDAY ) {
            calendar.setFirstDayOfWeek( firstDayOfWeek );
        }
        return calendar;
    }

    /**
     * Returns the week and the year of a time; the last days of December can belong to the first
     * week of the next year, and the first days of January to the last week of the year before.
     */
    private static int[] weekAndYear( Date time, TimeZone zone, Locale locale, int firstDayOfWeek ) {
        Calendar calendar = calendar( zone, locale, firstDayOfWeek );
        calendar.setTime( time );
        int week = calendar.get( Calendar.WEEK_OF_YEAR );
        int year = calendar.get( Calendar.YEAR );
        if( week == 1 && calendar.get( Calendar.MONTH ) == Calendar.DECEMBER ) {
            return new int[] { 1, year + 1 };
        }
        week = Math.min( week, LAST_WEEK_IN_YEAR );
        if( calendar.get( Calendar.MONTH ) == Calendar.JANUARY && week >= 52 ) {
            year--;
        }
        return new int[] { week, year };
    }
}
