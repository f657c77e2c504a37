package com.inet.report.i18n;

import java.util.HashMap;

/**
 * French version of countToWords
 */
public class FormulaLang_fr extends FormulaLang {

    /**
     * Spells the number in French words, rounded to 'digits' decimal places, then appends the
     * fraction as "et <n> / <10^digits>". Any exception, such as one from a null argument, returns
     * "Error".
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
            // With no decimals the whole value is rounded. Otherwise the integral part is
            // truncated and the fraction is scaled, e.g. 12.25 with 2 digits gives v = 12 and
            // divis "25".
            if (decim == 0)
                v = Math.abs(Math.round(value));
            else {
                // Builds divisStr as "1" followed by decim zeros, divis as decim x's and stmp as
                // 10^decim, e.g. decim 3 gives "1000", "xxx" and 1000.0.
                for (int i = 1; i < decim; i++) {
                    divisStr += "0"; //$NON-NLS-1$
                    divis += "x"; //$NON-NLS-1$
                    stmp *= exp;
                }
                v = Math.abs((long)value);
                double vfrac = Math.abs(value) - v;
                if (vfrac > 0.0) {
                    double rec = Math.round(stmp * vfrac);
                    // A fraction that rounds up to a whole unit carries into v, e.g. 2.999 with 2
                    // digits gives v = 3. divis then keeps its x placeholders, as it does for a
                    // zero fraction.
                    if (rec / stmp >= 1.0) {
                        v += 1;
                    } else {
                        Integer nc = new Integer((int)rec);
                        divis = nc.toString();
                    }
                }
            }
            // digits by digits sub string
            String vs = new Long(v).toString();

            StringBuilder sb = new StringBuilder();
            // flag negative value
            if (value < 0.0) {
                sb.append(words.get("minus") + " "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // get all simple words
            String gap = (String)words.get("gap"); //$NON-NLS-1$
            String bind = (String)words.get("bind"); //$NON-NLS-1$
            // Zero is spelled out here because the group loop would emit nothing for it.
            if (v == 0) {
                sb.append(words.get("0") + gap); //$NON-NLS-1$
            } else {
                // three digits at a time
                int vLen = vs.length();
                // Groups of three are counted from the right; first is the width of the leading
                // group. e.g. "1234567" gives mult 2 and first 1, so the groups are "1", "234" and
                // "567" at i = 2, 1 and 0.
                int mult = vLen / 3;
                int first = vLen % 3;
                for (int i = mult; i >= 0; i--) {
                    String mil = ""; //$NON-NLS-1$
                    // three digits alignment
                    if (first == 0) {
                        // When the length is a multiple of three there is no short leading group.
                        // The empty top index is skipped, e.g. "123456" starts at i = 1 with first
                        // 3.
                        i--;
                        first = 3;
                    }
                    // thousand-thouthand etc. words
                    if (i > 0) {
                        // The scale key is "1000" followed by 3*(i-1) more zeros: i=1 gives
                        // "1000", i=2 gives "1000000". The map holds keys up to 10^15.
                        StringBuilder wkey = new StringBuilder("1000"); //$NON-NLS-1$
                        for (int j = 1; j < i; j++)
                            wkey.append("000"); //$NON-NLS-1$
                        mil = (String)words.get(wkey.toString()) + gap;
                    }
                    // digits string substring for 3 digits
                    String cache = vs.substring(vLen - 3 * i - first, vLen - 3 * i);
                    // flag relevant (different of zero)
                    int relevant = new Integer(cache).intValue();
                    // An all-zero group adds neither digits nor its scale word, so 1000000 reads
                    // "un million".
                    if (relevant != 0) {
                        for (int n = first; n > 0; n--) {
                            //hundred etc. word
                            String num = cache.substring(first - n, first - n + 1);
                            if (n > 2) {
                                //hundred
                                if (!num.equals("0")) { //$NON-NLS-1$
                                    // One hundred is spelled "cent", not "un cent". The lone gap
                                    // keeps the spacing, and trim() removes it at the start.
                                    if (num.equals("1")) //$NON-NLS-1$
                                        // one hundred
                                        sb.append(gap);
                                    else
                                        // more then one hundred
                                        sb.append(words.get(num) + gap);
                                    sb.append((String)words.get("100") + gap); //$NON-NLS-1$
                                }
                            } else {//(if n<3)
                                // 10..19
                                if ( n == 2 && num.equals("1") ) { //$NON-NLS-1$
                                    // Teens are looked up by both digits, e.g. "17" gives
                                    // "dix-sept". The break skips the units digit.
                                    String wkey = cache.substring(first - n);
                                    sb.append(words.get(wkey));
                                    break;
                                } else if ( (n == 2 && num.equals("7")) || (n == 2 && num.equals("9")) ) { //$NON-NLS-1$ //$NON-NLS-2$
                                    // 70 .. 99
                                    String wkey = num + "0"; //$NON-NLS-1$
                                    // 70..79 and 90..99 are built as 60 or 80 plus a teen word.
                                    // The units digit selects "10".."19", e.g. 97 gives
                                    // "quatre-vingt-dix-sept".
                                    sb.append(words.get(wkey));
                                    //separate 71 from the rest
                                    int part = new Integer(cache.substring(first - 2)).intValue();
                                    // 71 uses "et onze" instead of the bind, giving "soixante et
                                    // onze".
                                    if (part == 71) {
                                        sb.append(gap + words.get("and") + gap + words.get("11")); //$NON-NLS-1$ //$NON-NLS-2$
                                        break;
                                    } else {
                                        // 70, 72..79 and 90..99
                                        sb.append(bind);
                                        // the rest
                                        wkey = "1" + cache.substring(first - 1); //$NON-NLS-1$
                                        sb.append(words.get(wkey));
                                        break;
                                    }
                                }
                                // at least 20
                                if ( (n == 2) && (num.charAt(0) >= '2') ) {
                                    // the rest has additionnal zero
                                    num += "0"; //$NON-NLS-1$
                                }
                                // units digit one: joined with "et" after the tens, except eighty
                                if ( n == 1 && num.equals("1") ) { //$NON-NLS-1$
                                    // cache.charAt(1) is the tens digit of a three-digit group but
                                    // the units digit of a two-digit one. So 21 gives "vingt et
                                    // un", while 101 stays "cent un" with no "et".
                                    if (new Integer(cache).intValue() > 1) {
                                        if (cache.charAt(1) != '0' && cache.charAt(first - 2) != '8') {
                                            // replace the trailing bind by "et"
                                            sb.setLength(sb.length() - 1);
                                            sb.append(gap + words.get("and") + gap); //$NON-NLS-1$
                                        }
                                    } else {
                                        // A lone 1 in the thousands group is dropped, so 1000
                                        // reads "mille".
                                        if (i == 1)
                                            continue;
                                    }
                                }
                                // all other digit
                                if (!num.equals("0")) //$NON-NLS-1$
                                    sb.append(words.get(num)); // the digit word
                                // at least tens
                                if ( (n == 2) && (num.charAt(0) >= '2') ) { // += 2 to 9
                                    // Tens and units are joined by the bind only when the units
                                    // digit is nonzero: 20 gives "vingt", 23 gives "vingt-trois".
                                    if (!(cache.substring(first - 1).equals("0"))) //$NON-NLS-1$
                                        sb.append(bind);
                                }
                            }
                        }
                        // Each group leaves a trailing gap. The fraction's "et" below relies on
                        // it, since no space is added before it.
                        sb.append(gap + mil);
                        first = 3;
                    }
                }

            }
            if (decim != 0) {
                sb.append(words.get("and") + " " + divis + " / " + divisStr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            // trim() removes the leading and trailing gaps left by the group appends.
            return sb.toString().trim();
        } catch (Throwable t) {
            // today there can be no trusted values
            return "Error"; //$NON-NLS-1$
        }
    }

    /**
     * Raw map from digit strings and tokens to words; values are cast to String when read.
     */
    private final static HashMap words = new HashMap();
    static {
        words.put("minus", "n\u00E9gatif"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("and", "et"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("gap", " "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("bind", "-"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("0", "z\u00E9ro"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1", "un"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("2", "deux"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("3", "trois"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("4", "quatre"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("5", "cinq"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("6", "six"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("7", "sept"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("8", "huit"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("9", "neuf"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("10", "dix"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("11", "onze"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("12", "douze"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("13", "treize"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("14", "quatorze"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("15", "quinze"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("16", "seize"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("17", "dix-sept"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("18", "dix-huit"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("19", "dix-neuf"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("20", "vingt"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("30", "trente"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("40", "quarante"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("50", "cinquante"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("60", "soixante"); //$NON-NLS-1$ //$NON-NLS-2$
        // Keys "70" and "90" hold the 60 and 80 words because those tens are completed with a teen
        // word.
        words.put("70", "soixante"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("80", "quatre-vingt"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("90", "quatre-vingt"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("100", "cent"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000", "mille"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000", "million"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000", "milliard"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000", "billion"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000000", "mille billion"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
