package com.inet.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The number, date and time formats of the value elements.
 */
public class FormatFactoryTest {

    /** the value type of number fields */
    private static final int NUMBER = 6;

    /**
     * All cases share the US locale, two decimals, ',' grouping, '.' as decimal point and '$';
     * only the negative type, currency position, zero text and reverse flag vary.
     */
    private static NumberFormat custom( int negativeType, int currencyPosition, String zeroValue, boolean reverse ) {
        return FormatFactory.createNumberFormat( Locale.US, null, 2, false, negativeType, true, true, 2, -2, 4, 2, false,
                                                 currencyPosition, ",", ".", "$", "", NUMBER, zeroValue, reverse, -1 );
    }

    @Test
    public void customNumberFormatRoundsGroupsAndSigns() {
        // At two decimals 1234.567 rounds up to 1,234.57.
        assertEquals( "$1,234.57", custom( 1, 0, null, false ).format( 1234.567 ) );
        // Currency position 1 puts the minus before the symbol; with position 0 the symbol leads,
        // as in "$-0.01" below.
        assertEquals( "-$1,234.57", custom( 1, 1, null, false ).format( -1234.567 ) );
        // Negative type 3 puts the parentheses around the number, not around the symbol.
        assertEquals( "$(1,234.57)", custom( 3, 0, null, false ).format( -1234.567 ) );
        // Negative type 2 puts the minus after the number, and position 2 puts the symbol after
        // that.
        assertEquals( "1,234.57-$", custom( 2, 2, null, false ).format( -1234.567 ) );
        // BigDecimal keeps 0.005 exact, so it rounds half up to 0.01, and the reverse flag turns
        // the sign.
        assertEquals( "$-0.01", custom( 1, 0, null, true ).format( new BigDecimal( "0.005" ) ) );
        // 0.001 rounds to 0.00, which counts as zero and shows the zero text.
        assertEquals( "none", custom( 1, 0, "none", false ).format( 0.001 ) );
    }

    @Test
    public void localeNumberFormatUsesTypeDecimalsAndNativeDigits() {
        NumberFormat integer = FormatFactory.createNumberFormat( Locale.GERMANY, null, 3, false, 1, true, true, 4, 0, 6, 0, false,
                                                                 0, null, null, null, null, NUMBER, null, false, -1 );
        // With zero decimals, half-way values round to even: 1234.5 goes down to 1.234 and 1235.5
        // goes up to 1.236.
        assertEquals( "1.234", integer.format( 1234.5 ) );
        assertEquals( "1.236", integer.format( 1235.5 ) );
        NumberFormat arabic = FormatFactory.createNumberFormat( new Locale( "ar" ), null, 3, false, 1, true, true, 0, 0, 6, 0, false,
                                                                0, null, null, null, null, NUMBER, null, false, 1 );
        // Only the characters U+0660 to U+0669, the Arabic-Indic digits, are compared, so marks
        // that the locale adds around the number don't matter.
        assertEquals( "\u0661\u0662", arabic.format( 12 ).replaceAll( "[^\u0660-\u0669]", "" ) );
    }

    @Test
    public void customDateAndTimeFormats() {
        Calendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ), Locale.US );
        // clear() zeroes the milliseconds, so the instant depends only on the fields set below.
        cal.clear();
        cal.set( 2024, Calendar.MARCH, 5, 14, 7, 9 );
        DateFormat date = FormatFactory.createDateFormat( Locale.US, 1, 1, 1, 1, 0, 2, 0, 0, "", ".", ".", "", ", ", 0, 1, -1,
                                                          TimeZone.getTimeZone( "UTC" ) );
        // Day and month have leading zeros and '.' separators, the year has four digits, and the
        // short weekday in parentheses comes first, joined by ", ".
        assertEquals( "(Tue), 05.03.2024", date.format( cal.getTime() ) );
        DateFormat time = FormatFactory.createTimeFormat( Locale.US, 2, 0, 1, 1, 0, 2, ":", ":", "AM", "PM", -1,
                                                          TimeZone.getTimeZone( "UTC" ) );
        // The hour uses a 12-hour clock without a leading zero, and there are no seconds and no
        // space before PM; both formats and the calendar use UTC, so 14:07 is not shifted.
        assertEquals( "2:07PM", time.format( cal.getTime() ) );
    }
}
