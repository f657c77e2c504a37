package com.inet.report.util;

import com.inet.annotations.InternalApi;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates the number, date and time formats of the value elements from their properties.
 * <p>
 * Number format types: 2 is the custom format of the element's properties, 3 an integer, 6 the
 * currency format of the locale with 2 decimals; the other types are the number format of the locale
 * with the element's decimals. Date and time format types: 2 is the custom format, 0 the long and 1
 * the short format of the locale. A numeral language of 1 prints the native digits of the locale.
 */
@InternalApi
public class FormatFactory {

    /**
     * Creates the number format of a value element.
     *
     * @param locale the locale of the report
     * @param currency the currency of the report, can be null
     * @param numberFormatType the number format type
     * @param suppressIfZero true if zero is printed as empty text
     * @param negativeType 0 no sign, 1 leading minus, 2 trailing minus, 3 parentheses
     * @param useThousandsSeparator true if the thousands are separated
     * @param useLeadingZero true if a value below 1 gets a zero before the decimal separator
     * @param nDecimalPlaces the count of decimal places
     * @param rounding the rounding position as power of ten, -2 rounds to hundredths
     * @param roundingMode the rounding mode as BigDecimal rounding constant
     * @param currencySymbolType 0 for no currency symbol
     * @param useOneCurrencySymbolPerPage true if the caller prints the symbol once per page only
     * @param currencyPosition the position of the currency symbol
     * @param thousands the thousands separator
     * @param decimal the decimal separator
     * @param currencySymbol the currency symbol
     * @param currencySeparator the text between currency symbol and value
     * @param valueType the value type of the field
     * @param zeroValueString the text of zero, null for the formatted zero
     * @param reverseForDisplay true if the sign is reversed for display
     * @param numeralLanguage the numeral language, -1 for none
     * @return the format
     */
    public static NumberFormat createNumberFormat( Locale locale, Currency currency, int numberFormatType, boolean suppressIfZero,
                                                   int negativeType, boolean useThousandsSeparator, boolean useLeadingZero,
                                                   int nDecimalPlaces, int rounding, int roundingMode, int currencySymbolType,
                                                   boolean useOneCurrencySymbolPerPage, int currencyPosition, String thousands,
                                                   String decimal, String currencySymbol, String currencySeparator, int valueType,
                                                   String zeroValueString, boolean reverseForDisplay, int numeralLanguage ) {
        NumberFormat format;
        // The custom format carries its own separators, symbols and rounding, so the locale here
        // only chooses the digits through the numeral language.
        if( numberFormatType == 2 ) {
            PatternNumberFormat pattern = new PatternNumberFormat( suppressIfZero, negativeType, useThousandsSeparator, useLeadingZero,
                                                                   nDecimalPlaces, rounding, roundingMode, currencySymbolType,
                                                                   currencyPosition, thousands, decimal, currencySymbol,
                                                                   currencySeparator, zeroValueString, reverseForDisplay );
            pattern.setZeroDigit( getZeroDigit( locale, numeralLanguage ) );
            return pattern;
        }
        // Type 6 always gets 2 decimals and type 3 always gets 0, whatever nDecimalPlaces is;
        // every other type uses nDecimalPlaces.
        int decimals = numberFormatType == 6 ? 2 : numberFormatType == 3 ? 0 : nDecimalPlaces;
        if( numberFormatType == 6 ) {
            format = NumberFormat.getCurrencyInstance( locale );
            // A null currency keeps the locale's own currency.
            if( currency != null ) {
                format.setCurrency( currency );
            }
        } else {
            format = NumberFormat.getNumberInstance( locale );
        }
        // Setting the minimum and the maximum to the same count fixes the decimals exactly, e.g. 2
        // prints 3.5 as "3.50" and 3.456 as "3.46".
        format.setMinimumFractionDigits( decimals );
        format.setMaximumFractionDigits( decimals );
        // The element's rounding and roundingMode only reach type 2. Here half-even applies, so
        // 2.125 with 2 decimals gives "2.12".
        format.setRoundingMode( java.math.RoundingMode.HALF_EVEN );
        // This must come after the fraction digits are set, because it only exchanges the symbols
        // and keeps the digit counts.
        setZeroDigit( format, locale, numeralLanguage );
        return format;
    }

