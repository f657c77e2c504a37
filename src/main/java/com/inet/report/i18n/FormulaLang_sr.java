/*
 * Spells a number out in Serbian Cyrillic words for report formulas, overriding
 * FormulaLang.toWords. A static table, filled once at class load and only read afterwards, maps
 * digit, tens, hundreds and power-of-thousand keys to words, with suffixed keys for feminine and
 * plural forms. toWords splits the value into an integer part and an optional fraction, then walks
 * the integer digits in three-digit groups from the most significant end. Each group's scale word
 * is chosen by its last one or two digits, and the fraction follows either as digit words after
 * "зарез" or as an "и N / 10^d" ratio.
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_sr extends FormulaLang {

    /**
     * Keys are digit strings such as "7", "40" and "300", plus "1000" followed by groups of "000"
     * for scale words. "_a" and "_e" mark the forms used before a feminine scale word, and "_2"
     * marks the scale form after a last digit of 2, 3 or 4. "_2M" marks the form after 0, 5 to 9
     * or a teen, while a last digit 1 outside a teen uses the bare key. "1000_G" is read only for
     * four-digit numbers that start with 1.
     */
    private final static HashMap<String, String> cyrillicWords = new HashMap<>();

    static {
        cyrillicWords.put("minus", "минус");
        cyrillicWords.put("and", "и");
        cyrillicWords.put("gap", " ");
        cyrillicWords.put("bind", " и");
        cyrillicWords.put("0", "нула");
        cyrillicWords.put("1", "један");
        cyrillicWords.put("1_a", "једна");
        cyrillicWords.put("2", "два");
        cyrillicWords.put("2_e", "две");
        cyrillicWords.put("3", "три");
        cyrillicWords.put("4", "четири");
        cyrillicWords.put("5", "пет");
        cyrillicWords.put("6", "шест");
        cyrillicWords.put("7", "седам");
        cyrillicWords.put("8", "осам");
        cyrillicWords.put("9", "девет");
        cyrillicWords.put("10", "десет");
        cyrillicWords.put("11", "једанаест");
        cyrillicWords.put("12", "дванаест");
        cyrillicWords.put("13", "тринаест");
        cyrillicWords.put("14", "четрнаест");
        cyrillicWords.put("15", "петнаест");
        cyrillicWords.put("16", "шеснаест");
        cyrillicWords.put("17", "седамнаест");
        cyrillicWords.put("18", "осамнаест");
        cyrillicWords.put("19", "деветнаест");
        cyrillicWords.put("20", "двадесет");
        cyrillicWords.put("30", "тридесет");
        cyrillicWords.put("40", "четрдесет");
        cyrillicWords.put("50", "педесет");
        cyrillicWords.put("60", "шездесет");
        cyrillicWords.put("70", "седамдесет");
        cyrillicWords.put("80", "осамдесет");
        cyrillicWords.put("90", "деведесет");
        cyrillicWords.put("100", "сто");
        cyrillicWords.put("200", "двеста");
        cyrillicWords.put("300", "триста");
        cyrillicWords.put("400", "четиристо");
        cyrillicWords.put("500", "петсто");
        cyrillicWords.put("600", "шестсто");
        cyrillicWords.put("700", "седамсто");
        cyrillicWords.put("800", "осамсто");
        cyrillicWords.put("900", "деветсто");
        cyrillicWords.put("1000", "хиљада");
        cyrillicWords.put("1000_2", "хиљаде");
        cyrillicWords.put("1000_2M", "хиљада");
        cyrillicWords.put("1000_G", "хиљада");
        cyrillicWords.put("2000", "две хиљаде");
        cyrillicWords.put("5000", "пет хиљада");
        cyrillicWords.put("1000000", "милион");
        cyrillicWords.put("1000000_2", "милиона");
        cyrillicWords.put("1000000_2M", "милиона");
        cyrillicWords.put("1000000000", "милијарда");
        cyrillicWords.put("1000000000_2", "милијарде");
        cyrillicWords.put("1000000000_2M", "милијарди");
        cyrillicWords.put("1000000000000", "билион");
        cyrillicWords.put("1000000000000_2", "билиона");
        cyrillicWords.put("1000000000000_2M", "билиона");
        cyrillicWords.put("1000000000000000", "квадрилион");
        cyrillicWords.put("1000000000000000_2", "квадрилиона");
        cyrillicWords.put("1000000000000000_2M", "квадрилиона");
    }

    @Override
    public String toWords(Number number, int decPlaces, boolean decAsValues) {
        try {
            String ret = "";
            double num = number.doubleValue();
            long value;
            String decStr = "x";
            String decStrDenom = "10";
            double multi = 10d;

            // With no fraction digits the value is rounded half up before the sign is dropped, so
            // 2.5 becomes 3 and -2.5 becomes 2.
            if (decPlaces == 0) {
                value = Math.abs(Math.round(num));
            } else {

                // For decPlaces 3 this leaves decStrDenom "1000", decStr "xxx" and multi 1000. The
                // x placeholders mark a fraction that is not written out as digits.
                for (int i = 1; i < decPlaces; i++) {
                    decStrDenom += "0";
                    decStr += "x";
                    multi *= 10d;
                }
                // The cast truncates toward zero, so -3.75 gives value 3 and decimal 0.75.
                value = Math.abs((long)num);
                double decimal = Math.abs(num) - value;
                if (decimal > 0) {
                    double round = Math.round(multi * decimal);
                    // A fraction that rounds up to a whole unit carries into the integer part. For
                    // example, 1.999 with two places gives round 100 and value 2, and decStr keeps
                    // its placeholders.
                    if (round / multi >= 1) {
                        ++value;
                    } else {
                        // For the digit words leading zeros are padded back, so 0.05 with two places
                        // yields "05", not "5".
                        decStr = Integer.toString((int)round);
                        while (decAsValues && decStr.length() < decPlaces) {
                            decStr = "0" + decStr;
                        }
                    }
                }
            }
            String valStr = Long.toString(value);
            StringBuilder sb = new StringBuilder();

            // minus number
            if (num < 0) {
                sb.append(cyrillicWords.get("minus")).append(" ");
            }
            String gap = cyrillicWords.get("gap");
            String bind = cyrillicWords.get("bind");
            // Zero writes only "нула". A negative input that rounded to zero still has the sign
            // word before it.
            if (value == 0) {
                sb.append(cyrillicWords.get("0")).append(gap);
            } else {
                // ccc counts the full three-digit groups and ccc1 the digits of the short leading
                // group. For 1234567 they are 2 and 1, so the groups "1", "234" and "567" are read
                // with k = 2, 1 and 0, where k is the group's power of a thousand.
                int intPlaces = valStr.length();
                int ccc = intPlaces / 3;
                int ccc1 = intPlaces % 3;
                String str_ccc;
                for (int k = ccc; k >= 0; k--) {
                    str_ccc = "";
                    // When the digit count is a multiple of three there is no short group, so the
                    // leading group takes three digits and k drops by one. For 123456 the groups
                    // are read with k = 1 and 0.
                    if (ccc1 == 0) {
                        --k;
                        ccc1 = 3;
                    }

                    String str_ccc_k = valStr.substring(intPlaces - 3 * k - ccc1, intPlaces - 3 * k);
                    // The scale key is "1000" plus one "000" per extra level, so k = 2 gives
                    // "1000000". A group ending in 21 keeps the bare key and one ending in 23 adds
                    // "_2". Groups such as 11, 13, 25 and 40 add "_2M".
                    if (k > 0) {
                        String value_ccc = "1000";
                        for (int i = 1; i < k; ++i) {
                            value_ccc += "000";
                        }
                        if (str_ccc_k.endsWith("1")) {
                            if (str_ccc_k.length() >= 2 && str_ccc_k.charAt(str_ccc_k.length() - 2) == '1') {
                                value_ccc += "_2M";
                            }
                        } else if (str_ccc_k.endsWith("2") || str_ccc_k.endsWith("3") || str_ccc_k.endsWith("4")) {
                            if (str_ccc_k.length() >= 2 && str_ccc_k.charAt(str_ccc_k.length() - 2) == '1') {
                                value_ccc += "_2M";
                            } else {
                                value_ccc += "_2";
                            }
                        } else {
                            value_ccc += "_2M";
                        }
                        str_ccc = cyrillicWords.get(value_ccc) + gap;
                    }
                    // A group of zeros writes nothing, not even its scale word, so 1000000 reads
                    // "Један милион".
                    if (Integer.parseInt(str_ccc_k) != 0) {
                        for (int j = ccc1; j > 0; --j) {
                            // j is the digit's place in the group: 3 for hundreds, 2 for tens, 1
                            // for units.
                            String str_ccc_k_j = str_ccc_k.substring(ccc1 - j, ccc1 - j + 1);
                            if (j > 2) {
                                if (!str_ccc_k_j.equals("0")) {
                                    String numStr = cyrillicWords.get("100");
                                    sb.append(cyrillicWords.get(str_ccc_k_j + "00")).append(gap);
                                }
                            } else {
                                // A tens digit of 1 reads the last two digits as one word (10 to
                                // 19), and the break skips the units digit.
                                if (j == 2 && str_ccc_k_j.equals("1")) {
                                    String ttt = str_ccc_k.substring(ccc1 - j);
                                    sb.append(cyrillicWords.get(ttt)).append(gap);
                                    break;
                                }
                                if (j == 2 && str_ccc_k_j.charAt(0) >= '2') {
                                    str_ccc_k_j += "0"; // 20, 30...
                                }
                                if (!str_ccc_k_j.equals("0")) {
                                    // A four-digit number has a one-digit thousands group, and
                                    // this branch sets the thousands wording itself. 1xxx writes
                                    // only "хиљада" and 2xxx "две хиљаде". 3xxx and 4xxx write the
                                    // digit and "хиљаде", and 5xxx to 9xxx the digit and "хиљада".
                                    if (intPlaces == 4 && k == 1) {
                                        if (valStr.startsWith("1")) {
                                            if (sb.indexOf(cyrillicWords.get("minus")) == -1) {
                                                str_ccc = cyrillicWords.get("1000_G") + gap;
                                            } else {
                                                str_ccc = cyrillicWords.get("1000") + gap;
                                            }
                                        } else {
                                            if (valStr.startsWith("2")) {
                                                sb.append(cyrillicWords.get("2_e")).append(gap);
                                                str_ccc = cyrillicWords.get("1000_2") + gap;
                                            } else {
                                                if (valStr.startsWith("3") || valStr.startsWith("4")) {
                                                    sb.append(cyrillicWords.get(str_ccc_k_j)).append(gap);
                                                    str_ccc = cyrillicWords.get("1000_2") + gap;
                                                } else {
                                                    sb.append(cyrillicWords.get(str_ccc_k_j)).append(gap); 
                                                    str_ccc = cyrillicWords.get("1000_2M") + gap;
                                                }
                                            }
                                        }
                                    } else
                                     if (k == 1 && str_ccc_k.endsWith("1")) {
                                        if (j == 1 && str_ccc_k.length() >= 2 && str_ccc_k.charAt(str_ccc_k.length() - 2) != '1') {
                                            sb.append(cyrillicWords.get(str_ccc_k_j + "_a"));
                                        } else {
                                            sb.append(cyrillicWords.get(str_ccc_k_j));
                                        }
                                    } else if (k == 1 && str_ccc_k.endsWith("2")) {
                                        if (j == 1) {
                                            sb.append(cyrillicWords.get(str_ccc_k_j + "_e"));// Dve
                                        } else {
                                            sb.append(cyrillicWords.get(str_ccc_k_j));
                                        }
                                    } else if (k == 3 && j == 1) {
                                        if (str_ccc_k.endsWith("1")) {
                                            sb.append(cyrillicWords.get(str_ccc_k_j + "_a"));
                                        } else if (str_ccc_k.endsWith("2")) {
                                            sb.append(cyrillicWords.get(str_ccc_k_j + "_e"));// Dve
                                        } else {
                                            sb.append(cyrillicWords.get(str_ccc_k_j));
                                        }
                                    } else {
                                        sb.append(cyrillicWords.get(str_ccc_k_j));
                                    }
                                    // Tens from 20 upward are joined to a nonzero units digit by "
                                    // и", so 45 gives "четрдесет и пет".
                                    if (j == 2 && str_ccc_k_j.charAt(0) >= '2') {
                                        if (!str_ccc_k.endsWith("0")) {
                                            sb.append(bind); // i x
                                        }

                                    }
                                    sb.append(gap);
                                }
                            }
                        }
                        if (str_ccc.startsWith(cyrillicWords.get("1000_G"))) {
                            sb.append(str_ccc);
                        } else {
                            sb.append(str_ccc);
                        }

                        // The leading group never starts with a zero, so it is nonzero and this
                        // line runs after it. Every later group is then read as three full digits.
                        ccc1 = 3;
                    }
                }
            }
            if (decPlaces != 0) {
                // Digit words are written only when decStr holds real digits. A fraction of zero,
                // or one that carried into the integer part, leaves the placeholders and adds
                // nothing.
                if (decAsValues) {
                    if (!decStr.contains("x")) {
                        sb.append("зарез");
                        for (int z = 0; z < decStr.length(); ++z) {
                            sb.append(gap).append(cyrillicWords.get(decStr.substring(z, z + 1)));
                        }
                    }
                } else {
                    // Ratio form: 12.5 with two places gives "Дванаест и 50 / 100". With no
                    // fraction the placeholders are written, as in "и xx / 100".
                    sb.append(cyrillicWords.get("and") + " " + decStr)
                        .append(" / ")
                        .append(decStrDenom);
                }
            }
            // Only non-negative results get a capital first letter; negative ones begin with a
            // lowercase "минус".
            if (num >= 0) {
                char[] celica = {sb.charAt(0)};
                sb.setCharAt(0, new String(celica).toUpperCase().toCharArray()[0]);
            }
            return sb.toString().trim();
        } catch (Throwable e) {

        }
        return "Error ToWords_sr";
    }

}
