package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.formula.Evaluable;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts prompt values to the formula text that the engine reads back as a prompt value, and
 * checks values against the value type of a prompt.
 */
@InternalApi
public class PromptUtils {

    /**
     * The bits of a value type that are the type itself; higher bits mark ranges and arrays.
     */
    private static final int TYPE_MASK = 0x7F;

    /**
     * Checks whether a value fits the value type of a prompt. Null, formulas and unknown types
     * fit always; the elements of an array and the limits of a range are checked each.
     *
     * @param value the value
     * @param type the value type, can have the range and array bits
     * @return true if the value fits
     */
    public static boolean checkValueType( Object value, int type ) {
        // Arrays are checked element by element before the null test, so an empty array always
        // fits.
        if( value instanceof Object[] ) {
            for( Object v : (Object[])value ) {
                if( !checkValueType( v, type ) ) {
                    return false;
                }
            }
            return true;
        }
        // An open limit is null and so fits.
        if( value instanceof FormulaRange ) {
            FormulaRange range = (FormulaRange)value;
            return checkValueType( range.getFrom(), type ) && checkValueType( range.getTo(), type );
        }
        // Formulas are only evaluated later, so their type cannot be checked here.
        if( value == null || value instanceof Evaluable ) {
            return true;
        }
        // The mask strips the range and array bits. Unknown types always fit.
        switch( type & TYPE_MASK ) {
            case Field.NUMBER:
            case Field.CURRENCY:
                return value instanceof Number;
            case Field.BOOLEAN:
                return value instanceof Boolean;
            case Field.DATE:
            case Field.TIME:
            case Field.DATETIME:
                return value instanceof Date;
            case Field.STRING:
                return value instanceof String;
            case Field.BINARY:
                return value instanceof byte[];
            default:
                return true;
        }
    }

    /**
     * Converts the value of a prompt to formula text, e.g. <code>"abc"</code>, <code>12.5</code>,
     * <code>Date(2024,1,31)</code>, <code>[1, 2]</code> or <code>1 to 5</code>.
     *
     * @param value the value, not null
     * @param type the value type of the prompt
     * @return the formula text
     */
    public static String defaultPrompt( Object value, int type ) {
        if( value instanceof Object[] ) {
            StringBuilder builder = new StringBuilder( "[" );
            for( Object v : (Object[])value ) {
                if( builder.length() > 1 ) {
                    builder.append( ", " );
                }
                builder.append( defaultPrompt( v, type ) );
            }
            return builder.append( ']' ).toString();
        }
        if( value instanceof FormulaRange ) {
            FormulaRange range = (FormulaRange)value;
            // A trailing underscore marks an excluded limit. A missing from with an excluded to of
            // 5 gives "upto_ 5".
            if( range.getFrom() == null ) {
                return ( range.isHighLimitIncluded() ? "upto " : "upto_ " ) + defaultPrompt( range.getTo(), type );
            }
            if( range.getTo() == null ) {
                return ( range.isLowLimitIncluded() ? "upfrom " : "upfrom_ " ) + defaultPrompt( range.getFrom(), type );
            }
            // The underscore sits on the side of an excluded limit: 1 and 5, both excluded, give
            // "1 _to_ 5".
            return defaultPrompt( range.getFrom(), type ) + ( range.isLowLimitIncluded() ? " " : " _" ) + "to"
                + ( range.isHighLimitIncluded() ? " " : "_ " ) + defaultPrompt( range.getTo(), type );
        }
        if( value instanceof Double || value instanceof Float ) {
            // Trailing zeros are dropped and no exponent is written: 12.50 gives "12.5" and 1e20
            // gives twenty digits. A Float is widened first, so 0.1f gives 0.10000000149011612.
            return BigDecimal.valueOf( ((Number)value).doubleValue() ).stripTrailingZeros().toPlainString();
        }
        if( value instanceof BigDecimal ) {
            return ((BigDecimal)value).toPlainString();
        }
        if( value instanceof Number || value instanceof Boolean ) {
            return value.toString();
        }
        if( value instanceof Date ) {
            // The fields are read in the default time zone. MONTH counts from 0, hence the +1: 31
            // January 2024 gives Date(2024,1,31).
            Calendar cal = Calendar.getInstance();
            cal.setTime( (Date)value );
            String date = cal.get( Calendar.YEAR ) + "," + (cal.get( Calendar.MONTH ) + 1) + "," + cal.get( Calendar.DAY_OF_MONTH );
            String time = cal.get( Calendar.HOUR_OF_DAY ) + "," + cal.get( Calendar.MINUTE ) + "," + cal.get( Calendar.SECOND );
            // DATETIME and every other type get the DateTime form.
            switch( type & TYPE_MASK ) {
                case Field.DATE:
                    return "Date(" + date + ")";
                case Field.TIME:
                    return "Time(" + time + ")";
                default:
                    return "DateTime(" + date + "," + time + ")";
            }
        }
        if( value instanceof byte[] ) {
            // Binary values are written as Base64 without quotes.
            return Base64.getEncoder().encodeToString( (byte[])value );
        }
        // Strings and any other objects are quoted, with embedded quotes doubled: a"b gives
        // "a""b".
        return '"' + value.toString().replace( "\"", "\"\"" ) + '"';
    }

    /**
     * Converts the default values of a prompt to formula text.
     *
     * @param values the default values
     * @param type the value type of the prompt
     * @return the formula texts, null for a null value
     * @see #defaultPrompt(Object, int)
     */
    public static String[] defaultPromptValues( Object[] values, int type ) {
        String[] result = new String[values.length];
        for( int i = 0; i < values.length; i++ ) {
            // Null default values stay null instead of being converted.
            result[i] = values[i] == null ? null : defaultPrompt( values[i], type );
        }
        return result;
    }

    /**
     * Converts a value to a prompt key that the engine evaluates back to the value, e.g.
     * <code>formula:12.5</code>.
     *
     * @param value the value, not null
     * @param type the value type of the prompt
     * @return the key
     */
    public static String parsePrompt( Object value, int type ) {
        return "formula:" + defaultPrompt( value, type );
    }
}
