// Small working replacement for the HTML engine's Base64: lenient decoding of Base64 text as found in HTML.
package com.inet.html.utils;

import javax.annotation.Nonnull;

/**
 * Base64 decoding.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped, the URL safe letters
     * '-' and '_' are accepted.
     * @param text the text
     * @return the bytes
     */
    public static byte[] decode( @Nonnull String text ) {
        StringBuilder clean = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '-' ) {
                c = '+';
            } else if( c == '_' ) {
                c = '/';
            }
            if( ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || ( c >= '0' && c <= '9' ) || c == '+' || c == '/' ) {
                clean.append( c );
            }
        }
        while( clean.length() % 4 != 0 ) {
            clean.append( '=' );
        }
        return java.util.Base64.getDecoder().decode( clean.toString() );
    }
}
