package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The number format settings of a value that a writer reads to build a native number format.
 */
@InternalApi
public interface NumberFormatProperties {

    /**
     * @return the number format type, 2 for a custom format, 6 for currency
     */
    int getNumberFormatType();

    /**
     * @return true if a zero value is printed as empty text
     */
    boolean isSuppressIfZero();

    /**
     * @return the format of negative values
     */
    int getNegativeType();

    /**
     * @return true if thousands are separated
     */
    boolean isThousandsSeparator();

    /**
     * @return true if a leading zero is printed before the decimal separator
     */
    boolean isLeadingZero();

    /**
     * @return the count of decimal places
     */
    int getDecimals();

    /**
     * @return the type of the currency symbol, 0 for none
     */
    int getCurrencySymbolType();

    /**
     * @return the position of the currency symbol
     */
    int getCurrencyPosition();

    /**
     * @return the thousands separator
     */
    String getThousandsSeparatorSymbol();

    /**
     * @return the decimal separator
     */
    String getDecimalSeparatorSymbol();

    /**
     * @return the currency symbol
     */
    String getCurrencySymbol();

    /**
     * @return the text that replaces a zero value, or null
     */
    String getZeroValueString();

    /**
     * @return the language of the digits
     */
    int getNumeralLanguage();

    /**
     * @return the text between the currency symbol and the value
     */
    String getCurrencySeparator();
}
