package com.inet.report.formula;

import com.inet.report.FormulaRange;
import com.inet.report.formula.ast.FormulaUtils;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Comparison, formatting and date grouping of the values of the formula language for a report.
 */
public class Collations {

    /** the condition of a group that groups each value */
    public static final int EACH_VALUE = 0;

    private final Locale locale;

    private final TimeZone timeZone;

    /**
     * Creates the collations of a report.
     *
     * @param locale the locale of the report, null for the default locale
     * @param timeZone the time zone of the report, null for the default time zone
     */
    public Collations( Locale locale, TimeZone timeZone ) {
        // Null falls back to the default locale and time zone once, at construction.
        this.locale = locale != null ? locale : Locale.getDefault();
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    /**
     * Returns a collator for the locale.
     *
     * @param locale the locale
     * @return a new collator
     */
    public static Collator getCollator( Locale locale ) {
        return Collator.getInstance( locale != null ? locale : Locale.getDefault() );
    }

    /**
     * @return a collator for the default locale
     */
    public static Collator getDefaultCollator() {
        return getCollator( Locale.getDefault() );
    }

    /**
     * Compare two values of the formula language.
     *
     * @param a the first value
     * @param b the second value
     * @return a negative number, zero or a positive number
     */
    public static int compare( Object a, Object b ) {
        return FormulaUtils.compare( a, b, false );
    }

    /**
     * Compare two values.
     *
     * @param a the first value
     * @param b the second value
     * @param ignoreCase true to compare strings case insensitive
     * @return a negative number, zero or a positive number
     */
    public int compare( Object a, Object b, boolean ignoreCase ) {
        return FormulaUtils.compare( a, b, ignoreCase );
    }

    /**
     * Compare two values; a value and its text compare equal, e.g. 5 and "5".
     *
     * @param a the first value
     * @param b the second value
     * @return a negative number, zero or a positive number
     */
    public static int compareValues( Object a, Object b ) {
        // Text comparison applies only when the classes differ and one side is a String, so 5 and
        // "5" compare equal; String.compareTo is ordinal, e.g. "10" sorts before "9".
        if( a != null && b != null && a.getClass() != b.getClass() && (a instanceof String || b instanceof String) ) {
            return String.valueOf( a ).compareTo( String.valueOf( b ) );
        }
        return FormulaUtils.compare( a, b, false );
    }

    /**
     * Format a value as text for the group names and the ToText of the engine.
     *
     * @param value the value
     * @param shortFormat true for the short format of dates
     * @return the text, null for null
     */
    public String formatValue( Object value, boolean shortFormat ) {
        if( value == null ) {
            return null;
        }
        if( value instanceof String ) {
            return (String)value;
        }
        if( value instanceof Number ) {
            NumberFormat format = FormatUtils.getNumberFormat( locale );
            // Currency values take the currency format of the locale; both formats get the double
            // value.
            if( FormulaUtils.typeOf( value ) == Evaluable.CURRENCY ) {
                format = NumberFormat.getCurrencyInstance( locale );
            }
            return format.format( ((Number)value).doubleValue() );
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? "True" : "False";
        }
        // Timestamp, java.sql.Date and Time all extend java.util.Date, so the plain Date check has
        // to stay last or all of them would get the date-and-time format.
        int style = shortFormat ? DateFormat.SHORT : DateFormat.MEDIUM;
        DateFormat format = null;
        if( value instanceof Timestamp ) {
            format = DateFormat.getDateTimeInstance( style, style, locale );
        } else if( value instanceof java.sql.Date ) {
            format = DateFormat.getDateInstance( style, locale );
        } else if( value instanceof Time ) {
            format = DateFormat.getTimeInstance( style, locale );
        } else if( value instanceof Date ) {
            format = DateFormat.getDateTimeInstance( style, style, locale );
        }
        if( format != null ) {
            format.setTimeZone( timeZone );
            return format.format( (Date)value );
        }
        if( value instanceof FormulaRange ) {
            return formatRange( (FormulaRange)value );
        }
        if( value instanceof Object[] ) {
            StringBuilder b = new StringBuilder();
            for( Object o : (Object[])value ) {
                if( b.length() > 0 ) {
                    b.append( ", " );
                }
                // Elements are formatted recursively, so nested arrays flatten into one comma
                // separated text.
                b.append( formatValue( o, shortFormat ) );
            }
            return b.toString();
        }
        return value.toString();
    }

    /**
     * Format a value as text.
     *
     * @param value the value
     * @param shortFormat true for the short format of dates
     * @return the text
     */
    public String format( Object value, boolean shortFormat ) {
        return formatValue( value, shortFormat );
    }

    /**
     * Format a range of dates as text, e.g. a month as "January 2024".
     *
     * @param range the range
     * @return the text or null if the range is not a whole month, quarter or year
     */
    public String formatRange( FormulaRange range ) {
        if( !(range.getFrom() instanceof Date) || !(range.getTo() instanceof Date) ) {
            return null;
        }
        Calendar from = calendar( (Date)range.getFrom() );
        Calendar to = calendar( (Date)range.getTo() );
        // Only ranges starting on the first of a month get a name; month end is from plus one
        // month minus one day, e.g. 2024-02-01 gives 2024-02-29.
        if( from.get( Calendar.DAY_OF_MONTH ) != 1 ) {
            return null;
        }
        Calendar end = (Calendar)from.clone();
        end.add( Calendar.MONTH, 1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );
        if( sameDay( end, to ) ) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat( "MMMM yyyy", locale );
            format.setTimeZone( timeZone );
            return format.format( from.getTime() );
        }
        end = (Calendar)from.clone();
        end.add( Calendar.YEAR, 1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );
        // A year must start in January and end on the day before the same date a year later, e.g.
        // 2024-01-01 to 2024-12-31 gives "2024".
        if( from.get( Calendar.MONTH ) == 0 && sameDay( end, to ) ) {
            return String.valueOf( from.get( Calendar.YEAR ) );
        }
        return null;
    }

