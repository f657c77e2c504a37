package com.inet.report.i18n;

/**
 * Spells numbers in words for the formula function that writes an amount in words. This class spells in English;
 * the subclasses, named with the suffix of their locale, spell in other languages.
 */
public class FormulaLang {

    private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
                    "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };

    private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };

    private static final String[] GROUPS = { "", " thousand", " million", " billion", " trillion", " quadrillion", " quintillion" };

    /**
     * Spells a number in words with the fraction as "and n / 10^digits".
     * @param count the number
     * @param digits the count of decimal places
     * @return the words, "Error" if the number can not be spelled
     */
    public String toWords( Number count, Number digits ) {
        try {
            // Any runtime failure, such as a null argument, becomes the text "Error" instead of an
            // exception.
            return toWords( count, digits.intValue(), false );
        } catch( RuntimeException e ) {
            return "Error";
        }
    }

    /**
     * Spells a number in words.
     * @param value the number
     * @param decimalPlaces the count of decimal places
     * @param decimalAsWords true to spell the decimal places in words too, false to write them as fraction
     * @return the words
     */
    public String toWords( Number value, int decimalPlaces, boolean decimalAsWords ) {
        double number = value.doubleValue();
        StringBuilder sb = new StringBuilder();
        // The sign is handled first, so the division and remainder below work on a non-negative
        // value.
        if( number < 0 ) {
            sb.append( "minus " );
            number = -number;
        }
        long scale = 1;
        // The scale fits a long only up to 18 places. A count of zero or less gives scale 1 and no
        // fraction.
        for( int i = 0; i < decimalPlaces; i++ ) {
            scale *= 10;
        }
        // Rounding can carry into the whole part. For example, 0.999 with 2 places gives 100 and
        // becomes "one and 0 / 100".
        long scaled = Math.round( number * scale );
        long integral = scaled / scale;
        long fraction = scaled % scale;
        // For example, 12.5 with 2 places gives scaled = 1250, integral = 12 and fraction = 50,
        // which reads "twelve and 50 / 100".
        sb.append( spell( integral ) );
        if( decimalPlaces > 0 ) {
            sb.append( " and " );
            if( decimalAsWords ) {
                sb.append( spell( fraction ) );
            } else {
                sb.append( fraction ).append( " / " ).append( scale );
            }
        }
        return sb.toString();
    }

    /**
     * Spells a whole number.
     * @param number the number, not negative
     * @return the words
     */
    private static String spell( long number ) {
        // Values below 20, including zero, come straight from ONES. Zero is never spelled by the
        // group loop, which skips empty groups.
        if( number < 20 ) {
            return ONES[(int)number];
        }
        StringBuilder sb = new StringBuilder();
        int group = 0;
        // Groups of three digits are taken from the right and prepended with their scale word, and
        // zero groups are skipped. For example, 1000005 reads "one million five".
        while( number > 0 ) {
            int part = (int)( number % 1000 );
            if( part > 0 ) {
                String words = spellHundreds( part ) + GROUPS[group];
                sb.insert( 0, sb.length() > 0 ? words + " " : words );
            }
            number /= 1000;
            group++;
        }
        return sb.toString();
    }

    /**
     * Spells a number below 1000.
     * @param number the number
     * @return the words
     */
    private static String spellHundreds( int number ) {
        StringBuilder sb = new StringBuilder();
        // For example, 342 reads "three hundred forty-two". The space is added only when tens or
        // ones follow, and 0 yields "".
        if( number >= 100 ) {
            sb.append( ONES[number / 100] ).append( " hundred" );
            number %= 100;
            if( number > 0 ) {
                sb.append( ' ' );
            }
        }
        if( number >= 20 ) {
            sb.append( TENS[number / 10] );
            if( number % 10 > 0 ) {
                sb.append( '-' ).append( ONES[number % 10] );
            }
        } else if( number > 0 ) {
            sb.append( ONES[number] );
        }
        return sb.toString();
    }
}
