package com.inet.report.formula;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats of the formula language.
 */
public class FormatUtils {

    private FormatUtils() {
        // static only
    }

    /**
     * Returns a number format for the locale that shows up to 10 decimals and no exponent.
     *
     * @param locale the locale
     * @return a new format
     */
    public static DecimalFormat getNumberFormat( Locale locale ) {
        NumberFormat format = NumberFormat.getNumberInstance( locale != null ? locale : Locale.getDefault() );
        // Some locales may give a NumberFormat that is not a DecimalFormat; the fallback then
        // formats in the default locale instead of the requested one.
        DecimalFormat decimal = format instanceof DecimalFormat ? (DecimalFormat)format : new DecimalFormat();
        // Up to 10 decimals; for example, 1/3 shows as 0.3333333333 in an English locale.
        decimal.setMaximumFractionDigits( 10 );
        return decimal;
    }

    /**
     * Returns the general number format of the locale.
     *
     * @param locale the locale
     * @return a new format
     */
    public static NumberFormat getNumberInstance( Locale locale ) {
        return NumberFormat.getNumberInstance( locale != null ? locale : Locale.getDefault() );
    }
}
