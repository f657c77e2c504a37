// Small working replacement for the font library's FontEncoder: a single byte encoding for a simple PDF font,
// WinAnsiEncoding where it fits, and free codes reassigned to the other characters of the text, with the widths
// and the /Differences array for them.
package com.inet.font.layout;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.font.CharMetricsProvider;
import com.inet.shared.utils.MemoryStream;

/**
 * Encodes text for a simple font with at most 256 characters.
 */
public class FontEncoder implements HasEncodingDifferences {

    private static final Charset CP1252 = Charset.forName( "Cp1252" );

    private static final char[] WIN_ANSI = new char[256];

    static {
        for( int code = 0; code < 256; code++ ) {
            String s = new String( new byte[] { (byte)code }, CP1252 );
            char c = s.charAt( 0 );
            WIN_ANSI[code] = c == '\uFFFD' || Character.isISOControl( c ) ? 0 : c;
        }
    }

    private final CharMetricsProvider metrics;

    private final char[] codeToChar = new char[256];

    private final Map<Character, Integer> charToCode = new HashMap<>();

    /**
     * Creates an encoder.
     * @param metrics the widths of the font
     */
    public FontEncoder( @Nonnull CharMetricsProvider metrics ) {
        this.metrics = metrics;
    }

    /**
     * Returns the WinAnsi code of a character.
     */
    private static int winAnsiCode( char c ) {
        CharsetEncoder encoder = CP1252.newEncoder();
        try {
            ByteBuffer b = encoder.encode( CharBuffer.wrap( new char[] { c } ) );
            return b.get( 0 ) & 0xFF;
        } catch( CharacterCodingException e ) {
            return -1;
        }
    }

    /**
     * Returns the code of a character, assigning one if it has none yet.
     * @return the code or -1 if no code is free
     */
    private int code( char c, boolean assign ) {
        Integer code = charToCode.get( c );
        if( code != null ) {
            return code;
        }
        int win = winAnsiCode( c );
        int found = -1;
        if( win >= 32 && codeToChar[win] == 0 ) {
            found = win;
        } else {
            // free codes: the control range first, then the upper half, whose WinAnsi characters are rare
            for( int i = 1; i < 256 && found < 0; i++ ) {
                int candidate = i < 32 ? i : i + 95; // 1..31, then 127..255
                if( candidate > 255 ) {
                    break;
                }
                if( codeToChar[candidate] == 0 ) {
                    found = candidate;
                }
            }
        }
        if( found >= 0 && assign ) {
            codeToChar[found] = c;
            charToCode.put( c, found );
        }
        return found;
    }

    /**
     * Checks whether all characters of the text fit into the codes still free.
     * @param text the text
     * @return true if the text can be encoded
     */
    public synchronized boolean textCanBeWritten( String text ) {
        int free = 0;
        for( int i = 1; i < 256; i++ ) {
            if( codeToChar[i] == 0 && ( i < 32 || i > 126 ) ) {
                free++;
            }
        }
        Map<Character, Boolean> needed = new HashMap<>();
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( charToCode.containsKey( c ) || needed.containsKey( c ) ) {
                continue;
            }
            int win = winAnsiCode( c );
            if( win >= 32 && win <= 126 && codeToChar[win] == 0 ) {
                needed.put( c, Boolean.FALSE ); // its own ASCII code is free
            } else {
                needed.put( c, Boolean.TRUE );
                free--;
            }
        }
        return free >= 0;
    }

    /**
     * Encodes a text, assigning codes to new characters. Characters without a free code are written as code 0.
     * @param text the text
     * @return the codes
     */
    public synchronized byte[] encodeText( String text ) {
        byte[] bytes = new byte[text.length()];
        for( int i = 0; i < text.length(); i++ ) {
            int code = code( text.charAt( i ), true );
            bytes[i] = (byte)Math.max( code, 0 );
        }
        return bytes;
    }

    /**
     * Returns the lowest used code.
     * @return the first char of the font
     */
    public synchronized int getMinChar() {
        for( int i = 0; i < 256; i++ ) {
            if( codeToChar[i] != 0 ) {
                return i;
            }
        }
        return 32;
    }

    /**
     * Returns the highest used code.
     * @return the last char of the font
     */
    public synchronized int getMaxChar() {
        for( int i = 255; i >= 0; i-- ) {
            if( codeToChar[i] != 0 ) {
                return i;
            }
        }
        return 32;
    }

    /**
     * Returns the character of a code.
     * @param code the code
     * @return the assigned character, else the WinAnsi character, 0 for none
     */
    protected synchronized char getCharOfCode( int code ) {
        return codeToChar[code] != 0 ? codeToChar[code] : WIN_ANSI[code];
    }

    /**
     * Returns the widths in 1/1000 em of the codes from the first to the last char, separated by spaces.
     * @return the widths
     */
    public MemoryStream getWidthsStream() {
        MemoryStream out = new MemoryStream();
        int max = getMaxChar();
        for( int code = getMinChar(); code <= max; code++ ) {
            char c = getCharOfCode( code );
            out.writeIntAsString( c == 0 ? 0 : metrics.getCharWidth1000( c ) );
            out.write( ' ' );
        }
        return out;
    }

    @Override
    public synchronized MemoryStream getDifferences() {
        MemoryStream out = new MemoryStream();
        int last = -2;
        for( int code = 0; code < 256; code++ ) {
            char c = codeToChar[code];
            if( c != 0 && c != WIN_ANSI[code] ) {
                if( code != last + 1 ) {
                    out.writeASCII( " " + code );
                }
                out.writeASCII( " /" + glyphName( c ) );
                last = code;
            }
        }
        return out;
    }

    /**
     * Returns the glyph name of a character as the Adobe glyph list forms it for characters without a name.
     * @param c the character
     * @return the name, e.g. uni0141
     */
    protected static String glyphName( char c ) {
        String hex = Integer.toHexString( c ).toUpperCase();
        return "uni" + "0000".substring( hex.length() ) + hex;
    }
}
