package com.inet.report.i18n;

import java.util.HashMap;

/**
 * Thai implementation of the ToWords function.
 */
public class FormulaLang_th extends FormulaLang {
    /**
     * Spells the integer part in Thai and then the decimals, either digit by digit after "จุด" or
     * as "และ digits / divisor". Any exception yields "Error: ToWords" instead of propagating.
     */
    @Override
    public String toWords(Number value, int decimalPlaces, boolean decimalAsWords) {
        try {
            double dValue = value.doubleValue();
            long fraction;
            String divisor = "10";
            String digits = "x";
            double i = 10;
            // With no decimal places the value is rounded with Math.round, e.g. 2.5 gives 3. The
            // sign is written separately from dValue.
            if (decimalPlaces == 0) {
                fraction = Math.round(dValue);
                fraction = Math.abs(fraction);
            }
            else {
                // For decimalPlaces 3 this gives divisor "1000", digits "xxx" and i 1000. The x
                // placeholder means there are no decimals to write.
                for (int d = 1; d < decimalPlaces; d++) {
                    divisor += "0";
                    digits += "x";
                    i *= 10;
                }
                fraction = Math.abs((long)dValue);
                double decimals = Math.abs(dValue)-fraction;
                if (decimals > 0) {
                    // E.g. 3.456 with two places gives 46. When rounding reaches i, as 3.999 gives
                    // 100, one is carried into the integer part and digits keeps its placeholder.
                    decimals = Math.round(i*decimals);
                    if ((decimals/i) >= 1) {
                        fraction += 1;
                    }
                    else {
                        digits = Integer.toString((int)decimals);
                    }
                }
            }
            StringBuilder lang = new StringBuilder();
            if (dValue < 0) {
                lang.append(thWords.get("minus"));
            }
            if (fraction == 0) {
                lang.append(thWords.get("0"));
            }
            else {
                appendLong(lang, fraction, true);
            }

            if (decimalPlaces != 0) {
                if (decimalAsWords) {
                    // A placeholder means the decimals were zero or carried, so nothing follows
                    // the integer words.
                    if (!digits.contains("x")) {
                        lang.append("จุด");
                        for (int d = digits.length(); d < decimalPlaces; d++) {
                            lang.append(thWords.get("0"));
                        }
                        for (int d = 0; d < digits.length(); d++) {
                            lang.append(thWords.get(digits.substring(d, d+1)));
                        }
                    }
                }
                else {
                    lang.append(" " + thWords.get("and") + " " + digits + " / " + divisor);
                }
            }
            String words = lang.toString();
			words = words.trim();
            return words;
        }
        catch (Throwable th) {
        }
        return "Error: ToWords";
    }

	/**
	 * Values of a million or more are written as a recursively spelled count, then "ล้าน", then
	 * the rest below a million. E.g. in 1,000,001 the count 1 is "หนึ่ง". The trailing 1 becomes
	 * "เอ็ด" because appendThai1 is cleared.
	 */
	private static void appendLong(StringBuilder lang, long value, boolean appendThai1) {
		if (value >= 1000000) { // millions
			appendLong(lang, value / 1000000, appendThai1);
			lang.append(thWords.get("1000000"));
			appendThai1 = false;
			value = value % 1000000;
		}
		appendInt(lang, (int)value, appendThai1);
	}

	/**
     * Appends the Thai spelling of a number below one million.
     *
     * @param lang StringBuilder to append to
	 * @param value the number to create the name for
     * @param appendThai1 false if higher places were already written, so a trailing one appears as "เอ็ด".
     */
    private static void appendInt(StringBuilder lang, int value, boolean appendThai1) {
        // Each place writes its digit and then its place word, and clears appendThai1 afterwards.
        // E.g. 21 gives "ยี่สิบเอ็ด" and 11 gives "สิบเอ็ด".
        if (value >= 100000) {
            appendDigitGroup(lang, value / 100000, appendThai1, 5);
            lang.append(thWords.get("100000"));
            appendThai1 = false;
            value = value % 100000;
        }
        if (value >= 10000) {
            appendDigitGroup(lang, value / 10000, appendThai1, 4);
            lang.append(thWords.get("10000"));
            appendThai1 = false;
            value = value % 10000;
        }
        if (value >= 1000) {
            appendDigitGroup(lang, value / 1000, appendThai1, 3);
            lang.append(thWords.get("1000"));
            appendThai1 = false;
            value = value % 1000;
        }
        if (value >= 100) {
            appendDigitGroup(lang, value / 100, appendThai1, 2);
            lang.append(thWords.get("100"));
            appendThai1 = false;
            value = value % 100;
        }
        if (value >= 10) {
			int d = value / 10;
			
			if(d != 2) { // exception: 20 is written "ยี่สิบ", not "สองสิบ"
				appendDigitGroup(lang, d, appendThai1, 1);
				lang.append(thWords.get("10"));
				
			} else {
				lang.append(thWords.get("20"));
			}
            appendThai1 = false;
            value = value % 10;
        }
        appendDigitGroup(lang, value, appendThai1, 0);
    }

    /**
     * Appends the Thai spelling of a single digit (from 1 to 9).
     *
     * @param lang StringBuilder to append to
	 * @param value the digit to create the name for
     * @param appendThai1 false if higher places were already written, so a "1" in the unit place
     *            appears as "เอ็ด".
     * @param pos the decimal place of the digit, 0 for units
     */
    private static void appendDigitGroup(StringBuilder lang, int value, boolean appendThai1, int pos) {
        if (value == 0) {
            return;
        }

		if(value == 1) {
			if(pos == 1) { // a one in the tens place is not spoken, 10 is just "สิบ"
				return;
			}
			
			if(!appendThai1 && pos == 0) { // a trailing one after higher places is spoken as "เอ็ด"
				lang.append(thWords.get("1_last")); // e.g. Number 31 is "สามสิบเอ็ด"
				return;
			}
		}
        lang.append(thWords.get(String.valueOf(value)));
    }

    private static final HashMap<String, String> thWords = new HashMap<String, String>();
    static {
        thWords.put("minus", "ลบ");
        thWords.put("and", "และ");
        thWords.put("1_last", "เอ็ด");

        thWords.put("0", "ศูนย์");
        thWords.put("1", "หนึ่ง");
        thWords.put("2", "สอง");
        thWords.put("3", "สาม");
        thWords.put("4", "สี่");
        thWords.put("5", "ห้า");
        thWords.put("6", "หก");
        thWords.put("7", "เจ็ด");
        thWords.put("8", "แปด");
        thWords.put("9", "เก้า");
        thWords.put("10", "สิบ");
        thWords.put("20", "ยี่สิบ");
        thWords.put("100", "ร้อย");
        thWords.put("1000", "พัน");
        thWords.put("10000", "หมื่น");
        thWords.put("100000", "แสน");
        thWords.put("1000000", "ล้าน");
    }
}