    /**
     * Creates the time format of a value element.
     *
     * @param locale the locale
     * @param timeFormatType 2 for the custom format, 0 long and 1 short format of the locale
     * @param timeBase 0 for 12 hours with am/pm, else 24 hours
     * @param amPmOrder 0 am/pm before, 1 after the time
     * @param hourType 0 two digits, 1 one digit, other omitted
     * @param minuteType 0 two digits, 1 one digit, other omitted
     * @param secondType 0 two digits, 1 one digit, other omitted
     * @param hourMinuteSeparator the separator between hours and minutes
     * @param minuteSecondSeparator the separator between minutes and seconds
     * @param amString the text of am
     * @param pmString the text of pm
     * @param numeralLanguage the numeral language, -1 for none
     * @param timeZone the time zone of the values
     * @return the format
     */
    public static DateFormat createTimeFormat( Locale locale, int timeFormatType, int timeBase, int amPmOrder, int hourType,
                                               int minuteType, int secondType, String hourMinuteSeparator,
                                               String minuteSecondSeparator, String amString, String pmString,
                                               int numeralLanguage, TimeZone timeZone ) {
        DateFormat format;
        if( timeFormatType == 2 ) {
            format = new TimeFormat( timeBase, amPmOrder, hourType, minuteType, secondType, hourMinuteSeparator,
                                     minuteSecondSeparator, amString, pmString, getZeroDigit( locale, numeralLanguage ) );
        } else {
            // Type 0 maps to the MEDIUM time style. Every other type except 2 maps to SHORT.
            format = DateFormat.getTimeInstance( timeFormatType == 0 ? DateFormat.MEDIUM : DateFormat.SHORT, locale );
        }
        // With a null zone the format keeps the zone it was created with.
        if( timeZone != null ) {
            format.setTimeZone( timeZone );
        }
        return format;
    }

