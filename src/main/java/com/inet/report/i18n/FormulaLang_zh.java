/*
 * Spells a number in Chinese numerals for the ToWords function. toWords splits the value into an
 * integer part and a rounded decimal part. It writes the integer part in four-digit groups from
 * the left, each followed by its power word 万, 亿 or 兆 from the zhWords table. Then it spells every
 * decimal digit after 点. The isZero flag carries over from one group to the next, so that a run of
 * skipped zeros yields a single 〇 before the next written digit.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Chinese implementation of the ToWords function.
 */
public class FormulaLang_zh extends FormulaLang implements Serializable {
    @Override
    public String toWords(Number value, int decimalPlaces, boolean decimalAsWords) {
        try {

            double dValue = value.doubleValue();
            long fraction;
            String divisor = "10";
            String digits = "x";
            double i = 10;
            // With no decimal places the value is rounded; otherwise the integer part is
            // truncated, and the rest is scaled by i, which is 10 to the power of decimalPlaces,
            // with a round-up to i carried into the integer part.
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
                    decimals = Math.round(i * decimals);
                    if ((decimals / i) >= 1) {
                        fraction += 1;
                    } else {
                        // Leading zeros are dropped here, so 3.05 with two places stores "5"; they
                        // are restored from i when the decimals are spelled.
                        digits = Integer.toString((int) decimals);
                    }
                }
            }
            String fNumber = Long.toString(fraction);
            StringBuilder lang = new StringBuilder();
            if (dValue < 0) {
                lang.append(zhWords.get("minus"));
            }
            String gap = zhWords.get("gap");
            // set when skipped zeros require a zero word before the next digit
            boolean isZero = false;
            if (fraction == 0) {
                lang.append(zhWords.get("0") + gap);
            } else if (fraction <= 40 && zhWords.containsKey(fNumber)) {
                String numberWord = zhWords.get(fNumber);
                lang.append(numberWord + gap);
            } else {
                int numberLen = fNumber.length();
                // Groups of four digits match 万, 亿 and 兆; a length that is a multiple of four
                // makes the first pass step p down once and treat the first group as full, so
                // 12003456 splits into 1200 and 3456.
                int maxPowerOrdTen = numberLen / 4;
                int digitsInFirstIndex = numberLen % 4;
                for (int p = maxPowerOrdTen; p >= 0; p--) {
                    String powerOfTenWord = "";
                    if (digitsInFirstIndex == 0) {
                        p--;
                        digitsInFirstIndex = 4;
                    }
                    if (p > 0) {
                        // The key is "10000" for p = 1 and gains four zeros per further step,
                        // giving 亿 for p = 2 and 兆 for p = 3.
                        StringBuilder powerOfTen = new StringBuilder("10000");
                        for (int k = 1; k < p; k++) {
                            powerOfTen.append("0000");
                        }
                        powerOfTenWord = zhWords.get(powerOfTen.toString()) + gap;
                    }
                    String intPrt = fNumber.substring(numberLen - (4 * p) - digitsInFirstIndex, numberLen - (p * 4));
                    int intNum = Integer.parseInt(intPrt);
                    // A zero group writes nothing, not even its power word, but asks for a 〇
                    // before the next digit, so 100000005 gives 一亿〇五.
                    if (intNum == 0) {
                        isZero = true;
                    } else {
                        String numberC;
                        boolean dozen = false;
                        // dozen marks a leading group of 10 to 19, which is read without a leading
                        // 一: 15 is 十五, and 100000 is 十万.
                        if (p == maxPowerOrdTen) {
                            if (intNum >= 10 && intNum < 20) {
                                dozen = true;
                            }
                        }
                        for (int k = digitsInFirstIndex; k > 0; k--) {
                            int position = digitsInFirstIndex - k;
                            numberC = intPrt.substring(position, position + 1);
                            if (!numberC.equals("0")) {
                                if (isZero) {
                                    lang.append(zhWords.get("0"));
                                }
                                isZero = false;
                                // Appending "0" turns a tens digit of 1 into the key for 十;
                                // outside a leading dozen, a number of 20 or more keeps 一 and gets
                                // 十 as praefix, so 115 is 一百一十五.
                                if ((k == 2) && numberC.charAt(0) == '1') {
                                    if ((fraction < 20) || (dozen == true)) {
                                        numberC += "0";
                                    }
                                }
                                lang.append(zhWords.get(numberC) + gap);
                                String praefix = "";
                                // The praefix names the place of the digit just written: 千 for k =
                                // 4, 百 for 3 and 十 for 2.
                                switch (k) {
                                case 3:
                                    praefix = zhWords.get("100");
                                    break;
                                case 4:
                                    praefix = zhWords.get("1000");
                                    break;
                                case 2:
                                    // For a dozen, 十 is already written; for exactly 10, setting k
                                    // to 0 ends the digit loop before the zero unit digit.
                                    if (dozen == true) {
                                        if (intNum == 10) {
                                            k = 0;
                                        }
                                        dozen = false;
                                        break;
                                    }
                                    // The case falls through to default, which adds nothing more.
                                    if (fraction >= 20) {
                                        praefix = zhWords.get("10");
                                    }
                                default:
                                    break;
                                }
                                lang.append(praefix + gap);
                            } else {
                                // Clearing the flag on a group's last zero keeps 12003456 as
                                // 一千二百万三千四百五十六, with no 〇.
                                if (k == 1) {
                                    isZero = false;
                                } else {
                                    isZero = true;
                                }

                            }
                        }
                        lang.append(gap + powerOfTenWord);
                        digitsInFirstIndex = 4;
                    }
                }
            }
            if (decimalPlaces != 0) {
                lang.append(zhWords.get("and"));
                // Placeholders mean a zero or rounded-up decimal part, which the padding below
                // spells as zeros: 3.0 with two places gives 三点〇〇.
                if (digits.startsWith("x")) {
                    digits = "";
                } else {
                    // Dividing by i and cutting off the leading "0." restores the leading zeros:
                    // "5" with i = 100 gives "0.05" and then "05", so 3.05 reads 三点〇五.
                    String digitsWords = Double.toString(Double.parseDouble(digits) / i);
                    digits = digitsWords.substring(2, digitsWords.length());
                }
                int d = digits.length();
                // Double.toString drops trailing zeros, so 0.5 with two places yields "5", and
                // this padding turns it back into "50".
                if ((decimalPlaces - d) > 0) {
                    int l = decimalPlaces - d;
                    for (d = 0; d < l; d++)
                        digits += "0";
                }
                // Exactly decimalPlaces digits are spelled, one lookup per digit.
                for (int k = 0; k < decimalPlaces; k++) {
                    String n = digits.substring(k, k + 1);
                    lang.append(zhWords.get(n));
                }
            }
            String words = lang.toString();
            words = words.trim();
            return words;
        } catch (Throwable e) {
        }
        // Reached when anything in the try block throws, for example a null value.
        return "Error";
    }

    private static final HashMap<String, String> zhWords = new HashMap<String, String>();

    static {
        zhWords.put("minus", "負");
        zhWords.put("and", "点");
        // separators between words, empty for Chinese
        zhWords.put("gap", "");
        zhWords.put("bind", "");
        zhWords.put("0", "〇");
        zhWords.put("1", "一");
        zhWords.put("2", "二");
        zhWords.put("3", "三");
        zhWords.put("4", "四");
        zhWords.put("5", "五");
        zhWords.put("6", "六");
        zhWords.put("7", "七");
        zhWords.put("8", "八");
        zhWords.put("9", "九");
        zhWords.put("10", "十");
        zhWords.put("100", "百");
        zhWords.put("1000", "千");
        zhWords.put("10000", "万");
        zhWords.put("100000000", "亿");
        zhWords.put("1000000000000", "兆");

    }
}
