package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Hungarian version of countToWords
 */
public class FormulaLang_hu extends FormulaLang {

    /**
     * Spells the number in Hungarian words, rounded to 'digits' decimal places, then appends "és
     * <n> / <10^digits>". Digit words are written together; only scale words carry a trailing
     * space. Any exception returns "Error".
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
            // truncated and the fraction is scaled, e.g. 7.5 with 1 digit gives v = 7 and "5 /
            // 10".
            if (decim == 0)
                v = Math.abs(Math.round(value));
            else {
                for (int i = 1; i < decim; i++) {
                    divisStr += "0"; //$NON-NLS-1$
                    divis += "x"; //$NON-NLS-1$
                    stmp *= exp;
                }
                v = Math.abs((long)value);
                double vfrac = Math.abs(value) - v;
                if (vfrac > 0.0) {
                    double rec = Math.round(stmp * vfrac);
                    // A fraction that rounds to a full unit carries into v and leaves divis as x
                    // placeholders.
                    if (rec / stmp >= 1.0)
                        v += 1;
                    else {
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
            if (v == 0) {
                sb.append(words.get("0") + gap); //$NON-NLS-1$
            } else {
                // three digits at a time
                int vLen = vs.length();
                // e.g. "12345" gives mult 1 and first 2, so the groups are "12" at i = 1 and "345"
                // at i = 0.
                int mult = vLen / 3;
                int first = vLen % 3;
                for (int i = mult; i >= 0; i--) {
                    String mil = ""; //$NON-NLS-1$
                    // three digits alignment
                    if (first == 0) {
                        // When the length is a multiple of three, the loop starts one index lower
                        // with a full group.
                        i--;
                        first = 3;
                    }
                    // thousand-thouthand etc. words
                    if (i > 0) {
                        StringBuilder wkey = new StringBuilder("1000"); //$NON-NLS-1$
                        for (int j = 1; j < i; j++)
                            wkey.append("000"); //$NON-NLS-1$
                        // bind is empty, so mil is the bare scale word. The space comes from the
                        // map value itself, e.g. "ezer ".
                        mil = (String)words.get(wkey.toString()) + bind;
                    }
                    // digits string substring for 3 digits
                    String cache = vs.substring(vLen - 3 * i - first, vLen - 3 * i);
                    // flag relevant (different of zero)
                    int relevant = new Integer(cache).intValue();
                    if (relevant != 0) {
                        for (int n = first; n > 0; n--) {
                            //hundred etc. word
                            String num = cache.substring(first - n, first - n + 1);
                            if (n > 2) {
                                //hundred
                                if (!num.equals("0")) { //$NON-NLS-1$
                                    // two hundred uses the short form 'k\u00E9t'
                                    if ( num.equals("2")) //$NON-NLS-1$
                                        num += "y"; //$NON-NLS-1$
                                    // the hundreds digit word
                                    sb.append(words.get(num) + bind);
                                    // "száz" follows the digit word directly, e.g. 300 gives
                                    // "háromszáz" and 200 gives "kétszáz" through the "2y" key.
                                    sb.append((String)words.get("100") + bind); //$NON-NLS-1$
                                }
                            } else {//(if n<3)
                                // 10..19
                                if ( n == 2 && num.equals("1")) { //$NON-NLS-1$
                                    // Teens are looked up by both digits. The break skips the
                                    // units digit.
                                    String wkey = cache.substring(first - n);
                                    // before a thousands word twelve uses the short form 'tizenk\u00E9t'
                                    if (i > 0 && wkey.equals("12")) { //$NON-NLS-1$
                                        sb.append("tizen"); //$NON-NLS-1$
                                        sb.append(words.get("2y")); //$NON-NLS-1$
                                        break;
                                    } else {
                                        sb.append(words.get(wkey));
                                        break;
                                    }
                                }


                                // at least 20
                                if ( (n == 2) && (num.charAt(0) >= '2') ) {
                                    // the rest has additionnal zero and 'x' (the seperator)
                                    String wkey = "0"; //$NON-NLS-1$
                                    // Twenty followed by a nonzero units digit uses key "2x"
                                    // ("huszon"), e.g. 25 gives "huszonöt". A bare 20 and all
                                    // other tens use "<d>0".
                                    if (num.charAt(0) == '2' && !(cache.substring(first - 1, first).equals("0"))) wkey = "x"; //$NON-NLS-1$ //$NON-NLS-2$
                                    num += wkey;
                                }
                                // two before a thousands word
                                if ( i > 0 && n == 1 && num.equals("2")) { //$NON-NLS-1$
                                    //Has 'k\u00E9t' in this case instead of 'kett\u0151'.
                                    num = "2y"; //$NON-NLS-1$
                                }
                                // all other digit
                                if (!num.equals("0")) //$NON-NLS-1$
                                    sb.append(words.get(num)); // the digit word
                                // at least tens
                                if ( (n == 2) && (num.charAt(0) >= '2') ) { // += 2 to 9
                                    // bind is empty here, so this join adds nothing.
                                    if (!(cache.substring(first - 1).equals("0"))) //$NON-NLS-1$
                                        sb.append(bind);
                                }
                            }
                        }
                        // Groups are appended without a separator. e.g. 2345 gives "kétezer
                        // háromszáznegyvenöt", with the only space coming from "ezer ".
                        sb.append(bind + mil);
                        first = 3;
                    }
                }

            }
            if (decim != 0) {
                // A leading space is needed here because a nonzero last group ends without one,
                // e.g. "hét és 5 / 10".
                sb.append(" " + words.get("and") + " " + divis + " / " + divisStr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            // trim() removes the space left by a trailing scale word, e.g. 2000 gives "kétezer".
            return sb.toString().trim();
        } catch (Throwable t) {
            // today there can be no trusted values
            return "Error"; //$NON-NLS-1$
        }
    }

    private final static HashMap words = new HashMap();
    static {
        words.put("minus", "minusz"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("and", "\u00E9s"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("gap", " "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("bind", ""); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("0", "nulla"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1", "egy"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("2", "kett\u0151"); //$NON-NLS-1$ //$NON-NLS-2$
        // Short form of two, used before "száz" and before scale words.
        words.put("2y", "k\u00E9t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("3", "h\u00E1rom"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("4", "n\u00E9gy"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("5", "\u00F6t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("6", "hat"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("7", "h\u00E9t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("8", "nyolc"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("9", "kilenc"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("10", "t\u00EDz"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("11", "tizenegy"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("12", "tizenkett\u0151"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("13", "tizenh\u00E1rom"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("14", "tizenn\u00E9gy"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("15", "tizen\u00F6t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("16", "tizenhat"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("17", "tizenh\u00E9t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("18", "tizennyolc"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("19", "tizenkilenc"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("20", "h\u00FAsz"); //$NON-NLS-1$ //$NON-NLS-2$
        // Combining form of twenty, used only when a units digit follows.
        words.put("2x", "huszon"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("30", "harminc"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("40", "negyven"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("50", "\u00F6tven"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("60", "hatvan"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("70", "hetven"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("80", "nyolcvan"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("90", "kilencven"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("100", "sz\u00E1z"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000", "ezer "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000", "milli\u00F3 "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000", "milli\u00E1rd "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000", "billi\u00F3 "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000000", "billi\u00E1rd "); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