    /**
     * Creates the date format of a value element.
     *
     * @param locale the locale
     * @param dateOrder 0 year month day, 1 day month year, 2 month day year
     * @param yearType 0 two digits, 1 four digits, other omitted
     * @param monthType 0 number, 1 two digits, 2 short name, 3 long name, other omitted
     * @param dayType 0 number, 1 two digits, other omitted
     * @param dayOfWeekType 0 short name, 1 long name, other omitted
     * @param dateFormatType 2 for the custom format, 0 long and 1 short format of the locale
     * @param eraType 1 to print the era
     * @param calendarType the calendar, the Gregorian calendar is used
     * @param prefixSeparator the text before the date
     * @param firstSeparator the text between the first and the second part
     * @param secondSeparator the text between the second and the third part
     * @param suffixSeparator the text after the date
     * @param dayOfWeekSeparator the text between the day of week and the date
     * @param dayOfWeekPosition 0 before, 1 after the date
     * @param dayOfWeekEnclosure 0 none, 1 parentheses, 2 angle brackets, 3 square brackets
     * @param numeralLanguage the numeral language, -1 for none
     * @param timeZone the time zone of the values
     * @return the format
     */
    public static DateFormat createDateFormat( Locale locale, int dateOrder, int yearType, int monthType, int dayType,
                                               int dayOfWeekType, int dateFormatType, int eraType, int calendarType,
                                               String prefixSeparator, String firstSeparator, String secondSeparator,
                                               String suffixSeparator, String dayOfWeekSeparator, int dayOfWeekPosition,
                                               int dayOfWeekEnclosure, int numeralLanguage, TimeZone timeZone ) {
        DateFormat format;
        if( dateFormatType == 2 ) {
            // A null entry means the part is omitted. The month letters come from
            // "MMMM".substring(3 - monthType): 0 gives "M", 1 "MM", 2 "MMM" and 3 "MMMM".
            String[] parts = { yearType == 0 ? "yy" : yearType == 1 ? "yyyy" : null,
                               monthType >= 0 && monthType <= 3 ? "MMMM".substring( 3 - monthType ) : null,
                               dayType == 0 ? "d" : dayType == 1 ? "dd" : null };
            // These are indexes into parts. Order 1 gives day, month, year; order 2 gives month,
            // day, year; any other value gives year, month, day.
            int[] order = dateOrder == 1 ? new int[] { 2, 1, 0 } : dateOrder == 2 ? new int[] { 1, 2, 0 } : new int[] { 0, 1, 2 };
            // Separators are picked by the count of parts already written, so an omitted part
            // leaves no dangling separator. For example, order 1 with no year gives day,
            // firstSeparator, month.
            String[] separators = { firstSeparator, secondSeparator };
            // even entries are literal text, odd entries pattern letters
            List<String> tokens = new ArrayList<>();
            // The day of week goes before the date for every position except 1.
            if( ( dayOfWeekType == 0 || dayOfWeekType == 1 ) && dayOfWeekPosition != 1 ) {
                addDayOfWeek( tokens, dayOfWeekType, dayOfWeekEnclosure );
                addLiteral( tokens, dayOfWeekSeparator );
            }
            addLiteral( tokens, prefixSeparator );
            int written = 0;
            for( int index : order ) {
                if( parts[index] != null ) {
                    if( written > 0 ) {
                        addLiteral( tokens, separators[written - 1] );
                    }
                    addPattern( tokens, parts[index] );
                    written++;
                }
            }
            addLiteral( tokens, suffixSeparator );
            // The era follows the suffix separator, with a space before it.
            if( eraType == 1 ) {
                addLiteral( tokens, " " );
                addPattern( tokens, "G" );
            }
            if( ( dayOfWeekType == 0 || dayOfWeekType == 1 ) && dayOfWeekPosition == 1 ) {
                addLiteral( tokens, dayOfWeekSeparator );
                addDayOfWeek( tokens, dayOfWeekType, dayOfWeekEnclosure );
            }
            StringBuilder pattern = new StringBuilder();
            for( int i = 0; i < tokens.size(); i++ ) {
                String token = tokens.get( i );
                // Odd tokens are pattern letters and are appended as they are. Literal tokens are
                // quoted, with any quote inside doubled. An empty literal adds nothing, because ''
                // would print a quote. For example, ["", "d", ". ", "MM"] gives d'. 'MM.
                pattern.append( i % 2 == 1 || token.isEmpty() ? token : '\'' + token.replace( "'", "''" ) + '\'' );
            }
            format = new SimpleDateFormat( pattern.toString(), locale );
        } else {
            // Type 0 maps to LONG. Every other type except 2 maps to SHORT.
            format = DateFormat.getDateInstance( dateFormatType == 0 ? DateFormat.LONG : DateFormat.SHORT, locale );
        }
        if( format instanceof SimpleDateFormat ) {
            SimpleDateFormat simple = (SimpleDateFormat)format;
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance( locale );
            symbols.setZeroDigit( getZeroDigit( locale, numeralLanguage ) );
            // The number format is cloned before its symbols change, so the change stays in this
            // date format only.
            DecimalFormat numbers = (DecimalFormat)simple.getNumberFormat().clone();
            numbers.setDecimalFormatSymbols( symbols );
            simple.setNumberFormat( numbers );
        }
        if( timeZone != null ) {
            format.setTimeZone( timeZone );
        }
        return format;
    }

    /**
     * Adds the day of week with its enclosure to the tokens of a date pattern.
     */
    private static void addDayOfWeek( List<String> tokens, int dayOfWeekType, int dayOfWeekEnclosure ) {
        // Enclosure 1 gives "()", 2 gives "<>" and 3 gives "[]"; any other value gives no
        // enclosure.
        String enclosure = dayOfWeekEnclosure >= 1 && dayOfWeekEnclosure <= 3 ? "()<>[]".substring( dayOfWeekEnclosure * 2 - 2, dayOfWeekEnclosure * 2 ) : null;
        if( enclosure != null ) {
            addLiteral( tokens, enclosure.substring( 0, 1 ) );
        }
        addPattern( tokens, dayOfWeekType == 0 ? "EEE" : "EEEE" );
        if( enclosure != null ) {
            addLiteral( tokens, enclosure.substring( 1 ) );
        }
    }

