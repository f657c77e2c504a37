package com.inet.report.formula.number;

import java.math.BigDecimal;

/**
 * A number of the formula language: a double value that is a plain number or a currency amount.
 */
public class NumberConverter extends Number implements Comparable<NumberConverter> {

    private double value;

    private final boolean currency;

    /**
     * @param value the value
     * @param currency true for a currency amount
     */
    private NumberConverter( double value, boolean currency ) {
        this.value = value;
        this.currency = currency;
    }

    /**
     * Create a number.
     *
     * @param value the value
     * @param currency true for a currency amount
     * @return the number
     */
    public static NumberConverter fromDouble( double value, boolean currency ) {
        return new NumberConverter( value, currency );
    }

    /**
     * Create a number from another number.
     *
     * @param value the value
     * @param currency true for a currency amount
     * @return the number
     */
    public static NumberConverter fromNumber( Number value, boolean currency ) {
        return new NumberConverter( value.doubleValue(), currency );
    }

    /**
     * Create a number as a value of the formula language.
     *
     * @param value the value
     * @param currency true for a currency amount
     * @return the number
     */
    public static Object createNumber( double value, boolean currency ) {
        return new NumberConverter( value, currency );
    }

    /**
     * Create a number, e.g. read from a data file.
     *
     * @param value the value
     * @param currency true for a currency amount
     * @return the number
     */
    public static NumberConverter create( double value, boolean currency ) {
        return new NumberConverter( value, currency );
    }

    /**
     * Create a number, e.g. read from a data file.
     *
     * @param value the value
     * @param currency true for a currency amount
     * @return the number
     */
    public static Number toNumber( double value, boolean currency ) {
        return new NumberConverter( value, currency );
    }

    /**
     * Convert a number; a NumberConverter keeps its currency flag.
     *
     * @param value the number
     * @return the number
     */
    public static NumberConverter valueOf( Number value ) {
        if( value instanceof NumberConverter ) {
            // A NumberConverter is copied so that addInPlace on the result leaves the argument
            // unchanged. Any other Number becomes a plain, non-currency number.
            return ((NumberConverter)value).copy();
        }
        return new NumberConverter( value.doubleValue(), false );
    }

    /**
     * Convert a number.
     *
     * @param value the number
     * @param currency true for a currency amount
     * @return the number
     */
    public static NumberConverter valueOf( Number value, boolean currency ) {
        return new NumberConverter( value.doubleValue(), currency );
    }

    /**
     * @param value a value
     * @return true if the value is a number of the formula language
     */
    public static boolean isInstance( Object value ) {
        return value instanceof NumberConverter;
    }

    /**
     * @param value a value
     * @return true if the value is any number
     */
    public static boolean isNumeric( Object value ) {
        return value instanceof Number;
    }

    /**
     * @return true for a currency amount
     */
    public boolean isCurrency() {
        return currency;
    }

    /**
     * @return true if the value is zero
     */
    public boolean isZero() {
        // True for -0.0 as well, false for NaN.
        return value == 0;
    }

    /**
     * @return true if the value is zero
     */
    public boolean isZeroValue() {
        return isZero();
    }

    /**
     * @return a copy of this number
     */
    public NumberConverter copy() {
        return new NumberConverter( value, currency );
    }

    /**
     * Returns the sum of this and another number.
     *
     * @param other the other number
     * @return the new sum; a currency if one of both is a currency
     */
    public NumberConverter add( Number other ) {
        // Only a NumberConverter can carry the currency flag; any other Number counts as plain.
        boolean cur = currency || (other instanceof NumberConverter && ((NumberConverter)other).currency);
        return new NumberConverter( value + other.doubleValue(), cur );
    }

    /**
     * Returns the sum of this and another number.
     *
     * @param other the other number
     * @return the new sum
     */
    public NumberConverter add( NumberConverter other ) {
        return add( (Number)other );
    }

    /**
     * Add a number to this number.
     *
     * @param other the other number
     */
    public void addInPlace( Number other ) {
        // Changes this object and keeps its own currency flag, whatever the flag of the other
        // number.
        value += other.doubleValue();
    }

    @Override
    public int compareTo( NumberConverter other ) {
        // Ignores the currency flag, so a currency amount and a plain number of the same value
        // compare as 0 although equals is false.
        return Double.compare( value, other.value );
    }

    @Override
    public int intValue() {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Values beyond the int
        // range clamp to its bounds, and NaN gives 0.
        return (int)value;
    }

    @Override
    public long longValue() {
        return (long)value;
    }

    @Override
    public float floatValue() {
        return (float)value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof NumberConverter && ((NumberConverter)obj).value == value && ((NumberConverter)obj).currency == currency;
    }

    @Override
    public int hashCode() {
        // Equal objects always have equal values, so hashing only the value keeps the equals
        // contract.
        return Double.hashCode( value );
    }

    @Override
    public String toString() {
        // Whole numbers below 1e15 in magnitude print without a fraction, so 3.0 gives "3" and
        // -0.0 gives "0", while 2.5 gives "2.5" and 1e20 gives "1.0E20". NaN fails the equality
        // and Infinity fails the bound, so both print as Double.toString does.
        if( value == Math.rint( value ) && Math.abs( value ) < 1e15 ) {
            return BigDecimal.valueOf( value ).toBigInteger().toString();
        }
        return Double.toString( value );
    }
}
