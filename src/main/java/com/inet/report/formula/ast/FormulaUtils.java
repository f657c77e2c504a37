package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.formula.operand.OperandKind;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Value helpers of the formula nodes: the type of values, conversions, comparison and errors.
 */
public class FormulaUtils {

    /**
     * Evaluate an operand of an operator or a function. A null value is treated by the null behavior of the
     * formula: replaced by the default value of the type (behavior 1) or the formula is aborted (behavior 0 and 2).
     *
     * @param node the operand
     * @param position the position for errors
     * @param type the expected type
     * @param context the context
     * @return the value, never the null literal
     * @throws ReportException if the evaluation fails
     */
    static Object evaluateOperand( Evaluable node, SourcePosition position, int type, FormulaContext context ) throws ReportException {
        Object value = EvalHelper.evaluate( node, EvalHelper.prepare( node, position ), type, context );
        // Null is checked after evaluate has already mapped the null literal to null. The null
        // keyword (kind 2400) and a null node both pass through as null.
        if( value == null && node != null && !(node instanceof ConstantEvaluable && ((ConstantEvaluable)node).getKind() == 2400) ) {
            // Without a context the behavior is 0, which aborts the formula.
            int behavior = context != null ? context.getNullBehavior() : 0;
            if( behavior == 1 ) {
                // A type of 0 or less means no expected type, so the node's own type selects the
                // default value.
                int t = type > 0 ? type : node.getValueType( context );
                // allowUnknown is true, so a type without a default yields null instead of an
                // error.
                return EvalHelper.defaultValue( t, position, true, context );
            }
            if( behavior == 2 ) {
                // Behavior 2 reports an error. Any other behavior, including 0 and unknown values,
                // aborts with a warning naming the current formula.
                throw nullValueError( position );
            }
            throw NullAbortException.newError( ReportErrorCode.WarningOnNullAbort, position, EvalHelper.currentFormulaName( context ) );
        }
        return value;
    }

    /**
     * Create the error for a null value that is not allowed.
     *
     * @param position the position
     * @return the exception
     */
    static FormulaException nullValueError( SourcePosition position ) {
        return FormulaException.create( ReportErrorCode.NoDefaultAvailable, position );
    }

    /**
     * Create the error for a value that has no SQL form.
     *
     * @return the exception
     */
    static FormulaException unsupportedSql() {
        return EvalHelper.createSqlNotSupported( null );
    }

    /**
     * Create a type mismatch error.
     *
     * @param index the 1-based index of the operand
     * @param expected the expected types
     * @param found the found type
     * @param position the position
     * @param node the node with the error
     * @param kind the kind of the operand
     * @return the exception
     */
    static FormulaException typeMismatch( int index, int[] expected, int found, SourcePosition position, Evaluable node, OperandKind kind ) {
        StringBuilder exp = new StringBuilder();
        for( int i = 0; expected != null && i < expected.length; i++ ) {
            if( i > 0 ) {
                exp.append( ", " );
            }
            exp.append( FormulaEngine.getValueTypeString( expected[i] ) );
        }
        return FormulaException.create( ReportErrorCode.FunctionTypeRequired, position, kind + " " + index, exp.toString(), FormulaEngine.getValueTypeString( found ) );
    }

    /**
     * Returns the value type of a value.
     *
     * @param value the value
     * @return the type, 0 if null or unknown
     */
    public static int typeOf( Object value ) {
        if( value == null ) {
            return 0;
        }
        if( value instanceof Boolean ) {
            return Evaluable.BOOLEAN;
        }
        // This is checked before the general Number case so that a currency value is not typed as
        // NUMBER.
        if( value instanceof NumberConverter ) {
            return ((NumberConverter)value).isCurrency() ? Evaluable.CURRENCY : Evaluable.NUMBER;
        }
        if( value instanceof Number ) {
            return Evaluable.NUMBER;
        }
        if( value instanceof String ) {
            return Evaluable.STRING;
        }
        // Timestamp, java.sql.Date and Time are tested before java.util.Date. A plain
        // java.util.Date is then typed as DATETIME.
        if( value instanceof Timestamp ) {
            return Evaluable.DATETIME;
        }
        if( value instanceof java.sql.Date ) {
            return Evaluable.DATE;
        }
        if( value instanceof Time ) {
            return Evaluable.TIME;
        }
        if( value instanceof java.util.Date ) {
            return Evaluable.DATETIME;
        }
        if( value instanceof byte[] ) {
            return Evaluable.BINARY;
        }
        if( value instanceof FormulaRange ) {
            FormulaRange r = (FormulaRange)value;
            // A range takes its type from the lower bound, or from the upper bound if the lower
            // one is null. With both null the result is just RANGE.
            int t = typeOf( r.getFrom() != null ? r.getFrom() : r.getTo() );
            return t | Evaluable.RANGE;
        }
        if( value instanceof Object[] ) {
            Object[] arr = (Object[])value;
            for( Object o : arr ) {
                // The first non-null element decides, e.g. {null, "a"} gives STRING | ARRAY. An
                // empty or all-null array gives ARRAY alone.
                int t = typeOf( o );
                if( t != 0 ) {
                    return t | Evaluable.ARRAY;
                }
            }
            return Evaluable.ARRAY;
        }
        return Evaluable.OBJECT;
    }

