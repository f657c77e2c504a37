package com.inet.report.rowsource;

import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.renderer.doc.DateFormatting;
import com.inet.report.renderer.doc.TimeFormatting;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Formats date and time values, and the names of date groups. The section type is the group condition of the field
 * (0 each value, 1 daily, 2 weekly, 3 biweekly, 4 semimonthly, 5 monthly, 6 quarterly, 7 semiannually, 8 annually,
 * 9 by second, 10 by minute, 11 by hour, 12 by AM/PM); groups of months, quarters, half years and years are named
 * by their period.
 */
public class ValueFormatter
{
    private final FormatingProperties properties;

    /**
     * Creates the formatter.
     *
     * @param properties the locale, time zone and numerals
     */
    public ValueFormatter( FormatingProperties properties )
    {
        this.properties = properties;
    }

    /**
     * Returns whether the groups of a section type contain whole days, so a time is not shown.
     *
     * @param sectionType the group condition
     * @return true for daily to annual groups
     */
    public static boolean isDateOnlySection( int sectionType )
    {
        // Types 1 to 8 are daily to annually. Type 0 and types 9 to 12 (second, minute, hour,
        // AM/PM) keep the time.
        return sectionType >= 1 && sectionType <= 8;
    }

    /**
     * Formats a value with a standard format.
     *
     * @param sectionType the group condition
     * @param formatType 0 short, 1 long, other values the default of the locale
     * @param isDate true to format the date part, false for the time part
     * @param value the value
     * @return the text
     */
    @Nonnull
    public String format( int sectionType, int formatType, boolean isDate, Object value )
    {
        Date date = toDate( value );
        if( date == null ) {
            return "";
        }
        // Only the date part is replaced by a period name; the time part of a monthly group still
        // gets a time format.
        String period = isDate ? formatPeriod( sectionType, date ) : null;
        if( period != null ) {
            return period;
        }
        DateFormat format;
        if( isDate ) {
            // 1 is long and 0 is short; every other format type uses MEDIUM.
            format = DateFormat.getDateInstance( formatType == 1 ? DateFormat.LONG : formatType == 0 ? DateFormat.SHORT : DateFormat.MEDIUM,
                                                 properties.getLocale() );
        } else if( sectionType == 10 || sectionType == 11 ) {
            // Minute and hour groups always use the short time style, whatever the format type.
            format = DateFormat.getTimeInstance( DateFormat.SHORT, properties.getLocale() );
        } else {
            // For the time part, 0 does not mean short: only 1 gives LONG, every other value gives
            // MEDIUM.
            format = DateFormat.getTimeInstance( formatType == 1 ? DateFormat.LONG : DateFormat.MEDIUM, properties.getLocale() );
        }
        return apply( format, properties.getTimeZone(), date );
    }

