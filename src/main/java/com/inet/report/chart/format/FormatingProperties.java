package com.inet.report.chart.format;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * The settings of the report that chart formats use: time zone, locale and numeral language.
 */
public class FormatingProperties implements Serializable {

    private final TimeZone timeZone;

    private final Locale locale;

    private final int numeralLanguage;

    /**
     * Creates the properties.
     *
     * @param timeZone the time zone, null for the default time zone
     * @param locale the locale, null for the default locale
     * @param numeralLanguage the numeral language of the report, -1 for none
     */
    public FormatingProperties( TimeZone timeZone, Locale locale, int numeralLanguage ) {
        // Null falls back to the JVM default at construction, so the @Nonnull getters hold. The
        // default is fixed here, not read at each call.
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.locale = locale == null ? Locale.getDefault() : locale;
        // Stored as given. -1 means none, and other values are not checked.
        this.numeralLanguage = numeralLanguage;
    }

    /**
     * Returns the time zone.
     *
     * @return the time zone
     */
    @Nonnull
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Returns the locale.
     *
     * @return the locale
     */
    @Nonnull
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the numeral language.
     *
     * @return the numeral language, -1 for none
     */
    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * Returns the first day of the week of the locale.
     *
     * @return a Calendar day constant
     */
    public int getFirstDayOfWeek() {
        // A new Calendar is built per call. The first day follows the locale, e.g. Sunday for
        // en_US and Monday for de_DE.
        return Calendar.getInstance( timeZone, locale ).getFirstDayOfWeek();
    }
}
