package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;

/**
 * utility to hold box drawing characters used by the text document writers.
 * <p>
 * The characters are looked up in a character encoding because box drawing characters
 * come from the unicode block starting at 0x2500, so neither ANSI nor
 * Latin-1 nor Latin-1+ can correctly display them. On such platforms, the
 * ASCII '+', '-' and '|' characters are used instead to show only a very
 * plain framing appearance.
 */
@SuppressWarnings("javadoc")
public class BoxDrawingChars {

    /**
     * box chars as unicode.
     *
     * This array holds the box characters for unicode. The index gets calculated
     * from the line directions that are combined at a position.
     */
    static private final char[] unicodeChars = new char[] { //
            ' ', '\u2500', '\u2502', '\u2518', // //
            '\u2500', '\u2500', '\u2514', '\u2534', //
            ' ', '\u2510', '\u2502', '\u2524', //
            '\u250c', '\u252c', '\u251c', '\u253c' //
    };

    /**
     * the Ascii fallback.
     * <p>
     * Line drawing characters from the {@link #unicodeChars} are substituted with
     * ASCII based '-', '|' and '+' because these are widely available.
     */
    static private final char[] asciiChars = new char[] { ' ', '-', '|', '+', //
            '-', '-', '+', '+', //
            ' ', '+', '|', '+', //
            '+', '+', '+', '+' //
    };

    /**
     * the Unicode double line drawing.
     */
    static private final char[] doubleLineChars = new char[] { ' ', '\u2550', '\u2551', '\u255d', //
            '\u2550', '\u2550', '\u255a', '\u2569', //
            ' ', '\u2557', '\u2551', '\u2563', //
            '\u2554', '\u2566', '\u2560', '\u256c' //
    };

    /** line chars in the encoding used. */
    private final char[] lineChars;

    /** holder for the double line based variant. */
    private final char[] doubleChars;

    /**
     * create a reference for an encoding.
     * @param enc the encoding used
     */
    BoxDrawingChars(CharEncoding enc) {
        // The Unicode set is used only if every one of its characters encodes; a single failure
        // switches the whole set to ASCII.
        lineChars = supportsEncoding(unicodeChars, enc) ? unicodeChars : asciiChars;
        // Without double-line support, double requests get the single-line set, which may itself
        // be the ASCII fallback.
        doubleChars = supportsEncoding(doubleLineChars, enc) ? doubleLineChars : lineChars;
    }

    /**
     * check if an encoding supports a set of characters.
     *
     * @param chars the characters to test for
     * @param enc the descriptor of the encoding
     * @return true if the encoding can handle any character, i.e. no '?' will be added to the text
     */
    private boolean supportsEncoding(char[] chars, CharEncoding enc) {
        for (char ch : chars) {
            // A character counts as unencodable when its encoded form starts with '?'. The blank
            // entries are tested too.
            if (enc.get(ch)[0] == '?') {
                return false;
            }
        }
        return true;
    }

    /**
     * get a box drawing char suitable for a given style.
     *
     * @param type is the index built from the line directions combined for the 4 directions.
     * @param doubleLine specifies how to treat the request
     * @return character used in output text
     */
    char charFor(int type, boolean doubleLine) {
        // All three tables have 16 entries in the same order, so type must be 0 to 15, or an
        // ArrayIndexOutOfBoundsException results.
        return doubleLine ? doubleChars[type] : lineChars[type];
    }


}
