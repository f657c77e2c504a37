/*
 * Spells a number in Turkish words for the ToWords function. toWords splits the value into an
 * integer part and, when decimal places are requested, a scaled and rounded decimal part. It
 * writes the integer part in three-digit groups from the left, each group followed by its
 * power-of-thousand word from the static trWords table. The decimal part is either spelled digit
 * by digit after "virgül" or shown as a fraction over a power of ten. The gap and bind separators
 * are both empty, so the words of the integer part run together without spaces.
 */
package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Turkish implementation of the ToWords function.
 */
public class FormulaLang_tr extends FormulaLang {
    @Override
    public String toWords(Number value, int decimalPlaces, boolean decimalAsWords) {
        try {
            double dValue = value.doubleValue();
            // Despite its name, this holds the absolute integer part; with no decimal places the
            // value is rounded first, so 2.5 becomes 3.
            long fraction;
            // divisor, the run of x placeholders in digits and the scale i grow by one place per
            // decimal place in the loop below; for two places they end as "100", "xx" and 100.
            String divisor = "10";
            String digits = "x";
            double i = 10;
            if (decimalPlaces == 0) {
                fraction = Math.round(dValue);
                fraction = Math.abs(fraction);
            } else {
                for (int d = 1; d < decimalPlaces; d++) {
                    divisor += "0";
                    digits += "x";
                    i *= 10;
                }
                fraction = Math.abs((long) dValue);
                double decimals = Math.abs(dValue) - fraction;
                if (decimals > 0) {
                    // Scales the fractional part to whole units of the last place, so 0.996 with
                    // two places gives 100; reaching i means it rounded up, so the integer part
                    // gets one more and digits keeps its x placeholders.
                    decimals = Math.round(i * decimals);
                    if ((decimals / i) >= 1) {
                        fraction += 1;
                    } else {
                        // For spelled decimals, adding i and cutting off the leading 1 keeps
                        // leading zeros: 5 with i = 100 gives "105" and then "05"; the fraction
                        // form uses the plain "5".
                        digits = decimalAsWords ? Long.toString((long) decimals + (long) i).substring(1) : Integer.toString((int) decimals);
                    }
                }
            }
            String fNumber = Long.toString(fraction);
            StringBuilder lang = new StringBuilder();
            if (dValue < 0) {
                lang.append(trWords.get("minus") + " ");
            }

            String gap = trWords.get("gap");
            String not = trWords.get("bind");

            // A zero integer part is spelled as sıfır, and -0.4 with no decimal places gives "eksi
            // sıfır" because the sign is taken from dValue.
            if (fraction == 0) {
                lang.append(trWords.get("0") + gap);
            }
            else {
                int numberLen = fNumber.length();
                // numberIndex counts the full three-digit groups and digitsInFirstIndex the size
                // of the leftmost partial group; when the length is a multiple of three, the first
                // pass steps p down once and treats the first group as full, so 123456 is read as
                // 123 and 456.
                int numberIndex = numberLen / 3;
                int digitsInFirstIndex = numberLen % 3;
                for (int p = numberIndex; p >= 0; p--) {
                    String powerOfTenWord = "";
                    if (digitsInFirstIndex == 0 ) {
                        p--;
                        digitsInFirstIndex = 3;
                    }
                    if(p > 0){
                        StringBuilder powerOfTen = new StringBuilder( "1000");
                        for (int k = 1; k < p; k++) {
                            powerOfTen.append("000");
                        }
                        powerOfTenWord = trWords.get(powerOfTen.toString()) + gap;
                    }
                    // Cuts out the current group counted from the right end; for 1234 this is "1"
                    // with p = 1, then "234" with p = 0.
                    String intPrt= fNumber.substring(numberLen - (3*p) - digitsInFirstIndex, numberLen - (p * 3));
                    int intNum = Integer.parseInt(intPrt);
                    // An all-zero group writes neither digits nor its power word, so 1000000 gives
                    // "birmilyon" with no "bin".
                    if (intNum != 0) {
                        String numberC;
                        for (int k = digitsInFirstIndex; k > 0; k--) {
                            numberC = intPrt.substring(digitsInFirstIndex - k, digitsInFirstIndex - k + 1);
                            if (k > 2) {
                                if (!numberC.equals("0")) {
                                    // A hundreds digit of 1 is not spoken, so 100 is yüz rather
                                    // than bir yüz.
                                    if (k != 3 || !numberC.equals("1")) {
                                            lang.append(trWords.get(numberC) + gap);
                                    }
                                    lang.append(trWords.get("100") + gap);
                                }
                            } else {
                                // The tens digit and the unit digit are looked up together as one
                                // key, and break skips the separate unit step.
                                if ((k == 2) && numberC.equals("1")) {
                                    // ten to nineteen have their own words
                                    numberC = intPrt.substring(digitsInFirstIndex - k);
                                    lang.append(trWords.get(numberC));
                                    break;
                                }
                                if (k == 2 && numberC.charAt(0) >= '2') {
                                        numberC += "0";

                                }
                                if (!numberC.equals("0")) {
                                    // Drops bir only for the leading digit of a four-digit number,
                                    // so 1234 traces to "bin", "ikiyüz", "otuz" and "dört", giving
                                    // "binikiyüzotuzdört".
                                    if (numberIndex != 1 || digitsInFirstIndex != 1 || !numberC.equals("1")) {
                                            lang.append(trWords.get(numberC));
                                    }
                                }
                                if (k == 2 && numberC.charAt(0) >= '2' && !intPrt.substring(digitsInFirstIndex - 1).equals("0")) {
                                    lang.append(not);
                                }
                            }
                        }
                        // Every group after the first written one is full, so the width is reset
                        // to three.
                        lang.append(gap + powerOfTenWord);
                        digitsInFirstIndex = 3;
                    }
                }
            }
            if (decimalPlaces != 0) {
                if (decimalAsWords) {
                    if (!digits.contains("x")) {
                        // If the decimal part was zero or rounded up, digits still holds x
                        // placeholders and nothing is added; otherwise each padded digit is
                        // spelled, so 3.05 with two places ends in "virgül sıfır beş".
                        lang.append(" virgül");
                        for (int d = 0; d < digits.length(); d++) {
                            lang.append(' ').append(trWords.get(digits.substring(d, d + 1)));
                        }
                    }
                }
                else {
                    // The and entry already starts with a space, so 3.05 with two places gives "üç
                    // ve 5 / 100", and 3.0 gives "üç ve xx / 100".
                    lang.append(trWords.get("and") + " " + digits + " / " + divisor);
                }
            }
            String words = lang.toString().trim();
            return words;
        } catch (Throwable e) {
        }
        // Reached when anything in the try block throws, for example a null value.
        return "Error";
    }

