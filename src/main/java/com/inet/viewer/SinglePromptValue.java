package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * A prompt value with a single value, e.g. a number, a string or a date.
 */
@PublicApi
@JsonData
public class SinglePromptValue extends PromptValue {

    private static final long serialVersionUID = 1L;

    /** The value types of the prompts, the low 7 bits of the type. */
    private static final int  NUMBER           = 6, CURRENCY = 7, BOOLEAN = 8, DATE = 9, TIME = 10, STRING = 11, BINARY = 14,
                    DATETIME = 15;

    private Object            value;

    /**
     * Creates a value with the initial value of the type: 0 for numbers, false for booleans, an empty string
     * for strings and no value for the others.
     *
     * @param type the technical type of this parameter
     */
    public SinglePromptValue( int type ) {
        super( type );
    }

    /**
     * Sets the value.
     *
     * @param value the value, can be null
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void initValue() {
        // The % 128 keeps only the low 7 bits of a non-negative type, so flagged types share the
        // same case. For example, 137 = 128 + 9 is handled as DATE.
        switch( getType() % 128 ) {
            case NUMBER:
            case CURRENCY:
                value = Double.valueOf( 0 );
                break;
            case BOOLEAN:
                value = Boolean.FALSE;
                break;
            case STRING:
                value = "";
                break;
            default:
                // dates, times and binaries have no initial value
                value = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getValueString() {
        // A missing value shows the localized "none" text, whatever the type.
        if( value == null ) {
            return Messages.getMsg( "prompt.none" );
        }
        switch( getType() % 128 ) {
            case NUMBER:
            case CURRENCY:
                // A value that doesn't fit the type, such as a string in a number prompt, is shown
                // with toString instead of failing.
                return value instanceof Number ? NUMBERFORMAT.format( value ) : value.toString();
            case DATE:
                return value instanceof Date ? DATEFORMAT.format( value ) : value.toString();
            case TIME:
                return value instanceof Date ? TIMEFORMAT.format( value ) : value.toString();
            case DATETIME:
                return value instanceof Date ? DATETIMEFORMAT.format( value ) : value.toString();
            default:
                return value.toString();
        }
    }

    /**
     * The value as formula text, e.g. <code>12.5</code>, <code>"abc"</code> or <code>Date(2024,1,31)</code>;
     * "null" if there is no value.
     *
     * {@inheritDoc}
     */
    @Override
    public String getStringRepresentation() {
        if( value == null ) {
            return "null";
        }
        // BigDecimal gives plain text with no exponent and no trailing zeros: 12.50 gives "12.5"
        // and 1e7 gives "10000000". Floats are widened first, so 0.1f becomes 0.10000000149011612.
        if( value instanceof Double || value instanceof Float ) {
            return BigDecimal.valueOf( ( (Number)value ).doubleValue() ).stripTrailingZeros().toPlainString();
        }
        if( value instanceof BigDecimal ) {
            return ( (BigDecimal)value ).toPlainString();
        }
        if( value instanceof Number || value instanceof Boolean ) {
            return value.toString();
        }
        if( value instanceof Date ) {
            Calendar cal = Calendar.getInstance();
            cal.setTime( (Date)value );
            // Calendar uses the default time zone, and its months count from 0, hence the + 1. For
            // example, 31 January 2024 gives "2024,1,31".
            String date = cal.get( Calendar.YEAR ) + "," + ( cal.get( Calendar.MONTH ) + 1 ) + "," + cal.get( Calendar.DAY_OF_MONTH );
            String time = cal.get( Calendar.HOUR_OF_DAY ) + "," + cal.get( Calendar.MINUTE ) + "," + cal.get( Calendar.SECOND );
            // A Date in any type other than DATE or TIME, including DATETIME, becomes
            // DateTime(...).
            switch( getType() % 128 ) {
                case DATE:
                    return "Date(" + date + ")";
                case TIME:
                    return "Time(" + time + ")";
                default:
                    return "DateTime(" + date + "," + time + ")";
            }
        }
        // Only a byte array in a BINARY prompt is Base64-encoded. Any other value falls through to
        // a quoted string.
        if( getType() % 128 == BINARY && value instanceof byte[] ) {
            return java.util.Base64.getEncoder().encodeToString( (byte[])value );
        }
        // Inner quotes are doubled, so ab"c gives "ab""c".
        return '"' + value.toString().replace( "\"", "\"\"" ) + '"';
    }

    /**
     * The value in the type of JDBC: dates, times and timestamps of java.sql.
     *
     * {@inheritDoc}
     */
    @Override
    public Object getSQLTypedValue() {
        // Only Date values are converted, and the prompt type picks the SQL class. A java.sql.Date
        // is also a Date, so it is rebuilt from its milliseconds. All other values are returned
        // unchanged.
        if( value instanceof Date ) {
            long time = ( (Date)value ).getTime();
            switch( getType() % 128 ) {
                case DATE:
                    return new java.sql.Date( time );
                case TIME:
                    return new java.sql.Time( time );
                default:
                    return new java.sql.Timestamp( time );
            }
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof SinglePromptValue ) {
            SinglePromptValue other = (SinglePromptValue)obj;
            // This compares the full type, not just the low 7 bits, so 9 and 137 are not equal.
            return java.util.Objects.equals( value, other.value ) && getType() == other.getType()
                && java.util.Objects.equals( getDescription(), other.getDescription() ) && isOnlyDescription() == other.isOnlyDescription();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The description-only flag is left out. Equal objects still hash alike, because these
        // fields are a subset of those that equals compares.
        return java.util.Objects.hash( value, Integer.valueOf( getType() ), getDescription() );
    }
}