    private static boolean sameDay( Calendar a, Calendar b ) {
        // Only the calendar day is compared, so a range end with a time of day still matches.
        return a.get( Calendar.YEAR ) == b.get( Calendar.YEAR ) && a.get( Calendar.DAY_OF_YEAR ) == b.get( Calendar.DAY_OF_YEAR );
    }

    private Calendar calendar( Date date ) {
        Calendar cal = Calendar.getInstance( timeZone, locale );
        cal.setTime( date );
        return cal;
    }

    /**
     * Convert a number or a text to a date. A number counts the days since 1899-12-30.
     *
     * @param value the value
     * @return the date, the value itself if it is a date, null if it can not be converted
     */
    public Date toDate( Object value ) {
        if( value instanceof Date ) {
            return (Date)value;
        }
        if( value instanceof Number ) {
            Calendar cal = Calendar.getInstance( timeZone, locale );
            cal.clear();
            // Month 11 is December because Calendar months count from 0; clear() first, so the
            // base is midnight.
            cal.set( 1899, 11, 30 );
            double days = ((Number)value).doubleValue();
            // Whole days first, then the fraction as milliseconds: 1.5 gives 1899-12-31 12:00;
            // with floor, -0.25 gives day -1 plus 0.75, i.e. 1899-12-29 18:00.
            cal.add( Calendar.DAY_OF_MONTH, (int)Math.floor( days ) );
            cal.add( Calendar.MILLISECOND, (int)Math.round( (days - Math.floor( days )) * 24 * 60 * 60 * 1000 ) );
            return new Timestamp( cal.getTimeInMillis() );
        }
        if( value instanceof String ) {
            String text = ((String)value).trim();
            try {
                // Texts longer than "yyyy-mm-dd" are read as timestamps; replacing 'T' lets ISO
                // text such as 2024-01-05T10:00:00 parse.
                if( text.length() > 10 ) {
                    return Timestamp.valueOf( text.replace( 'T', ' ' ) );
                }
                return java.sql.Date.valueOf( text );
            } catch( IllegalArgumentException e ) {
                try {
                    // Fallback: the short date format of the locale in the report time zone; only
                    // a ParseException gives null.
                    DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                    format.setTimeZone( timeZone );
                    return new java.sql.Date( format.parse( text ).getTime() );
                } catch( java.text.ParseException pe ) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first and the last moment of the date group of the value.
     *
     * @param condition the group condition: 0 each value, 1 daily, 2 weekly, 3 biweekly, 4 semimonthly, 5 monthly, 6
     *            quarterly, 7 semiannually, 8 annually, 9 by second, 10 by minute, 11 by hour, 12 by AM/PM
     * @param value the date
     * @return the start and the end of the group
     */
    public Date[] getDateRange( int condition, Object value ) {
        Date date = toDate( value );
        if( date == null ) {
            // A value that can not be converted gives two nulls, never a null array.
            return new Date[] { null, null };
        }
        Calendar start = calendar( date );
        int field;
        int amount = 1;
        switch( condition ) {
            case 1:
                truncate( start, Calendar.DAY_OF_MONTH );
                field = Calendar.DAY_OF_MONTH;
                break;
            case 2:
            case 3:
                truncate( start, Calendar.DAY_OF_MONTH );
                start.set( Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() );
                // Setting DAY_OF_WEEK can move forward past the date; one week back keeps the
                // start not later than the value.
                if( start.getTime().after( date ) ) {
                    start.add( Calendar.WEEK_OF_YEAR, -1 );
                }
                // Biweekly groups begin on a week with an odd WEEK_OF_YEAR; a start in an even
                // week moves back one week. Week numbers follow the first day of week of the
                // locale.
                if( condition == 3 && start.get( Calendar.WEEK_OF_YEAR ) % 2 == 0 ) {
                    start.add( Calendar.WEEK_OF_YEAR, -1 );
                }
                field = Calendar.WEEK_OF_YEAR;
                amount = condition == 3 ? 2 : 1;
                break;
            case 4: {
                truncate( start, Calendar.DAY_OF_MONTH );
                // Semimonthly halves are days 1 to 15 and 16 to the month end; the end is computed
                // here because the halves differ in length, e.g. 2024-02-20 gives 02-16 00:00 to
                // 02-29 23:59:59.999.
                boolean second = start.get( Calendar.DAY_OF_MONTH ) > 15;
                start.set( Calendar.DAY_OF_MONTH, second ? 16 : 1 );
                Calendar end = (Calendar)start.clone();
                if( second ) {
                    end.set( Calendar.DAY_OF_MONTH, 1 );
                    end.add( Calendar.MONTH, 1 );
                } else {
                    end.set( Calendar.DAY_OF_MONTH, 16 );
                }
                end.add( Calendar.MILLISECOND, -1 );
                return new Date[] { new Timestamp( start.getTimeInMillis() ), new Timestamp( end.getTimeInMillis() ) };
            }
            case 5:
                truncate( start, Calendar.DAY_OF_MONTH );
                start.set( Calendar.DAY_OF_MONTH, 1 );
                field = Calendar.MONTH;
                break;
            case 6:
            case 7:
                truncate( start, Calendar.DAY_OF_MONTH );
                start.set( Calendar.DAY_OF_MONTH, 1 );
                amount = condition == 6 ? 3 : 6;
                // Integer division rounds the 0-based month down to the first month of its quarter
                // or half, e.g. August (7) / 3 * 3 = 6, July.
                start.set( Calendar.MONTH, start.get( Calendar.MONTH ) / amount * amount );
                field = Calendar.MONTH;
                break;
            case 8:
                truncate( start, Calendar.DAY_OF_MONTH );
                start.set( Calendar.DAY_OF_YEAR, 1 );
                field = Calendar.YEAR;
                break;
            case 9:
                start.set( Calendar.MILLISECOND, 0 );
                field = Calendar.SECOND;
                break;
            case 10:
                start.set( Calendar.MILLISECOND, 0 );
                start.set( Calendar.SECOND, 0 );
                field = Calendar.MINUTE;
                break;
            case 11:
                start.set( Calendar.MILLISECOND, 0 );
                start.set( Calendar.SECOND, 0 );
                start.set( Calendar.MINUTE, 0 );
                field = Calendar.HOUR_OF_DAY;
                break;
            case 12:
                truncate( start, Calendar.DAY_OF_MONTH );
                // The hour comes from a fresh calendar because start is already at midnight.
                if( calendar( date ).get( Calendar.HOUR_OF_DAY ) >= 12 ) {
                    start.set( Calendar.HOUR_OF_DAY, 12 );
                }
                field = Calendar.HOUR_OF_DAY;
                amount = 12;
                break;
            default:
                // Condition 0 and any unknown condition give a range of just the date itself.
                return new Date[] { date, date };
        }
        // The end is start plus one group minus one millisecond, the last moment inside the group,
        // e.g. hour 10:00 gives 10:59:59.999.
        Calendar end = (Calendar)start.clone();
        end.add( field, amount );
        end.add( Calendar.MILLISECOND, -1 );
        return new Date[] { new Timestamp( start.getTimeInMillis() ), new Timestamp( end.getTimeInMillis() ) };
    }

    private static void truncate( Calendar cal, int field ) {
        // Sets the time to midnight of the same day in the time zone of the calendar.
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * Returns the keys of the date group of a value: the start of the group and its end.
     *
     * @param condition the group condition, see {@link #getDateRange(int, Object)}
     * @param value the value
     * @return the keys, the first key identifies the group
     */
    public Object[] computeGroupKeys( int condition, Object value ) {
        Date[] range = getDateRange( condition, value );
        return new Object[] { range[0], range[1] };
    }
}