    /**
     * Whether the type is a number or currency type.
     *
     * @param type the type
     * @return true for number and currency
     */
    static boolean isNumeric( int type ) {
        // This is exact equality, so a type carrying the ARRAY or RANGE flag is not numeric.
        return type == Evaluable.NUMBER || type == Evaluable.CURRENCY;
    }

    /**
     * Whether the type is a date, time or date time type.
     *
     * @param type the type
     * @return true for the date types
     */
    static boolean isDateType( int type ) {
        return type == Evaluable.DATE || type == Evaluable.TIME || type == Evaluable.DATETIME;
    }

    /**
     * Convert a value to a double.
     *
     * @param value a number, a boolean or a numeric string
     * @return the double value, 0 for null
     */
    static double toDouble( Object value ) {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        if( value instanceof String ) {
            try {
                // The text is trimmed before parsing, e.g. " 2.5 " gives 2.5. Text that does not
                // parse, such as "abc", gives 0.
                return Double.parseDouble( ((String)value).trim() );
            } catch( NumberFormatException e ) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Convert a value to a boolean.
     *
     * @param value the value
     * @return the boolean value, false for null
     */
    static boolean toBoolean( Object value ) {
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue();
        }
        if( value instanceof Number ) {
            return ((Number)value).doubleValue() != 0;
        }
        if( value instanceof String ) {
            // Only "true" or "yes", in any case, are true. The string "1" gives false.
            return "true".equalsIgnoreCase( ((String)value).trim() ) || "yes".equalsIgnoreCase( ((String)value).trim() );
        }
        return false;
    }

    /**
     * Create the number result of an operation.
     *
     * @param value the double value
     * @param currency true for a currency result
     * @return the number
     */
    static Number number( double value, boolean currency ) {
        return NumberConverter.fromDouble( value, currency );
    }

    /**
     * Whether the value is a currency value.
     *
     * @param value the value
     * @return true for a currency number
     */
    static boolean isCurrency( Object value ) {
        return value instanceof NumberConverter && ((NumberConverter)value).isCurrency();
    }

    /**
     * Returns the milliseconds of a date value.
     *
     * @param value a date
     * @return the time in milliseconds
     */
    static long millis( Object value ) {
        // The value must be a java.util.Date, or the cast throws ClassCastException.
        return ((java.util.Date)value).getTime();
    }

    /**
     * Create a calendar for a date value.
     *
     * @param value the date
     * @return the calendar
     */
    static Calendar calendar( java.util.Date value ) {
        Calendar cal = Calendar.getInstance();
        cal.setTime( value );
        return cal;
    }

    /**
     * Create a date value of the given type from a calendar.
     *
     * @param cal the calendar
     * @param type the type DATE, TIME or DATETIME
     * @return the value
     */
    static java.util.Date toDateValue( Calendar cal, int type ) {
        switch( type ) {
            case Evaluable.DATE:
                // DATE truncates the value to midnight in the default time zone of
                // Calendar.getInstance.
                cal.set( Calendar.HOUR_OF_DAY, 0 );
                cal.set( Calendar.MINUTE, 0 );
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MILLISECOND, 0 );
                return new java.sql.Date( cal.getTimeInMillis() );
            case Evaluable.TIME:
                // TIME keeps the time of day and moves the day to the start of 1970 (month index
                // 0), so only the time part varies.
                cal.set( 1970, 0, 1 );
                return new Time( cal.getTimeInMillis() );
            default:
                return new Timestamp( cal.getTimeInMillis() );
        }
    }

