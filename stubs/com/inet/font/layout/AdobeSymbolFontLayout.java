// Small working replacement for the font library's AdobeSymbolFontLayout: the layout of the standard Symbol font,
// whose built-in encoding puts Greek letters and mathematical signs on the Latin codes.
package com.inet.font.layout;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Layout and encoding of the Adobe Symbol font. The text is measured with the characters that the codes stand for.
 */
public class AdobeSymbolFontLayout extends JavaFontLayout {

    /** Unicode characters of the Symbol codes 0x20 to 0x7E; a space marks a code that keeps its ASCII meaning. */
    private static final String LOW = " !\u2200#\u2203%&\u220B()\u2217+,\u2212./0123456789:;<=>?"
                    + "\u2245\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C\u039D\u039F"
                    + "\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396[\u2234]\u22A5_\u203E"
                    + "\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB\u03BC\u03BD\u03BF"
                    + "\u03C0\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6{|}\u223C";

    /** Unicode characters of the Symbol codes 0xA1 to 0xFE. */
    private static final String HIGH = "\u03D2\u2032\u2264\u2044\u221E\u0192\u2663\u2666\u2665\u2660\u2194\u2190\u2191\u2192\u2193"
                    + "\u00B0\u00B1\u2033\u2265\u00D7\u221D\u2202\u2022\u00F7\u2260\u2261\u2248\u2026\u23D0\u23AF\u21B5"
                    + "\u2135\u2111\u211C\u2118\u2297\u2295\u2205\u2229\u222A\u2283\u2287\u2284\u2282\u2286\u2208\u2209"
                    + "\u2220\u2207\u00AE\u00A9\u2122\u220F\u221A\u22C5\u00AC\u2227\u2228\u21D4\u21D0\u21D1\u21D2\u21D3"
                    + "\u25CA\u2329\u00AE\u00A9\u2122\u2211\u239B\u239C\u239D\u23A1\u23A2\u23A3\u23A7\u23A8\u23A9\u23AA"
                    + "\u20AC\u232A\u222B\u2320\u23AE\u2321\u239E\u239F\u23A0\u23A4\u23A5\u23A6\u23AB\u23AC\u23AD";

    private static final Map<Character, Integer> UNICODE_TO_CODE = new HashMap<>();

    static {
        for( int i = 0; i < LOW.length(); i++ ) {
            UNICODE_TO_CODE.putIfAbsent( LOW.charAt( i ), 0x20 + i );
        }
        for( int i = 0; i < HIGH.length(); i++ ) {
            UNICODE_TO_CODE.putIfAbsent( HIGH.charAt( i ), 0xA1 + i );
        }
    }

    /**
     * Creates a layout of the Symbol font.
     * @param sizeTwips the size in twips
     */
    public AdobeSymbolFontLayout( int sizeTwips ) {
        super( new Font( Font.SERIF, Font.PLAIN, 12 ), "Symbol", sizeTwips );
    }

    /**
     * Returns the Unicode character that a Symbol code stands for.
     * @param code the code
     * @return the character
     */
    private static char toUnicode( int code ) {
        if( code >= 0x20 && code < 0x20 + LOW.length() ) {
            return LOW.charAt( code - 0x20 );
        }
        if( code >= 0xA1 && code < 0xA1 + HIGH.length() ) {
            return HIGH.charAt( code - 0xA1 );
        }
        return (char)code;
    }

    @Override
    public int charWidth( int c ) {
        if( c >= 0xF020 && c <= 0xF0FF ) {
            c -= 0xF000;
        }
        return super.charWidth( UNICODE_TO_CODE.containsKey( (char)c ) || c > 0xFF ? c : toUnicode( c ) );
    }

    /**
     * Encodes a text with the built-in encoding of the Symbol font. Characters of the private range 0xF020 to 0xF0FF
     * stand for their low byte.
     * @param text the text
     * @param codesFirst true if characters below 256 are Symbol codes already (text written for a symbol code page
     *            font); false if the text is Unicode and Greek and mathematical characters are mapped to their codes
     * @return the codes
     */
    public static byte[] getBytes( String text, boolean codesFirst ) {
        byte[] bytes = new byte[text.length()];
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            int code;
            if( c >= 0xF020 && c <= 0xF0FF ) {
                code = c - 0xF000;
            } else if( codesFirst && c < 256 ) {
                code = c;
            } else {
                Integer mapped = UNICODE_TO_CODE.get( c );
                code = mapped != null ? mapped : c < 256 ? c : ' ';
            }
            bytes[i] = (byte)code;
        }
        return bytes;
    }
}
