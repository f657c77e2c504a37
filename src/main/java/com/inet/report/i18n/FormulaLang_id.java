/*
 * Spells a number in Indonesian words, optionally followed by a fraction written as digits over a
 * power of ten. The integral part is split into groups of three digits, read from the most
 * significant group down. Each group is spelled digit by digit through the words table, and its
 * scale word (ribu, juta, and so on) follows it. Groups that are all zero are dropped together
 * with their scale word. Any exception during conversion yields the string "Error" instead of a
 * result.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Indonesia version of countToWords
 */
public class FormulaLang_id extends FormulaLang {

    /**
     * With digits 0 the value is rounded to a whole number. Otherwise it is truncated and the
     * fractional part is scaled to that many decimal places, e.g. 12.34 with digits 2 gives "dua
     * belas dan 34 / 100".
     */
    @Override
    public String toWords(Number count, Number digits) {
        try {

            double value = count.doubleValue();
            int decim = digits.intValue();
            String divis = "x"; //$NON-NLS-1$
            String divisStr = "10"; //$NON-NLS-1$
            long v;
            // separate integral and decimal portions
            double stmp = 10, exp = 10.0;
            if (decim == 0)
                v = Math.abs(Math.round(value));
            else {
                // Builds the denominator, the placeholder and the scale together: digits 3 gives
                // divisStr "1000", divis "xxx" and stmp 1000.
                for (int i = 1; i < decim; i++) {
                    divisStr += "0"; //$NON-NLS-1$
                    divis += "x"; //$NON-NLS-1$
                    stmp *= exp;
                }
                v = Math.abs((long)value);
                double vfrac = Math.abs(value) - v;
                // A zero fraction keeps the placeholder of x characters as the numerator, e.g. 5.0
                // with digits 2 gives "lima dan xx / 100".
                if (vfrac > 0.0) {
                    double rec = Math.round(stmp * vfrac);
                    // A fraction that rounds up to a whole unit is carried into the integral part.
                    // For example, 0.999 with digits 2 gives rec 100, so v becomes 1 and the
                    // numerator stays the placeholder.
                    if (rec / stmp >= 1.0)
                        v += 1;
                    else
                        divis = Integer.toString((int)rec);
                }
            }
            // digits by digits sub string
            String vs = Long.toString(v);

            StringBuilder sb = new StringBuilder();
            // flag negative value
            if (value < 0.0)
                sb.append(words.get("minus") + " "); //$NON-NLS-1$ //$NON-NLS-2$
            // get all simple words
            String gap = words.get("gap"); //$NON-NLS-1$
            // Zero is spelled here because the group loop writes nothing for a group whose value
            // is zero.
            if (v == 0)
                sb.append(words.get("0") + gap); //$NON-NLS-1$
            else {
                // three digits at a time
                int vLen = vs.length();
                // mult counts the whole groups and first is the size of the leading partial group.
                // For example, 1234567 gives mult 2 and first 1, so the groups "1", "234" and
                // "567" are read with i = 2, 1 and 0.
                int mult = vLen / 3;
                int first = vLen % 3;
                for (int i = mult; i >= 0; i--) {
                    String mil = ""; //$NON-NLS-1$
                    // three digits alignment
                    if (first == 0) {
                        // A length divisible by three has no partial group, so the leading full
                        // group takes index mult - 1; e.g. 123456 gives mult 2, which becomes i 1
                        // with first 3.
                        i--;
                        first = 3;
                    }
                    // thousand-thouthand etc. words
                    if (i > 0) {
                        // The scale key is "1" followed by i groups of "000", so i 1 looks up
                        // "1000" (ribu) and i 2 looks up "1000000" (juta); the table holds keys up
                        // to group index 5.
                        StringBuilder wkey = new StringBuilder("1"); //$NON-NLS-1$
                        for (int j = 0; j < i; j++)
                            wkey.append("000"); //$NON-NLS-1$
                        mil = words.get(wkey.toString()) + gap;
                    }
                    // digits string substring for 3 digits
                    String cache = vs.substring(vLen - 3 * i - first, vLen - 3 * i);
                    // flag relevant (different of zero)
                    int relevant = Integer.parseInt(cache);
                    // An all-zero group writes neither digits nor its scale word, so 1000000 ends
                    // after "satu juta".
                    if (relevant != 0) {
                        // n is the place of the current digit within the group: 3 for hundreds, 2
                        // for tens and 1 for units.
                        for (int n = first; n > 0; n--) {
                            //expand word by word
                            String num = cache.substring(first - n, first - n + 1);
                            switch (n) {
                                case 1:
                                    switch (num) {
                                        case "0": //$NON-NLS-1$
                                            break;
                                        case "1": //$NON-NLS-1$
                                            // Only a thousands group of exactly one fuses as the
                                            // prefix "se". So 1000 gives "seribu", while 1000000
                                            // gives "satu juta".
                                            if (i == 1 && relevant == 1)
                                                sb.append(words.get("1-")); //$NON-NLS-1$
                                            else
                                                sb.append(words.get(num)).append(gap);
                                            break;
                                        default:
                                            sb.append(words.get(num)).append(gap);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (num) {
                                        case "0": //$NON-NLS-1$
                                            break;
                                        // Ten to nineteen use up both the tens and the units
                                        // digit. 10 is "sepuluh", 11 fuses "se" with "belas", and
                                        // 12 to 19 put the units word before "belas", e.g. 15
                                        // gives "lima belas".
                                        case "1": //$NON-NLS-1$
                                            String wkey = cache.substring(cache.length() - 1);
                                            switch (wkey) {
                                                case "1": //$NON-NLS-1$
                                                    sb.append(words.get("1-")).append(words.get("11")); //$NON-NLS-1$ //$NON-NLS-2$
                                                    break;
                                                case "0": //$NON-NLS-1$
                                                    sb.append(words.get("10")); //$NON-NLS-1$
                                                    break;
                                                default:
                                                    sb.append(words.get(wkey)).append(gap).append(words.get("11")); //$NON-NLS-1$
                                                    break;
                                            }
                                            sb.append(gap);
                                            // the units digit is already written
                                            n--;
                                            break;
                                        default:
                                            // Twenty to ninety-nine write the tens digit and
                                            // "puluh", and the units digit follows in its own
                                            // pass, e.g. 47 gives "empat puluh tujuh".
                                            sb.append(words.get(num)).append(gap).append(words.get("-0")).append(gap); //$NON-NLS-1$
                                            break;
                                    }
                                    break;
                                default:
                                    switch (num) {
                                        case "0": //$NON-NLS-1$
                                            break;
                                        case "1": //$NON-NLS-1$
                                            // One hundred fuses "se" with "ratus" into one word;
                                            // other hundreds stay separate words, e.g. 300 gives
                                            // "tiga ratus".
                                            sb.append(words.get("1-")).append(words.get("-00")).append(gap); //$NON-NLS-1$ //$NON-NLS-2$
                                            break;
                                        default:
                                            sb.append(words.get(num)).append(gap).append(words.get("-00")).append(gap); //$NON-NLS-1$
                                            break;
                                    }
                                    break;
                            }
                        }
                        // The scale word follows the group's digits, e.g. group "25" at i 1 gives
                        // "dua puluh lima ribu".
                        sb.append(mil);
                        // Later groups are full three-digit groups. Long.toString writes no
                        // leading zeros, so the leading group is never zero and this reset always
                        // runs on the first pass.
                        first = 3;
                    }
                }

            }
            // Every spelled part ends with a gap, so "dan" needs no leading space of its own.
            if (decim != 0)
                sb.append(words.get("and") + " " + divis + " / " + divisStr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // trim drops the trailing gap left by the last word.
            return sb.toString().trim();
        } catch (Throwable t) {
            // today there can be no trusted values
            return "Error"; //$NON-NLS-1$
        }
    }

    /**
     * Maps digit strings, scale keys and fusing fragments to words. Keys with a leading "-" are
     * suffixes, and "1-" is the prefix "se" that takes the place of "satu" in fused forms.
     */
    private final static HashMap<String, String> words = new HashMap<String, String>();
    static {
        words.put("minus", "minus"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("and", "dan"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("gap", " "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1-", "se"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("0", "nol"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1", "satu"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("2", "dua"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("3", "tiga"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("4", "empat"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("5", "lima"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("6", "enam"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("7", "tujuh"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("8", "delapan"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("9", "sembilan"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("10", "sepuluh"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("11", "belas"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("-0", "puluh"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("100", "seratus"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("-00", "ratus"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000", "ribu"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000", "juta"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000", "miliar"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000", "triliun"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000000", "kuadriliun"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