    /**
     * Compare two values of the formula language. Numbers compare by value, strings by text, dates by time,
     * false is less than true. A null value is less than any other value.
     *
     * @param a the first value
     * @param b the second value
     * @param ignoreCase if strings are compared case insensitive
     * @return a negative number, zero or a positive number
     */
    public static int compare( Object a, Object b, boolean ignoreCase ) {
        // The same instance, or both null, compares equal. A null is below every other value.
        if( a == b ) {
            return 0;
        }
        if( a == null ) {
            return -1;
        }
        if( b == null ) {
            return 1;
        }
        if( a instanceof Number && b instanceof Number ) {
            // All numbers, currency included, compare by their double values.
            return Double.compare( ((Number)a).doubleValue(), ((Number)b).doubleValue() );
        }
        if( a instanceof String && b instanceof String ) {
            return ignoreCase ? ((String)a).compareToIgnoreCase( (String)b ) : ((String)a).compareTo( (String)b );
        }
        if( a instanceof java.util.Date && b instanceof java.util.Date ) {
            // Two Time values compare by time of day only, ignoring any date part. A Time against
            // another date type compares full milliseconds.
            if( a instanceof Time && b instanceof Time ) {
                return Long.compare( timeOfDay( (java.util.Date)a ), timeOfDay( (java.util.Date)b ) );
            }
            return Long.compare( ((java.util.Date)a).getTime(), ((java.util.Date)b).getTime() );
        }
        if( a instanceof Boolean && b instanceof Boolean ) {
            return Boolean.compare( ((Boolean)a).booleanValue(), ((Boolean)b).booleanValue() );
        }
        if( a instanceof Object[] && b instanceof Object[] ) {
            Object[] x = (Object[])a;
            Object[] y = (Object[])b;
            // Arrays compare element by element, then the shorter array comes first, e.g. {1, 2}
            // before {1, 2, 3}.
            for( int i = 0; i < Math.min( x.length, y.length ); i++ ) {
                int c = compare( x[i], y[i], ignoreCase );
                if( c != 0 ) {
                    return c;
                }
            }
            return Integer.compare( x.length, y.length );
        }
        // Between a number and a boolean, true counts as 1 and false as 0, so 1 equals true.
        if( a instanceof Number && b instanceof Boolean || a instanceof Boolean && b instanceof Number ) {
            return Double.compare( toDouble( a ), toDouble( b ) );
        }
        // Any other mix of types, e.g. a String against a Date, compares by the text of toString.
        return a.toString().compareTo( b.toString() );
    }

    /**
     * Returns the milliseconds since midnight of a time value.
     *
     * @param date the time
     * @return the milliseconds of the day
     */
    static long timeOfDay( java.util.Date date ) {
        Calendar cal = calendar( date );
        // For example, 13:05:02.250 gives ((13*60 + 5)*60 + 2)*1000 + 250 = 47,102,250 ms.
        return ((cal.get( Calendar.HOUR_OF_DAY ) * 60L + cal.get( Calendar.MINUTE )) * 60L + cal.get( Calendar.SECOND )) * 1000L
               + cal.get( Calendar.MILLISECOND );
    }

    /**
     * Whether a value lies in a range or equals one of the values of an array.
     *
     * @param value the value
     * @param container a range, an array of values and ranges, or a single value
     * @param ignoreCase if strings are compared case insensitive
     * @return true if the value is contained
     */
    static boolean contains( Object value, Object container, boolean ignoreCase ) {
        if( container instanceof FormulaRange ) {
            // A range decides containment itself, with the same case flag.
            return ((FormulaRange)container).contains( value, ignoreCase );
        }
        if( container instanceof Object[] ) {
            for( Object o : (Object[])container ) {
                // Elements are checked recursively, so an array can mix values, ranges and nested
                // arrays.
                if( contains( value, o, ignoreCase ) ) {
                    return true;
                }
            }
            return false;
        }
        // A null value or null element never matches. Equality uses compare, so 1 matches true,
        // and string case follows ignoreCase.
        return value != null && container != null && compare( value, container, ignoreCase ) == 0;
    }
}
