package com.inet.report.renderer.xlsx;

import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.DateTimeFormatSpec;
import com.inet.report.renderer.doc.TimeFormatSpec;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the date and time formats of the report into Excel number format codes and dates into
 * Excel serial values (days since 1899-12-30, the time as fraction of the day).
 */
class XlsxValueFormat {

    /** Milliseconds of a day. */
    private static final double DAY = 24 * 60 * 60 * 1000.0;

    /** The Excel epoch 1899-12-30 in milliseconds since 1970-01-01 UTC. */
    private static final long EPOCH = -2209161600000L;

    /**
     * No instances.
     */
    private XlsxValueFormat() {
    }

    /**
     * Registers the format of a date.
     *
     * @param format the date format of the report
     * @param styles the style writer
     * @return the number format id
     */
    static int getDateFormatId( DateFormatSpec format, XlsxStyleWriter styles ) {
        return styles.getOrAddNumberFormat( dateCode( format, styles.getLocale() ) );
    }

    /**
     * Registers the format of a time.
     *
     * @param format the time format of the report
     * @param styles the style writer
     * @return the number format id
     */
    static int getTimeFormatId( TimeFormatSpec format, XlsxStyleWriter styles ) {
        return styles.getOrAddNumberFormat( timeCode( format, styles.getLocale() ) );
    }

    /**
     * Registers the format of a date with time.
     *
     * @param format the order and separator of date and time
     * @param dateFormat the date format of the report
     * @param timeFormat the time format of the report
     * @param styles the style writer
     * @return the number format id
     */
    static int getDateTimeFormatId( DateTimeFormatSpec format, DateFormatSpec dateFormat, TimeFormatSpec timeFormat, XlsxStyleWriter styles ) {
        Locale locale = styles.getLocale();
        String date = dateCode( dateFormat, locale );
        String time = timeCode( timeFormat, locale );
        // A null or empty separator quotes to nothing, so the date and time codes then follow each
        // other directly.
        String separator = quote( format.getDateTimeSeparator() );
        String code;
        // Order 0 and unknown orders put the date first and 1 puts the time first. Orders 2 and 3
        // keep only the date or only the time, and the separator is unused.
        switch( format.getDateTimeOrder() ) {
            case 1:
                code = time + separator + date;
                break;
            case 2:
                code = date;
                break;
            case 3:
                code = time;
                break;
            default:
                code = date + separator + time;
                break;
        }
        return styles.getOrAddNumberFormat( code );
    }

    /**
     * The Excel serial value of a date: the days since 1899-12-30 in the given time zone, with the time as
     * fraction.
     *
     * @param value the date
     * @param timeZone the time zone of the format, null for the default
     * @return the serial value
     */
    static double toSerialDate( Date value, TimeZone timeZone ) {
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // getOffset takes the instant, so the daylight saving offset in force at that moment is
        // added. Excel serials carry no zone, so the local wall-clock time is what gets stored.
        long local = value.getTime() + zone.getOffset( value.getTime() );
        // Example: 1970-01-01 12:00 UTC in zone UTC gives (43200000 + 2209161600000) / 86400000 =
        // 25569.5. DAY is a double so that the division keeps the time fraction.
        return ( local - EPOCH ) / DAY;
    }

    /**
     * The Excel serial value of a time: the fraction of the day in the given time zone.
     *
     * @param value the time
     * @param timeZone the time zone of the format, null for the default
     * @return the serial value
     */
    static double toSerialTime( Date value, TimeZone timeZone ) {
        double serial = toSerialDate( value, timeZone );
        // Math.floor instead of a cast keeps the fraction in [0, 1) also for dates before
        // 1899-12-30, whose serial is negative. For example, 25569.75 gives 0.75, which is 18:00.
        return serial - Math.floor( serial );
    }