    private static final HashMap<String, String> trWords = new HashMap<String, String>();

    static {
        trWords.put("komma", "virgül");
        trWords.put("minus", "eksi");
        trWords.put("and", " ve");
        trWords.put("gap", "");
        trWords.put("bind", "");
        trWords.put("0", "sıfır");
        trWords.put("1", "bir");
        trWords.put("2", "iki");
        trWords.put("3", "üç");
        trWords.put("4", "dört");
        trWords.put("5", "beş");
        trWords.put("6", "altı");
        trWords.put("7", "yedi");
        trWords.put("8", "sekiz");
        trWords.put("9", "dokuz");
        trWords.put("10", "on");
        trWords.put("11", "onbir");
        trWords.put("12", "oniki");
        trWords.put("13", "onüç");
        trWords.put("14", "ondört");
        trWords.put("15", "onbeş");
        trWords.put("16", "onaltı");
        trWords.put("17", "onyedi");
        trWords.put("18", "onsekiz");
        trWords.put("19", "ondokuz");
        trWords.put("20", "yirmi");
        trWords.put("30", "otuz");
        trWords.put("40", "kırk");
        trWords.put("50", "elli");
        trWords.put("60", "altmış");
        trWords.put("70", "yetmiş");
        trWords.put("80", "seksen");
        trWords.put("90", "doksan");
        trWords.put("100", "yüz");
        trWords.put("1000", "bin");
        trWords.put("1000000", "milyon");
        trWords.put("1000000000", "milyar");
        trWords.put("1000000000000", "trilyon");
        trWords.put("1000000000000000", "katrilyon");
    }
}
