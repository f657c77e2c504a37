package com.inet.report.util;

import com.inet.annotations.InternalApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The number format of a value element: decimals with rounding, thousands and decimal separators,
 * the display of negative values and of a currency symbol, and the text of a zero value.
 */
@InternalApi
public class PatternNumberFormat extends NumberFormat {

    private final boolean suppressIfZero;

    private final int     negativeType;

    private final boolean useThousandsSeparator;

    private final boolean useLeadingZero;

    private final int     decimals;

    private final int     rounding;

    private final int     roundingMode;

    private final int     currencySymbolType;

    private final int     currencyPosition;

    private final String  thousandsSymbol;

    private final String  decimalSymbol;

    private final String  currencySymbol;

    private final String  currencySeparator;

    private final String  zeroValueString;

    private final boolean reverseSign;

    private char          zeroDigit = '0';

    /**
     * @param suppressIfZero true if a zero value is printed as empty text
     * @param negativeType 0 no sign, 1 leading minus, 2 trailing minus, 3 parentheses
     * @param useThousandsSeparator true if the thousands are separated
     * @param useLeadingZero true if a value below 1 gets a zero before the decimal separator
     * @param decimals the count of decimal places
     * @param rounding the rounding position as power of ten, -2 rounds to hundredths
     * @param roundingMode the rounding mode as {@link BigDecimal} rounding constant
     * @param currencySymbolType 0 for no currency symbol
     * @param currencyPosition 0 symbol before the sign, 1 sign before the symbol, 2 symbol after the
     *            value, 3 symbol after the sign
     * @param thousandsSymbol the thousands separator
     * @param decimalSymbol the decimal separator
     * @param currencySymbol the currency symbol
     * @param currencySeparator the text between the currency symbol and the value
     * @param zeroValueString the text of a zero value, null for the formatted zero
     * @param reverseSign true if the sign is reversed for display
     */
    public PatternNumberFormat( boolean suppressIfZero, int negativeType, boolean useThousandsSeparator, boolean useLeadingZero,
                                int decimals, int rounding, int roundingMode, int currencySymbolType, int currencyPosition,
                                String thousandsSymbol, String decimalSymbol, String currencySymbol, String currencySeparator,
                                String zeroValueString, boolean reverseSign ) {
        this.suppressIfZero = suppressIfZero;
        this.negativeType = negativeType;
        this.useThousandsSeparator = useThousandsSeparator;
        this.useLeadingZero = useLeadingZero;
        // Negative decimal counts are treated as zero.
        this.decimals = Math.max( 0, decimals );
        this.rounding = rounding;
        this.roundingMode = roundingMode;
        // A null or empty symbol forces type 0, so the currency branches never append a null
        // symbol.
        this.currencySymbolType = currencySymbol == null || currencySymbol.isEmpty() ? 0 : currencySymbolType;
        this.currencyPosition = currencyPosition;
        this.thousandsSymbol = thousandsSymbol == null ? "" : thousandsSymbol;
        this.decimalSymbol = decimalSymbol == null ? "." : decimalSymbol;
        this.currencySymbol = currencySymbol;
        this.currencySeparator = currencySeparator == null ? "" : currencySeparator;
        this.zeroValueString = zeroValueString;
        this.reverseSign = reverseSign;
    }

    /**
     * The text between the currency symbol and the value.
     *
     * @return the separator
     */
    public String getCurrencySeparator() {
        return currencySeparator;
    }