    /**
     * Adds literal text to the tokens of a date pattern; it joins the literal text before it.
     */
    private static void addLiteral( List<String> tokens, String text ) {
        // Skipping empty text keeps the token list from gaining literal slots that would later be
        // quoted.
        if( text == null || text.isEmpty() ) {
            return;
        }
        // An odd size means the last token is a literal, so the text is joined to it. Otherwise
        // the text opens the next even slot.
        if( tokens.size() % 2 == 1 ) {
            tokens.set( tokens.size() - 1, tokens.getLast() + text );
        } else {
            tokens.add( text );
        }
    }

    /**
     * Adds pattern letters to the tokens of a date pattern.
     */
    private static void addPattern( List<String> tokens, String letters ) {
        // An even size means the next slot is for a literal. An empty one is inserted so that the
        // letters land at an odd index. For example, "yyyy" followed by "MM" gives ["", "yyyy",
        // "", "MM"], which is yyyyMM.
        if( tokens.size() % 2 == 0 ) {
            tokens.add( "" );
        }
        tokens.add( letters );
    }

    /**
     * Appends a number with the digits that start at the pad char, e.g. 7 with 2 digits and '0' gives
     * "07".
     *
     * @param buffer the buffer to append to
     * @param value the value, not negative
     * @param minDigits the minimum count of digits, filled with the pad char
     * @param padChar the digit zero
     */
    public static void appendDigits( StringBuffer buffer, int value, int minDigits, char padChar ) {
        // A negative value would map its '-' to a character below the pad char, so the value must
        // not be negative.
        String digits = Integer.toString( value );
        // The pad only fills up to minDigits; longer numbers are never cut, e.g. 123 with 2 digits
        // gives "123".
        for( int i = digits.length(); i < minDigits; i++ ) {
            buffer.append( padChar );
        }
        for( int i = 0; i < digits.length(); i++ ) {
            buffer.append( (char)( padChar + ( digits.charAt( i ) - '0' ) ) );
        }
    }

    /**
     * Sets the digits of the numeral language into a number format.
     *
     * @param format the format
     * @param locale the locale
     * @param numeralLanguage the numeral language, -1 for none
     */
    public static void setZeroDigit( NumberFormat format, Locale locale, int numeralLanguage ) {
        char zero = getZeroDigit( locale, numeralLanguage );
        if( format instanceof DecimalFormat ) {
            DecimalFormatSymbols symbols = ( (DecimalFormat)format ).getDecimalFormatSymbols();
            // The changed symbols are set back, so the format takes them over.
            symbols.setZeroDigit( zero );
            ( (DecimalFormat)format ).setDecimalFormatSymbols( symbols );
        } else if( format instanceof PatternNumberFormat ) {
            ( (PatternNumberFormat)format ).setZeroDigit( zero );
        }
    }

    /**
     * The digit zero of a numeral language: for 1 the native digit of the locale's language, else '0'.
     */
    private static char getZeroDigit( Locale locale, int numeralLanguage ) {
        // Any numeral language other than 1, and a null locale, give ASCII digits. Each native
        // zero returned is followed by its digits one to nine in consecutive characters, and digit
        // mapping relies on that.
        if( numeralLanguage != 1 || locale == null ) {
            return '0';
        }
        switch( locale.getLanguage() ) {
            case "ar":
                return '\u0660';
            case "fa":
            case "ur":
                return '\u06F0';
            case "hi":
            case "mr":
            case "ne":
                return '\u0966';
            case "bn":
                return '\u09E6';
            case "th":
                return '\u0E50';
            default:
                return '0';
        }
    }
}