    /**
     * Formats the date part of a value with a custom format.
     *
     * @param sectionType the group condition
     * @param spec the format
     * @param value the value
     * @return the text
     */
    @Nonnull
    public String formatDate( int sectionType, DateFormatting spec, Object value )
    {
        Date date = toDate( value );
        if( date == null ) {
            return "";
        }
        // For types 5 to 8 the period name replaces the whole custom format, so its separators and
        // weekday are not used.
        String period = formatPeriod( sectionType, date );
        if( period != null ) {
            return period;
        }
        StringBuilder pattern = new StringBuilder();
        // Separators are added as quoted literals, so letters in them are not read as pattern
        // letters.
        appendText( pattern, spec.getDatePrefixSeparator() );
        String weekday = weekdayPattern( spec );
        // Weekday position 0 puts the weekday before the date; any other value puts it after.
        if( weekday != null && spec.getDayOfWeekPosition() == 0 ) {
            pattern.append( weekday );
            appendText( pattern, spec.getDayOfWeekSeparator() );
        }
        // Unknown types give null, which leaves that part out of the pattern.
        String year = spec.getYearType() == 0 ? "yy" : spec.getYearType() == 1 ? "yyyy" : null;
        String month = spec.getMonthType() == 0 ? "M" : spec.getMonthType() == 1 ? "MM" : spec.getMonthType() == 2 ? "MMM"
                        : spec.getMonthType() == 3 ? "MMMM" : null;
        String day = spec.getDayType() == 0 ? "d" : spec.getDayType() == 1 ? "dd" : null;
        String[] parts;
        // Order 0 is year, month, day; 2 is month, day, year; any other value is day, month, year.
        switch( spec.getDateOrder() ) {
            case 0:
                parts = new String[] { year, month, day };
                break;
            case 2:
                parts = new String[] { month, day, year };
                break;
            default:
                parts = new String[] { day, month, year };
        }
        String[] separators = { spec.getDateFirstSeparator(), spec.getDateSecondSeparator() };
        boolean first = true;
        int separator = 0;
        // Separators go only between parts that are present, in order; e.g. with no year, day and
        // month are joined by the first separator and the second is unused.
        for( String part : parts ) {
            if( part == null ) {
                continue;
            }
            if( !first && separator < separators.length ) {
                appendText( pattern, separators[separator++] );
            }
            pattern.append( part );
            first = false;
        }
        if( weekday != null && spec.getDayOfWeekPosition() != 0 ) {
            appendText( pattern, spec.getDayOfWeekSeparator() );
            pattern.append( weekday );
        }
        appendText( pattern, spec.getDateSuffixSeparator() );
        // The zone of the format wins over the zone of the properties; with both null the format
        // keeps the zone it was created with.
        TimeZone zone = spec.getTimeZone() != null ? spec.getTimeZone() : properties.getTimeZone();
        return apply( new SimpleDateFormat( pattern.toString(), properties.getLocale() ), zone, date );
    }

    /**
     * Formats the time part of a value with a custom format.
     *
     * @param sectionType the group condition
     * @param spec the format
     * @param value the value
     * @return the text
     */
    @Nonnull
    public String formatTime( int sectionType, TimeFormatting spec, Object value )
    {
        Date date = toDate( value );
        if( date == null ) {
            return "";
        }
        // Time base 0 means twelve hours: hours use h instead of H, and an AM/PM marker is added.
        boolean twelve = spec.getTimeBase() == 0;
        StringBuilder pattern = new StringBuilder();
        // AM/PM order 0 puts the marker before the time; any other value puts it after.
        if( twelve && spec.getAmPmOrder() == 0 ) {
            pattern.append( "a " );
        }
        String hour = spec.getHourType() == 0 ? ( twelve ? "hh" : "HH" ) : spec.getHourType() == 1 ? ( twelve ? "h" : "H" ) : null;
        // Hour groups (11) leave out minutes and seconds, minute groups (10) leave out seconds,
        // whatever the format asks for.
        String minute = sectionType == 11 ? null : spec.getMinuteType() == 0 ? "mm" : spec.getMinuteType() == 1 ? "m" : null;
        String second = sectionType == 10 || sectionType == 11 ? null
                        : spec.getSecondType() == 0 ? "ss" : spec.getSecondType() == 1 ? "s" : null;
        if( hour != null ) {
            pattern.append( hour );
        }
        if( minute != null ) {
            if( hour != null ) {
                appendText( pattern, spec.getHourMinuteSeparator() );
            }
            pattern.append( minute );
        }
        if( second != null ) {
            // A separator goes before the seconds only if an hour or minute precedes them.
            if( hour != null || minute != null ) {
                appendText( pattern, spec.getMinuteSecondSeparator() );
            }
            pattern.append( second );
        }
        if( twelve && spec.getAmPmOrder() != 0 ) {
            pattern.append( " a" );
        }
        // The trim removes the marker's space when nothing stands next to it; e.g. "a " alone
        // becomes "a".
        SimpleDateFormat format = new SimpleDateFormat( pattern.toString().trim(), properties.getLocale() );
        // Only the given strings are replaced; a null keeps the string of the locale.
        if( twelve && ( spec.getAmString() != null || spec.getPmString() != null ) ) {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance( properties.getLocale() );
            String[] ampm = symbols.getAmPmStrings().clone();
            if( spec.getAmString() != null ) {
                ampm[0] = spec.getAmString();
            }
            if( spec.getPmString() != null ) {
                ampm[1] = spec.getPmString();
            }
            symbols.setAmPmStrings( ampm );
            format.setDateFormatSymbols( symbols );
        }
        TimeZone zone = spec.getTimeZone() != null ? spec.getTimeZone() : properties.getTimeZone();
        return apply( format, zone, date );
    }

