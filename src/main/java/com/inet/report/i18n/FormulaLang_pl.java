package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Polish version of countToWords
 */
public class FormulaLang_pl extends FormulaLang implements Serializable {

    /**
     * Spells the number in Polish words, declining the scale words by the group value, then
     * appends "i <n> / <10^digits>". Any exception returns "Error".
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
            // truncated and the fraction is scaled to 'digits' places.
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
            if (v == 0) {
                sb.append(words.get("0") + gap); //$NON-NLS-1$
            } else {
                // three digits at a time
                int vLen = vs.length();
                // e.g. "1234567" gives mult 2 and first 1, so the groups are "1", "234" and "567"
                // at i = 2, 1 and 0.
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
                    // digits string substring for 3 digits
                    String cache = vs.substring(vLen - 3 * i - first, vLen - 3 * i);
                    // flag relevant (different of zero)
                    int relevant = 0;
                    try {
                      relevant = Integer.parseInt(cache);
                    }
                    catch (Exception e) {}
                    // Unlike the other languages, the scale word is chosen only for nonzero
                    // groups, because its form depends on the group's value.
                    if (relevant != 0) {
                        // thousand-thouthand etc. words
                        if (i > 0) {
                            StringBuilder wkey = new StringBuilder("1000"); //$NON-NLS-1$
                            for (int j = 1; j < i; j++)
                                wkey.append("000"); //$NON-NLS-1$
                            // polish specific numeral and cases
                            mil = (String)words.get(wkey.toString());
                            String whichEnding = ""; //$NON-NLS-1$
                            // Thousands: groups ending in 2, 3 or 4, but not in 12..14, take
                            // "tysiące"; the others take "tysięcy". e.g. 3000 gives "trzy tysiące"
                            // and 5000 gives "pięć tysięcy". A group exactly "1" keeps "tysiąc".
                            if (i == 1 && !cache.equals("1")) { //$NON-NLS-1$
                                if (cache.endsWith("12") || cache.endsWith("13") || cache.endsWith("14")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    // genetive, plural case
                                    mil = "tysi\u0119cy"; //$NON-NLS-1$
                                } else {
                                    if (cache.endsWith("2") || cache.endsWith("3") || cache.endsWith("4")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        // nominative, plural case
                                        whichEnding = "e"; //$NON-NLS-1$
                                    } else {
                                        // genetive, plural case
                                        mil = "tysi\u0119cy"; //$NON-NLS-1$
                                    }
                                }
                            }
                            // Millions and above take ending "y" after 2..4 (not 12..14) and "ów"
                            // otherwise. e.g. 2000000 gives "dwa miliony" and 5000000 gives "pięć
                            // milionów".
                            if (i > 1) {
                                if (cache.endsWith("12") || cache.endsWith("13") || cache.endsWith("14")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    // genetive, plural case
                                    whichEnding = "\u00F3w"; //$NON-NLS-1$
                                } else {
                                    if (cache.endsWith("2") || cache.endsWith("3") || cache.endsWith("4")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        // nominative, plural case
                                        whichEnding = "y"; //$NON-NLS-1$
                                    } else {
                                        // genetive, plural case
                                        whichEnding = "\u00F3w"; //$NON-NLS-1$
                                    }
                                }
                            }
                            // A group of value 1 clears the ending, giving "milion" or "miliard".
                            if (relevant == 1)
                                whichEnding = ""; //$NON-NLS-1$
                            mil += whichEnding;
                            mil += gap;
                        }
                        // If the leading group is exactly one and has a scale word, its digit word
                        // is dropped. e.g. 1500 gives "tysiąc pięćset" and 1000000 gives "milion".
                        for (int n = first; n > 0; n--) {
                            //hundred etc. word
                            String num = cache.substring(first - n, first - n + 1);
                            // singular "tysiac"
                            if (relevant == 1 && i == mult && i > 0)
                                break;
                            // Hundreds have their own keys "100".."900", e.g. digit 2 looks up
                            // "200", "dwieście".
                            if (n > 2) {
                                //hundred
                                if (!num.equals("0")) { //$NON-NLS-1$
                                    // the hundreds word
                                    sb.append(words.get(num + "00") + gap); //$NON-NLS-1$
                                }
                            } else//(if n<3)
                            {
                                // 10..19 exceptions
                                if ( n == 2 && num.equals("1") ) { //$NON-NLS-1$
                                    // Teens are looked up by both digits. The break skips the
                                    // units digit.
                                    String wkey = cache.substring(first - n);
                                    sb.append(words.get(wkey));
                                    break;
                                }
                                // at least 20
                                if ( (n == 2) && (num.charAt(0) >= '2') ) {
                                    // the rest has additionnal zero
                                    num += "0"; //$NON-NLS-1$
                                }
                                // all other digit
                                if (!num.equals("0")) //$NON-NLS-1$
                                    sb.append(words.get(num)); // the digit word
                                // at least tens
                                if ( (n == 2) && (num.charAt(0) >= '2') ) { // += 2 to 9
                                    // bind is a space, so 25 gives "dwadzieścia pięć".
                                    if (!(cache.substring(first - 1).equals("0"))) //$NON-NLS-1$
                                        sb.append(bind);
                                }
                            }
                        }
                        // Each group leaves a trailing gap, so the fraction's "i" below needs no
                        // leading space.
                        sb.append(gap + mil);
                        first = 3;
                    }
                }

            }
            if (decim != 0) {
                sb.append(words.get("and") + " " + divis + " / " + divisStr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return sb.toString().trim();
        } catch (Throwable t) {
            // today there can be no trusted values
            return "Error"; //$NON-NLS-1$
        }
    }

    /**
     * Scale keys here only reach 10^12.
     */
    private final static HashMap words = new HashMap();
    static {
        words.put("minus", "minus"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("and", "i"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("gap", " "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("bind", " "); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("0", "zero"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1", "jeden"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("2", "dwa"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("3", "trzy"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("4", "cztery"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("5", "pi\u0119\u0107"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("6", "sze\u015b\u0107"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("7", "siedem"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("8", "osiem"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("9", "dziewi\u0119\u0107"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("10", "dziesi\u0119\u0107"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("11", "jedena\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("12", "dwana\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("13", "trzyna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("14", "czterna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("15", "pi\u0119tna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("16", "szesna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("17", "siedemna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("18", "osiemna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("19", "dziewi\u0119tna\u015Bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("20", "dwadzie\u015Bcia"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("30", "trzydzie\u015Bci"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("40", "czterdzie\u015Bci"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("50", "pi\u0119\u0107dziesi\u0105t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("60", "sze\u015B\u0107dziesi\u0105t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("70", "siedemdziesi\u0105t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("80", "osiemdziesi\u0105t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("90", "dziewi\u0119\u0107dziesi\u0105t"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("100", "sto"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("200", "dwie\u015bcie"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("300", "trzysta"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("400", "czterysta"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("500", "pi\u0119\u0107set"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("600", "sze\u015b\u0107set"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("700", "siedemset"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("800", "osiemset"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("900", "dziewi\u0119\u0107set"); //$NON-NLS-1$ //$NON-NLS-2$
        // Base form; toWords appends "e", "y" or "ów", or writes "tysięcy" in full.
        words.put("1000", "tysi\u0105c"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000", "milion"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000", "miliard"); //$NON-NLS-1$ //$NON-NLS-2$
        words.put("1000000000000", "bilion"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