    /**
     * Sets the digit zero; the other digits follow it, e.g. '\u0660' for Arabic-Indic digits.
     *
     * @param zeroDigit the digit zero
     */
    void setZeroDigit( char zeroDigit ) {
        this.zeroDigit = zeroDigit;
    }

    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
        // BigDecimal cannot hold NaN or infinity, so these are appended as Double text.
        if( Double.isNaN( number ) || Double.isInfinite( number ) ) {
            return toAppendTo.append( number );
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 and not its binary
        // expansion.
        return format( BigDecimal.valueOf( number ), toAppendTo );
    }

    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
        return format( BigDecimal.valueOf( number ), toAppendTo );
    }

    @Override
    public StringBuffer format( Object number, StringBuffer toAppendTo, FieldPosition pos ) {
        if( number instanceof BigDecimal ) {
            return format( (BigDecimal)number, toAppendTo );
        }
        // Other numbers go through NumberFormat, which hands them to the long or the double
        // overload.
        return super.format( number, toAppendTo, pos );
    }

    private StringBuffer format( BigDecimal value, StringBuffer out ) {
        // The sign is reversed before rounding, so directional modes such as FLOOR act on the
        // value that is shown.
        if( reverseSign ) {
            value = value.negate();
        }
        // This rounds to the power-of-ten position first, then fixes the scale to decimals. For
        // example, 12.345 with rounding -1, 2 decimals and HALF_UP becomes 12.3 and then 12.30.
        // RoundingMode.valueOf throws for constants outside 0 to 7.
        value = value.setScale( -rounding, RoundingMode.valueOf( roundingMode ) ).setScale( decimals, RoundingMode.valueOf( roundingMode ) );
        // The zero test comes after rounding, so -0.004 with 2 decimals counts as zero and gets no
        // sign.
        if( value.signum() == 0 ) {
            if( suppressIfZero ) {
                return out;
            }
            if( zeroValueString != null ) {
                return out.append( zeroValueString );
            }
        }
        boolean negative = value.signum() < 0;
        String plain = value.abs().toPlainString();
        int dot = plain.indexOf( '.' );
        String integer = dot < 0 ? plain : plain.substring( 0, dot );
        String fraction = dot < 0 ? "" : plain.substring( dot + 1 );

        StringBuilder digits = new StringBuilder();
        // The integer part is dropped only when it is "0", no leading zero is wanted and a
        // fraction exists. 0.5 gives ".5", but 0 with no decimals still gives "0".
        if( !( "0".equals( integer ) && !useLeadingZero && fraction.length() > 0 ) ) {
            for( int i = 0; i < integer.length(); i++ ) {
                // A separator goes before each digit whose remaining count is a multiple of 3,
                // e.g. 1234567 gives 1,234,567.
                if( useThousandsSeparator && i > 0 && ( integer.length() - i ) % 3 == 0 ) {
                    digits.append( thousandsSymbol );
                }
                digits.append( digit( integer.charAt( i ) ) );
            }
        }
        if( fraction.length() > 0 ) {
            digits.append( decimalSymbol );
            for( int i = 0; i < fraction.length(); i++ ) {
                digits.append( digit( fraction.charAt( i ) ) );
            }
        }

        String open = "", close = "";
        if( negative ) {
            // Negative type 0 and unknown types print no sign, so -5 shows as 5.
            switch( negativeType ) {
                case 1:
                    open = "-";
                    break;
                case 2:
                    close = "-";
                    break;
                case 3:
                    open = "(";
                    close = ")";
                    break;
                default:
            }
        }
        if( currencySymbolType == 0 ) {
            return out.append( open ).append( digits ).append( close );
        }
        // For -5 with "$", separator " " and parentheses: 0 gives "$ (5)", 1 "($ 5)", 2 "(5) $",
        // and any other value "(5 $)".
        switch( currencyPosition ) {
            case 0:
                return out.append( currencySymbol ).append( currencySeparator ).append( open ).append( digits ).append( close );
            case 1:
                return out.append( open ).append( currencySymbol ).append( currencySeparator ).append( digits ).append( close );
            case 2:
                return out.append( open ).append( digits ).append( close ).append( currencySeparator ).append( currencySymbol );
            default:
                return out.append( open ).append( digits ).append( currencySeparator ).append( currencySymbol ).append( close );
        }
    }

    private char digit( char c ) {
        // This maps an ASCII digit into the run of ten digits that starts at zeroDigit.
        return (char)( zeroDigit + ( c - '0' ) );
    }

    @Override
    public Number parse( String source, ParsePosition parsePosition ) {
        StringBuilder number = new StringBuilder();
        boolean negative = false;
        int i = parsePosition.getIndex();
        // Digits, the decimal symbol and sign markers are collected. Thousands symbols,
        // whitespace, characters of the currency symbol and ')' are skipped. Any other character
        // ends the number.
        for( ; i < source.length(); i++ ) {
            char c = source.charAt( i );
            if( c >= zeroDigit && c <= zeroDigit + 9 ) {
                number.append( (char)( '0' + ( c - zeroDigit ) ) );
            } else if( source.startsWith( decimalSymbol, i ) ) {
                number.append( '.' );
                // This skips the rest of a multi-character decimal symbol; the loop's increment
                // passes its last character.
                i += decimalSymbol.length() - 1;
            } else if( c == '-' || c == '(' ) {
                // A '-' or '(' anywhere marks the value negative, so trailing minus and
                // parentheses parse too.
                negative = true;
            } else if( !( thousandsSymbol.length() > 0 && source.startsWith( thousandsSymbol, i ) ) && !Character.isWhitespace( c )
                && !( currencySymbol != null && currencySymbol.indexOf( c ) >= 0 ) && c != ')' ) {
                break;
            }
        }
        // Text with no digits fails at the stop index and returns null, as NumberFormat's parse
        // contract requires.
        if( number.length() == 0 || ".".contentEquals( number ) ) {
            parsePosition.setErrorIndex( i );
            return null;
        }
        parsePosition.setIndex( i );
        BigDecimal value = new BigDecimal( number.toString() );
        // A set reverseSign undoes the sign reversal applied on display.
        return negative != reverseSign ? value.negate() : value;
    }
}