    /**
     * Returns the name of the period of a group of months, quarters, half years or years.
     *
     * @param sectionType the group condition
     * @param date the first day of the group
     * @return the name, null for other groups
     */
    private String formatPeriod( int sectionType, Date date )
    {
        // Without a zone in the properties the default zone is used, which matches what apply
        // leaves on the format.
        Calendar cal = Calendar.getInstance( properties.getTimeZone() != null ? properties.getTimeZone() : TimeZone.getDefault(),
                                             properties.getLocale() );
        cal.setTime( date );
        int year = cal.get( Calendar.YEAR );
        switch( sectionType ) {
            case 5:
                return apply( new SimpleDateFormat( "MMMM yyyy", properties.getLocale() ), properties.getTimeZone(), date );
            case 6:
                // Calendar.MONTH counts from 0, so months 0 to 2 give Q1; e.g. August (7) gives
                // "Q3 " and the year.
                return "Q" + ( cal.get( Calendar.MONTH ) / 3 + 1 ) + " " + year;
            case 7:
                // e.g. July (6) gives 6 / 6 + 1 = 2, so "H2 " and the year.
                return "H" + ( cal.get( Calendar.MONTH ) / 6 + 1 ) + " " + year;
            case 8:
                return Integer.toString( year );
            default:
                return null;
        }
    }

    /**
     * Returns the pattern of the day of week of a date format.
     *
     * @param spec the format
     * @return the pattern, null if the day of week is not shown
     */
    private static String weekdayPattern( DateFormatting spec )
    {
        String weekday = spec.getDayOfWeekType() == 0 ? "EEE" : spec.getDayOfWeekType() == 1 ? "EEEE" : null;
        if( weekday == null ) {
            return null;
        }
        switch( spec.getDayOfWeekEnclosure() ) {
            case 1:
                // The brackets are quoted so they stay literal; e.g. type 1 with enclosure 1 gives
                // "'('EEEE')'".
                return "'('" + weekday + "')'";
            case 2:
                return "'['" + weekday + "']'";
            case 3:
                return "'{'" + weekday + "'}'";
            default:
                return weekday;
        }
    }

    /**
     * Appends a literal text to a pattern of {@link SimpleDateFormat}.
     *
     * @param pattern the pattern
     * @param text the text, may be null
     */
    private static void appendText( StringBuilder pattern, String text )
    {
        if( text != null && text.length() > 0 ) {
            // A quote inside the text is doubled, which SimpleDateFormat reads as one literal
            // quote; e.g. "o'clock" becomes "'o''clock'". Empty text adds nothing, because a bare
            // '' would print a quote.
            pattern.append( '\'' ).append( text.replace( "'", "''" ) ).append( '\'' );
        }
    }

    /**
     * Formats a date.
     *
     * @param format the format
     * @param zone the time zone, null for the default
     * @param date the date
     * @return the text
     */
    private static String apply( DateFormat format, TimeZone zone, Date date )
    {
        if( zone != null ) {
            // A null zone keeps the zone the format was created with, the default zone of the JVM.
            format.setTimeZone( zone );
        }
        return format.format( date );
    }

    /**
     * Converts a value to a date.
     *
     * @param value the value
     * @return the date, null if the value is not a date
     */
    private static Date toDate( Object value )
    {
        // Any other type, null included, gives null, and the format methods then return an empty
        // string.
        if( value instanceof Date ) {
            return (Date)value;
        }
        if( value instanceof Calendar ) {
            return ( (Calendar)value ).getTime();
        }
        if( value instanceof DateSortKey ) {
            return ( (DateSortKey)value ).getDate();
        }
        return null;
    }
}
