package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The evaluated number format of a field element.
 */
@InternalApi
public class NumberFormatInfo implements NumberFormatter {

    /**
     * All settings are final and set once. rounding is a power-of-ten position, not a count of
     * places; decimals is kept apart from it.
     */
    private final int numberFormatType;
    private final boolean suppressIfZero;
    private final int negativeType;
    private final boolean thousandsSeparator;
    private final boolean leadingZero;
    private final int decimals;
    private final int rounding;
    private final int roundingMode;
    private final int currencySymbolType;
    private final int currencyPosition;
    private final String thousandsSeparatorSymbol;
    private final String decimalSeparatorSymbol;
    private final String currencySymbol;
    private final boolean reverseSignForDisplay;
    private final String zeroValueString;
    private final int numeralLanguage;
    private final String currencySeparator;

    /**
     * Creates the format.
     * @param numberFormatType the number format type
     * @param suppressIfZero true if zero values are hidden
     * @param negativeType the format of negative values
     * @param thousandsSeparator true if thousands are separated
     * @param leadingZero true if a leading zero is printed
     * @param decimals the count of decimal places
     * @param rounding the rounding position as power of ten, -2 rounds to hundredths
     * @param roundingMode the rounding mode as {@link BigDecimal} rounding constant
     * @param currencySymbolType the type of the currency symbol
     * @param oneCurrencySymbolPerPage true if one currency symbol per page is printed, not read by the writers
     * @param currencyPosition the position of the currency symbol
     * @param thousandsSeparatorSymbol the thousands separator
     * @param decimalSeparatorSymbol the decimal separator
     * @param currencySymbol the currency symbol
     * @param allowFieldClipping true if the value may be clipped, not read by the writers
     * @param reverseSignForDisplay true if the sign is reversed for display
     * @param zeroValueString the text of a zero value or null
     * @param numeralLanguage the language of the digits
     * @param currencySeparator the text between currency symbol and value
     */
    public NumberFormatInfo( int numberFormatType, boolean suppressIfZero, int negativeType, boolean thousandsSeparator, boolean leadingZero,
                             int decimals, int rounding, int roundingMode, int currencySymbolType, boolean oneCurrencySymbolPerPage,
                             int currencyPosition, String thousandsSeparatorSymbol, String decimalSeparatorSymbol, String currencySymbol,
                             boolean allowFieldClipping, boolean reverseSignForDisplay, String zeroValueString, int numeralLanguage,
                             String currencySeparator ) {
        this.numberFormatType = numberFormatType;
        this.suppressIfZero = suppressIfZero;
        this.negativeType = negativeType;
        this.thousandsSeparator = thousandsSeparator;
        this.leadingZero = leadingZero;
        this.decimals = decimals;
        this.rounding = rounding;
        this.roundingMode = roundingMode;
        this.currencySymbolType = currencySymbolType;
        this.currencyPosition = currencyPosition;
        this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
        this.decimalSeparatorSymbol = decimalSeparatorSymbol;
        this.currencySymbol = currencySymbol;
        this.reverseSignForDisplay = reverseSignForDisplay;
        this.zeroValueString = zeroValueString;
        this.numeralLanguage = numeralLanguage;
        this.currencySeparator = currencySeparator;
    }

    /**
     * Returns the same flag as isSuppressIfZero, so both interfaces see the same answer.
     */
    @Override
    public boolean isZeroHidden() {
        return suppressIfZero;
    }

    /**
     * {@inheritDoc}
     * Integral values below the rounding position and non finite values are returned as they are.
     */
    @Override
    public Number formatNumber( Number value ) {
        // A missing value stays missing, so callers must accept null back.
        if( value == null ) {
            return null;
        }
        BigDecimal decimal;
        if( value instanceof BigDecimal ) {
            decimal = (BigDecimal)value;
        } else {
            // NaN and infinities have no BigDecimal form; building one from their text would throw
            // NumberFormatException, so they go back unrounded.
            double d = value.doubleValue();
            if( Double.isNaN( d ) || Double.isInfinite( d ) ) {
                return value;
            }
            // Building from the text and not from the double keeps 0.1 as 0.1 instead of its
            // binary expansion.
            decimal = new BigDecimal( value.toString() );
        }
        // The int is read as a legacy BigDecimal rounding constant, 0 to 7; any other code falls
        // back to HALF_UP. Code 7 is UNNECESSARY, which throws ArithmeticException when digits
        // would be dropped.
        RoundingMode mode = roundingMode >= 0 && roundingMode < RoundingMode.values().length ? RoundingMode.valueOf( roundingMode ) : RoundingMode.HALF_UP;
        // The scale is the negated position, never below 0. With rounding -2, 3.14159 gives 3.14
        // and 3 gives 3.00. With rounding 1, the scale is 0, so 1234.5 gives 1235 under HALF_UP,
        // not 1230.
        return decimal.setScale( Math.max( 0, -rounding ), mode );
    }

    @Override
    public int getNumberFormatType() {
        return numberFormatType;
    }

    @Override
    public boolean isSuppressIfZero() {
        return suppressIfZero;
    }

    @Override
    public int getNegativeType() {
        return negativeType;
    }

    @Override
    public boolean isThousandsSeparator() {
        return thousandsSeparator;
    }

    @Override
    public boolean isLeadingZero() {
        return leadingZero;
    }

    @Override
    public int getDecimals() {
        return decimals;
    }

    @Override
    public int getCurrencySymbolType() {
        return currencySymbolType;
    }

    @Override
    public int getCurrencyPosition() {
        return currencyPosition;
    }

    @Override
    public String getThousandsSeparatorSymbol() {
        return thousandsSeparatorSymbol;
    }

    @Override
    public String getDecimalSeparatorSymbol() {
        return decimalSeparatorSymbol;
    }

    @Override
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    @Override
    public boolean isReverseSignForDisplay() {
        return reverseSignForDisplay;
    }

    @Override
    public String getZeroValueString() {
        return zeroValueString;
    }

    @Override
    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    @Override
    public String getCurrencySeparator() {
        return currencySeparator;
    }
}
