/*
 * Spells a number in traditional Chinese financial numerals for the ToWords function. toWords
 * splits the value into an integer part and a rounded decimal part. It writes the integer part in
 * four-digit groups from the left, each followed by 萬, 億 or 兆 from the zhTwWords table. Then it
 * spells each decimal digit after 點. The isZero flag carries over from one group to the next, so
 * skipped zeros yield one 零 before the next written digit.
 */
package com.inet.report.i18n;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Traditional Chinese implementation of the ToWords function.
 */
public class FormulaLang_zh_TW extends FormulaLang implements Serializable {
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
                lang.append(zhTwWords.get("minus"));
            }
            String gap = zhTwWords.get("gap");
            // set when skipped zeros require a zero word before the next digit
            boolean isZero = false;
            if (fraction == 0) {
                lang.append(zhTwWords.get("0") + gap);
            } else if (fraction <= 40 && zhTwWords.containsKey(fNumber)) {
                String numberWord = zhTwWords.get(fNumber);
                lang.append(numberWord + gap);
            } else {
                int numberLen = fNumber.length();
                // A length that is a multiple of four makes the first pass step p down once and
                // treat the first group as full, so 12003456 splits into 1200 and 3456.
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
                        // giving 億 for p = 2 and 兆 for p = 3.
                        StringBuilder powerOfTen = new StringBuilder("10000");
                        for (int k = 1; k < p; k++) {
                            powerOfTen.append("0000");
                        }
                        powerOfTenWord = zhTwWords.get(powerOfTen.toString()) + gap;
                    }
                    // Cuts out the current group counted from the right end of the digit string.
                    String intPrt = fNumber.substring(numberLen - (4 * p) - digitsInFirstIndex, numberLen - (p * 4));
                    int intNum = Integer.parseInt(intPrt);
                    // A zero group writes nothing, not even its power word, but asks for a 零
                    // before the next digit, so 100000005 gives 壹億零伍.
                    if (intNum == 0) {
                        isZero = true;
                    } else {
                        String numberC;
                        boolean dozen = false;
                        for (int k = digitsInFirstIndex; k > 0; k--) {
                            int position = digitsInFirstIndex - k;
                            numberC = intPrt.substring(position, position + 1);
                            if (!numberC.equals("0")) {
                                if (isZero) {
                                    lang.append(zhTwWords.get("0"));
                                }
                                isZero = false;
                                if ((k == 2) && numberC.charAt(0) == '1') {
                                    // Only numbers below 20 drop the leading 壹, so 15 is 拾伍, while
                                    // 115 is 壹佰壹拾伍 and 100000 is 壹拾萬.
                                    if ((fraction < 20)) {
                                        numberC += "0";
                                    }
                                }
                                lang.append(zhTwWords.get(numberC) + gap);
                                String praefix = "";
                                // The praefix names the place of the digit just written: 仟 for k =
                                // 4, 佰 for 3 and 拾 for 2.
                                switch (k) {
                                case 3:
                                    praefix = zhTwWords.get("100");
                                    break;
                                case 4:
                                    praefix = zhTwWords.get("1000");
                                    break;
                                case 2:
                                    if (dozen == true) {
                                        if (intNum == 10) {
                                            k = 0;
                                        }
                                        dozen = false;
                                        break;
                                    }
                                    // For numbers of 20 or more, the tens digit is followed by 拾;
                                    // below 20, the 拾 was already written as the digit itself.
                                    if (fraction >= 20) {
                                        praefix = zhTwWords.get("10");
                                    }
                                default:
                                    break;
                                }
                                lang.append(praefix + gap);
                            } else {
                                // Clearing the flag on a group's last zero keeps 12003456 as
                                // 壹仟貳佰萬參仟肆佰伍拾陸, with no 零.
                                if (k == 1) {
                                    isZero = false;
                                } else {
                                    isZero = true;
                                }

                            }
                        }
                        // Every group after the first written one is full, so the width is reset
                        // to four.
                        lang.append(gap + powerOfTenWord);
                        digitsInFirstIndex = 4;
                    }
                }
            }
            if (decimalPlaces != 0) {
                lang.append(zhTwWords.get("and"));
                // Placeholders mean a zero or rounded-up decimal part, which the padding below
                // spells as zeros: 3.0 with two places gives 參點零零.
                if (digits.startsWith("x")) {
                    digits = "";
                } else {
                    // Dividing by i and cutting off the leading "0." restores the leading zeros:
                    // "5" with i = 100 gives "0.05" and then "05", so 3.05 reads 參點零伍.
                    String digitsWords = Double.toString(Double.parseDouble(digits) / i);
                    digits = digitsWords.substring(2, digitsWords.length());
                }
                int d = digits.length();
                // Double.toString drops trailing zeros, so 0.5 with two places yields "5", and
                // this padding turns it back into "50".
                if ((decimalPlaces - d) > 0) {
                    int l = decimalPlaces - d;
                    for (d = 0; d < l; d++) {
                        digits += "0";
                    }
                }
                // Exactly decimalPlaces digits are spelled, one lookup per digit, whether or not
                // decimalAsWords is set.
                for (int k = 0; k < decimalPlaces; k++) {
                    String n = digits.substring(k, k + 1);
                    lang.append(zhTwWords.get(n));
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

    private static final HashMap<String, String> zhTwWords = new HashMap<String, String>();

    static {
        zhTwWords.put("minus", "負");
        zhTwWords.put("and", "點");
        // separators between words, empty for Chinese
        zhTwWords.put("gap", "");
        zhTwWords.put("bind", "");
        zhTwWords.put("0", "零");
        zhTwWords.put("1", "壹");
        zhTwWords.put("2", "貳");
        zhTwWords.put("3", "參");
        zhTwWords.put("4", "肆");
        zhTwWords.put("5", "伍");
        zhTwWords.put("6", "陸");
        zhTwWords.put("7", "柒");
        zhTwWords.put("8", "捌");
        zhTwWords.put("9", "玖");
        zhTwWords.put("10", "拾");
        zhTwWords.put("100", "佰");
        zhTwWords.put("1000", "仟");
        zhTwWords.put("10000", "萬");
        zhTwWords.put("100000000", "億");
        zhTwWords.put("1000000000000", "兆");

    }
}