    /**
     * The format code of a date format: type 2 is defined by its parts, types 4, 0, 3 and 1 use the locale's
     * FULL, LONG, MEDIUM and SHORT patterns.
     */
    private static String dateCode( DateFormatSpec format, Locale locale ) {
        // Without a date format the locale's SHORT pattern is used, the same as for an unknown
        // type.
        if( format == null ) {
            return javaToExcel( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
        }
        switch( format.getDateFormatType() ) {
            case 2:
                return customDateCode( format );
            case 4:
                return javaToExcel( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.FULL, locale ) );
            case 0:
                return javaToExcel( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, locale ) );
            case 3:
                return javaToExcel( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, locale ) );
            default:
                return javaToExcel( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
        }
    }

    /**
     * The format code of a time format: type 2 is defined by its parts, types 4, 3 and 1 use the locale's FULL,
     * MEDIUM and SHORT patterns, others LONG.
     */
    private static String timeCode( TimeFormatSpec format, Locale locale ) {
        // Without a time format the locale's MEDIUM pattern is used, while an unknown type falls
        // to LONG.
        if( format == null ) {
            return javaToExcel( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) );
        }
        switch( format.getTimeFormatType() ) {
            case 2:
                return customTimeCode( format );
            case 1:
                return javaToExcel( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, locale ) );
            case 3:
                return javaToExcel( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) );
            case 4:
                return javaToExcel( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.FULL, locale ) );
            default:
                return javaToExcel( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.LONG, locale ) );
        }
    }

    /**
     * The code of a date defined by its parts: weekday, prefix, the fields in their order with separators,
     * suffix, weekday.
     */
    private static String customDateCode( DateFormatSpec format ) {
        StringBuilder code = new StringBuilder();
        // Day-of-week type 2 means no weekday. Type 1 writes the full name, and any other value
        // writes the abbreviation.
        boolean weekday = format.getDayOfWeekType() != 2;
        if( weekday && format.getDayOfWeekPosition() == 0 ) {
            appendWeekday( code, format );
            code.append( quote( format.getDayOfWeekSeparator() ) );
        }
        // Prefix and suffix are written even when no date field is present; empty ones add
        // nothing.
        code.append( quote( format.getDatePrefixSeparator() ) );
        String year = yearCode( format.getYearType() );
        String month = monthCode( format.getMonthType() );
        String day = dayCode( format.getDayType() );
        String[] fields;
        switch( format.getDateOrder() ) {
            case 1:
                fields = new String[] { day, month, year };
                break;
            case 2:
                fields = new String[] { month, day, year };
                break;
            default:
                fields = new String[] { year, month, day };
                break;
        }
        String[] separators = { quote( format.getDateFirstSeparator() ), quote( format.getDateSecondSeparator() ) };
        boolean first = true;
        // This counts the field positions passed, missing fields included, so a field's separator
        // depends on its position: the second position uses the first separator, the third the
        // second.
        int separator = 0;
        for( String field : fields ) {
            if( field == null ) {
                separator++;
                continue;
            }
            // No separator comes before the first present field. Example: year, month, day with
            // the month missing gives "yyyy", then the second separator, then "dd".
            if( !first && separator > 0 ) {
                code.append( separators[Math.min( separator, 2 ) - 1] );
            }
            code.append( field );
            first = false;
            separator++;
        }
        code.append( quote( format.getDateSuffixSeparator() ) );
        if( weekday && format.getDayOfWeekPosition() == 1 ) {
            code.append( quote( format.getDayOfWeekSeparator() ) );
            appendWeekday( code, format );
        }
        return code.toString();
    }

    private static void appendWeekday( StringBuilder code, DateFormatSpec format ) {
        String[] enclosure = { "", "", "(", ")", "<", ">", "[", "]" };
        // The enclosure index is clamped to 0 to 3: 0 is none, 1 parentheses, 2 angle brackets, 3
        // square brackets.
        int type = Math.max( 0, Math.min( 3, format.getDayOfWeekEnclosure() ) );
        code.append( quote( enclosure[type * 2] ) );
        code.append( format.getDayOfWeekType() == 1 ? "dddd" : "ddd" );
        code.append( quote( enclosure[type * 2 + 1] ) );
    }

    /**
     * Returns null for a year type without a code, and the field is then left out of the date.
     */
    private static String yearCode( int type ) {
        switch( type ) {
            case 0:
                return "yy";
            case 1:
                return "yyyy";
            default:
                return null;
        }
    }

    private static String monthCode( int type ) {
        switch( type ) {
            case 0:
                return "m";
            case 1:
                return "mm";
            case 2:
                return "mmm";
            case 3:
                return "mmmm";
            default:
                return null;
        }
    }

    private static String dayCode( int type ) {
        switch( type ) {
            case 0:
                return "d";
            case 1:
                return "dd";
            default:
                return null;
        }
    }

    /**
     * The code of a time defined by its parts: hours, minutes and seconds with their separators, and the AM/PM
     * marker for a 12 hour time base.
     */
    private static String customTimeCode( TimeFormatSpec format ) {
        StringBuilder code = new StringBuilder();
        // Time base 0 is the 12 hour clock and adds the AM/PM marker. It goes before the time for
        // order 0 and after it for order 1.
        boolean amPm = format.getTimeBase() == 0;
        if( amPm && format.getAmPmOrder() == 0 ) {
            code.append( "AM/PM " );
        }
        // Types 0 and 1 give the two and one digit codes. Any other value leaves the part out,
        // together with the separator in front of it.
        String hour = format.getHourType() == 0 ? "hh" : format.getHourType() == 1 ? "h" : null;
        String minute = format.getMinuteType() == 0 ? "mm" : format.getMinuteType() == 1 ? "m" : null;
        String second = format.getSecondType() == 0 ? "ss" : format.getSecondType() == 1 ? "s" : null;
        if( hour != null ) {
            code.append( hour );
        }
        if( minute != null ) {
            if( hour != null ) {
                code.append( quote( format.getHourMinuteSeparator() ) );
            }
            code.append( minute );
        }
        if( second != null ) {
            // The minute-second separator is also used when only the hour precedes the seconds.
            if( hour != null || minute != null ) {
                code.append( quote( format.getMinuteSecondSeparator() ) );
            }
            code.append( second );
        }
        if( amPm && format.getAmPmOrder() == 1 ) {
            code.append( " AM/PM" );
        }
        return code.toString();
    }

    /**
     * Converts the pattern of a Java date format into an Excel format code.
     *
     * @param format the Java format
     * @return the format code
     */
    static String javaToExcel( SimpleDateFormat format ) {
        // A run of equal letters is read as one unit, and the run length picks the Excel code,
        // e.g. "MMM" gives "mmm" and "EEEE" gives "dddd".
        String pattern = format.toPattern();
        StringBuilder code = new StringBuilder();
        int i = 0;
        while( i < pattern.length() ) {
            char c = pattern.charAt( i );
            int count = 1;
            while( i + count < pattern.length() && pattern.charAt( i + count ) == c ) {
                count++;
            }
            switch( c ) {
                // A quoted section becomes an Excel literal, and "''" becomes a single quote. An
                // unclosed quote takes the rest of the pattern, and i then passes the end, which
                // ends the loop.
                case '\'':
                    int end = pattern.indexOf( '\'', i + 1 );
                    if( end < 0 ) {
                        end = pattern.length();
                    }
                    if( end == i + 1 ) {
                        code.append( quote( "'" ) );
                    } else {
                        code.append( quote( pattern.substring( i + 1, end ) ) );
                    }
                    i = end + 1;
                    // continue skips the run step below, because i already points past the closing
                    // quote.
                    continue;
                case 'y':
                case 'u':
                    // Only a run of exactly two letters gives "yy"; one, three or more give
                    // "yyyy".
                    code.append( count == 2 ? "yy" : "yyyy" );
                    break;
                case 'M':
                case 'L':
                    code.append( count >= 4 ? "mmmm" : count == 3 ? "mmm" : count == 2 ? "mm" : "m" );
                    break;
                case 'd':
                    code.append( count >= 2 ? "dd" : "d" );
                    break;
                case 'E':
                    code.append( count >= 4 ? "dddd" : "ddd" );
                    break;
                case 'H':
                case 'k':
                case 'h':
                case 'K':
                    code.append( count >= 2 ? "hh" : "h" );
                    break;
                case 'm':
                    code.append( count >= 2 ? "mm" : "m" );
                    break;
                case 's':
                    code.append( count >= 2 ? "ss" : "s" );
                    break;
                case 'a':
                    code.append( "AM/PM" );
                    break;
                case 'z':
                case 'Z':
                case 'X':
                case 'G':
                    // time zones and eras have no Excel code
                    break;
                default:
                    // Other pattern letters have no Excel code and are dropped.
                    if( Character.isLetter( c ) ) {
                        break;
                    }
                    for( int k = 0; k < count; k++ ) {
                        // Common separators are written bare. Every other character is quoted so
                        // that Excel does not read it as a code.
                        code.append( c == ' ' || c == '.' || c == ',' || c == ':' || c == '/' || c == '-' ? String.valueOf( c ) : quote( String.valueOf( c ) ) );
                    }
                    break;
            }
            i += count;
        }
        // trim removes the space left before a dropped time zone or era, e.g. "h:mm:ss a z"
        // becomes "h:mm:ss AM/PM".
        return code.toString().trim();
    }

    /**
     * Quotes a text for a format code.
     *
     * @param text the text, may be null
     * @return the quoted text, empty for null or empty text
     */
    private static String quote( String text ) {
        if( text == null || text.isEmpty() ) {
            return "";
        }
        // A double quote inside the text would end the literal early, so it is removed: a"b
        // becomes "ab".
        return '"' + text.replace( "\"", "" ) + '"';
    }
}
