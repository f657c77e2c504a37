package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A number format of fixed kind: a plain number, a percent or a currency value, with a number
 * of decimal places and an abbreviation of large numbers.
 */
@PublicApi
public class FixedNumberFormat extends NumberFormat implements ChartFormat {

    /** A plain number. */
    public static final int TYPE_NUMBER = 0;

    /** A percent value; 0.5 is shown as 50%. */
    public static final int TYPE_PERCENT = 1;

    /** A currency value. */
    public static final int TYPE_CURRENCY = 2;

    private int type;

    private int decimals;

    private Abbreviation abbreviation = Abbreviation.ABBREVIATION_NONE;

    private transient Locale locale = Locale.getDefault();

    /**
     * Creates a format.
     *
     * @param type one of the TYPE constants
     * @param decimals the number of decimal places
     */
    public FixedNumberFormat( int type, int decimals ) {
        this.type = type;
        // Negative counts are clamped to 0, so -2 gives no decimal places.
        this.decimals = Math.max( 0, decimals );
    }

    /**
     * Returns the kind of the format.
     *
     * @return one of the TYPE constants
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the number of decimal places.
     *
     * @return the number of decimal places
     */
    public int getNumberOfDecimalPlaces() {
        return decimals;
    }

    /**
     * Sets the number of decimal places.
     *
     * @param decimals the number of decimal places
     */
    public void setNumberOfDecimalPlaces( int decimals ) {
        this.decimals = Math.max( 0, decimals );
    }

    /**
     * Returns the abbreviation.
     *
     * @return the abbreviation
     */
    public Abbreviation getAbbreviation() {
        return abbreviation;
    }

    /**
     * Sets the abbreviation.
     *
     * @param abbreviation the abbreviation, null for none
     */
    public void setAbbreviation( Abbreviation abbreviation ) {
        this.abbreviation = abbreviation == null ? Abbreviation.ABBREVIATION_NONE : abbreviation;
    }

    @Override
    public void setFormatingProperties( FormatingProperties properties ) {
        locale = properties.getLocale();
    }

    /**
     * Creates the JDK format for the current settings.
     */
    private DecimalFormat createFormat() {
        // A new format is built on each call, so changes to type, decimals or locale take effect
        // at once.
        NumberFormat nf;
        switch( type ) {
            case TYPE_PERCENT:
                nf = NumberFormat.getPercentInstance( locale );
                break;
            case TYPE_CURRENCY:
                nf = NumberFormat.getCurrencyInstance( locale );
                break;
            default:
                nf = NumberFormat.getNumberInstance( locale );
        }
        // This is the fallback if the locale's format is not a DecimalFormat. That plain format
        // ignores the type and the locale.
        DecimalFormat df = nf instanceof DecimalFormat ? (DecimalFormat)nf : new DecimalFormat();
        // Min and max are equal, so exactly this many decimals are always shown: with 2, 1.5 is
        // shown as 1.50.
        df.setMinimumFractionDigits( decimals );
        df.setMaximumFractionDigits( decimals );
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so with 0 decimals 2.5 gives 3, not
        // 2.
        df.setRoundingMode( RoundingMode.HALF_UP );
        return df;
    }

    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
        // The value is divided before formatting and the symbol appended after it. For example,
        // 1234567 with MILLIONS and 2 decimals gives "1.23M". For percent, the symbol follows the
        // percent sign.
        createFormat().format( number / abbreviation.getFactor(), toAppendTo, pos );
        return toAppendTo.append( abbreviation.getSymbol() );
    }

    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
        // Goes through the double path so it is abbreviated the same way. Values above 2^53 lose
        // precision.
        return format( (double)number, toAppendTo, pos );
    }

    @Override
    public Number parse( String source, ParsePosition parsePosition ) {
        Number n = createFormat().parse( source, parsePosition );
        // Multiplies back by the factor. A failed parse stays null. The symbol is not consumed, so
        // the position stops before it.
        return n == null ? null : Double.valueOf( n.doubleValue() * abbreviation.getFactor() );
    }
}
