/*
 * Turns a number into Serbian words in Latin script for report formulas, overriding
 * FormulaLang.toWords. Words come from a static key-to-word table that is filled at class load and
 * then only read. The integer part is spelled in three-digit groups from the left, with scale
 * words such as "hiljada" or "miliona" chosen by each group's final digits. The fraction is either
 * spelled digit by digit after "zarez" or written as "i N / 10^d", depending on decAsValues.
 */
package com.inet.report.i18n;

import java.util.HashMap;

public class FormulaLang_sr_Latn extends FormulaLang {

    /**
     * Keys pair each spoken unit with its value as a string: "5", "50", "500", and "1000" with
     * added "000" groups for scale words. Suffixed keys hold inflected forms: "_a" and "_e" for
     * one and two before a feminine scale word, and "_2" for a count ending in 2 to 4. "_2M"
     * covers 0, 5 to 9 and teens.
     */
    private final static HashMap<String, String> latinWords = new HashMap<>();

    static {
        latinWords.put("minus", "minus");
        latinWords.put("and", "i");
        latinWords.put("gap", " ");
        latinWords.put("bind", " i");
        latinWords.put("0", "nula");
        latinWords.put("1", "jedan");
        latinWords.put("1_a", "jedna");
        latinWords.put("2", "dva");
        latinWords.put("2_e", "dve");
        latinWords.put("3", "tri");
        latinWords.put("4", "četiri");
        latinWords.put("5", "pet");
        latinWords.put("6", "šest");
        latinWords.put("7", "sedam");
        latinWords.put("8", "osam");
        latinWords.put("9", "devet");
        latinWords.put("10", "deset");
        latinWords.put("11", "jedanaest");
        latinWords.put("12", "dvanaest");
        latinWords.put("13", "trinaest");
        latinWords.put("14", "četrnaest");
        latinWords.put("15", "petnaest");
        latinWords.put("16", "šesnaest");
        latinWords.put("17", "sedamnaest");
        latinWords.put("18", "osamnaest");
        latinWords.put("19", "devetnaest");
        latinWords.put("20", "dvadeset");
        latinWords.put("30", "trideset");
        latinWords.put("40", "četrdeset");
        latinWords.put("50", "pedeset");
        latinWords.put("60", "šezdeset");
        latinWords.put("70", "sedamdeset");
        latinWords.put("80", "osamdeset");
        latinWords.put("90", "devedeset");
        latinWords.put("100", "sto");
        latinWords.put("200", "dvesta");
        latinWords.put("300", "trista");
        latinWords.put("400", "četiristo");
        latinWords.put("500", "petsto");
        latinWords.put("600", "šeststo");
        latinWords.put("700", "sedamsto");
        latinWords.put("800", "osamsto");
        latinWords.put("900", "devetsto");
        latinWords.put("1000", "hiljada");
        latinWords.put("1000_2", "hiljade");
        latinWords.put("1000_2M", "hiljada");
        latinWords.put("1000_G", "hiljada");
        latinWords.put("2000", "dve hiljade");
        latinWords.put("5000", "pet hiljada");
        latinWords.put("1000000", "milion");
        latinWords.put("1000000_2", "miliona");
        latinWords.put("1000000_2M", "miliona");
        latinWords.put("1000000000", "milijarda");
        latinWords.put("1000000000_2", "milijarde");
        latinWords.put("1000000000_2M", "milijardi");
        latinWords.put("1000000000000", "bilion");
        latinWords.put("1000000000000_2", "biliona");
        latinWords.put("1000000000000_2M", "biliona");
        latinWords.put("1000000000000000", "kvadrilion");
        latinWords.put("1000000000000000_2", "kvadriliona");
        latinWords.put("1000000000000000_2M", "kvadriliona");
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

            // Whole-number mode rounds half up first, so 7.5 is spelled as eight.
            if (decPlaces == 0) {
                value = Math.abs(Math.round(num));
            } else {

                // For decPlaces 2 this yields decStrDenom "100", decStr "xx" and multi 100. The x
                // characters stand for an unspelled fraction.
                for (int i = 1; i < decPlaces; i++) {
                    decStrDenom += "0";
                    decStr += "x";
                    multi *= 10d;
                }
                value = Math.abs((long)num);
                double decimal = Math.abs(num) - value;
                if (decimal > 0) {
                    double round = Math.round(multi * decimal);
                    // Rounding can reach a whole unit: 4.996 with two places gives round 100, so
                    // value becomes 5 and decStr stays "xx".
                    if (round / multi >= 1) {
                        ++value;
                    } else {
                        // For digit words, adding multi and dropping the first character keeps
                        // leading zeros. For example, 0.05 with two places gives round 5, then
                        // "105", then "05"; the ratio form writes plain 5.
                        decStr = decAsValues ? Long.toString((long)multi + (long)round).substring(1) : Integer.toString((int)round);
                    }
                }
            }
            String valStr = Long.toString(value);
            StringBuilder sb = new StringBuilder();

            // minus number
            if (num < 0) {
                sb.append(latinWords.get("minus")).append(" ");
            }
            String gap = latinWords.get("gap");
            String bind = latinWords.get("bind");
            // A value of zero, including a negative input that rounded to zero, is spelled as
            // "nula".
            if (value == 0) {
                sb.append(latinWords.get("0")).append(gap);
            } else {
                // For 45678 there are 5 digits, so ccc is 1 and ccc1 is 2. The group "45" is read
                // with k = 1 and "678" with k = 0.
                int intPlaces = valStr.length();
                int ccc = intPlaces / 3;
                int ccc1 = intPlaces % 3;
                String str_ccc;
                for (int k = ccc; k >= 0; k--) {
                    str_ccc = "";
                    // A digit count divisible by three means the first group is full, so k is
                    // lowered to match it.
                    if (ccc1 == 0) {
                        --k;
                        ccc1 = 3;
                    }

                    String str_ccc_k = valStr.substring(intPlaces - 3 * k - ccc1, intPlaces - 3 * k);
                    // k = 3 builds "1000000000". Two milliards then take "_2" ("milijarde"), and
                    // five take "_2M" ("milijardi").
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
                        str_ccc = latinWords.get(value_ccc) + gap;
                    }
                    // Zero groups add neither digits nor a scale word, so 5000000 becomes "Pet
                    // miliona".
                    if (Integer.parseInt(str_ccc_k) != 0) {
                        for (int j = ccc1; j > 0; --j) {
                            String str_ccc_k_j = str_ccc_k.substring(ccc1 - j, ccc1 - j + 1);
                            if (j > 2) {
                                if (!str_ccc_k_j.equals("0")) {
                                    String numStr = latinWords.get("100");
                                    sb.append(latinWords.get(str_ccc_k_j + "00")).append(gap);
                                }
                            } else {
                                // 17 is found as one key, "sedamnaest", and its units digit is not
                                // spelled again.
                                if (j == 2 && str_ccc_k_j.equals("1")) {
                                    String ttt = str_ccc_k.substring(ccc1 - j);
                                    sb.append(latinWords.get(ttt)).append(gap);
                                    break;
                                }
                                if (j == 2 && str_ccc_k_j.charAt(0) >= '2') {
                                    str_ccc_k_j += "0"; // 20, 30...
                                }
                                if (!str_ccc_k_j.equals("0")) {
                                    // Four-digit numbers choose their own thousands wording here.
                                    // For example, 2500 gives "dve hiljade" followed by "petsto".
                                    if (intPlaces == 4 && k == 1) {
                                        if (valStr.startsWith("1")) {
                                            if (sb.indexOf(latinWords.get("minus")) == -1) {
                                                str_ccc = latinWords.get("1000_G") + gap;
                                            } else {
                                                str_ccc = latinWords.get("1000") + gap;
                                            }
                                        } else {
                                            if (valStr.startsWith("2")) {
                                                sb.append(latinWords.get("2_e")).append(gap);
                                                str_ccc = latinWords.get("1000_2") + gap;
                                            } else {
                                                if (valStr.startsWith("3") || valStr.startsWith("4")) {
                                                    sb.append(latinWords.get(str_ccc_k_j)).append(gap);
                                                    str_ccc = latinWords.get("1000_2") + gap;
                                                } else {
                                                    sb.append(latinWords.get(str_ccc_k_j)).append(gap); 
                                                    str_ccc = latinWords.get("1000_2M") + gap;
                                                }
                                            }
                                        }
                                    } else
                                     if (k == 1 && str_ccc_k.endsWith("1")) {
                                        if (j == 1 && str_ccc_k.length() >= 2 && str_ccc_k.charAt(str_ccc_k.length() - 2) != '1') {
                                            sb.append(latinWords.get(str_ccc_k_j + "_a"));
                                        } else {
                                            sb.append(latinWords.get(str_ccc_k_j));
                                        }
                                    } else if (k == 1 && str_ccc_k.endsWith("2")) {
                                        if (j == 1) {
                                            sb.append(latinWords.get(str_ccc_k_j + "_e"));// Dve
                                        } else {
                                            sb.append(latinWords.get(str_ccc_k_j));
                                        }
                                    } else if (k == 3 && j == 1) {
                                        if (str_ccc_k.endsWith("1")) {
                                            sb.append(latinWords.get(str_ccc_k_j + "_a"));
                                        } else if (str_ccc_k.endsWith("2")) {
                                            sb.append(latinWords.get(str_ccc_k_j + "_e"));// Dve
                                        } else {
                                            sb.append(latinWords.get(str_ccc_k_j));
                                        }
                                    } else {
                                        sb.append(latinWords.get(str_ccc_k_j));
                                    }
                                    // The joining " i" is added only when the units digit is
                                    // nonzero, so 63 gives "šezdeset i tri" but 60 just
                                    // "šezdeset".
                                    if (j == 2 && str_ccc_k_j.charAt(0) >= '2') {
                                        if (!str_ccc_k.endsWith("0")) {
                                            sb.append(bind); // i x
                                        }

                                    }
                                    sb.append(gap);
                                }
                            }
                        }
                        if (str_ccc.startsWith(latinWords.get("1000_G"))) {
                            sb.append(str_ccc);
                        } else {
                            sb.append(str_ccc);
                        }

                        // The leading group is never zero, so this always runs once. Every later
                        // group then spans three digits.
                        ccc1 = 3;
                    }
                }
            }
            if (decPlaces != 0) {
                // Placeholders left in decStr (zero fraction or carry) suppress the "zarez" part
                // entirely.
                if (decAsValues) {
                    if (!decStr.contains("x")) {
                        sb.append("zarez");
                        for (int z = 0; z < decStr.length(); ++z) {
                            sb.append(gap).append(latinWords.get(decStr.substring(z, z + 1)));
                        }
                    }
                } else {
                    // 3.25 with two places becomes "Tri i 25 / 100".
                    sb.append(latinWords.get("and") + " " + decStr)
                        .append(" / ")
                        .append(decStrDenom);
                }
            }
            // The first letter is capitalised only for non-negative input; negative results begin
            // with "minus".
            if (num >= 0) {
                char[] celica = {sb.charAt(0)};
                sb.setCharAt(0, new String(celica).toUpperCase().toCharArray()[0]);
            }
            return sb.toString().trim();
        } catch (Throwable e) {

        }
        return "Error ToWords_sr_Latn";
    }

}
