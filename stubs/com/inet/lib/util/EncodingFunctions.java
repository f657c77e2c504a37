// Small working replacement for the utility library's EncodingFunctions: URL encoding and decoding of parameters and paths.
package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes URL parameters and paths as UTF-8.
 */
public class EncodingFunctions {

    /**
     * Encodes a value for a URL query parameter.
     * @param s the value
     * @return the encoded value, spaces as %20
     */
    public static String encodeUrlParameter( String s ) {
        return URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }

    /**
     * Decodes a URL query parameter.
     * @param s the encoded value
     * @return the value
     */
    public static String decodeUrlParameter( String s ) {
        return URLDecoder.decode( s, StandardCharsets.UTF_8 );
    }

    /**
     * Decodes the %-escapes of a URL path; a '+' stays a '+'.
     * @param s the encoded path
     * @return the path
     */
    public static String decodeUrlPath( String s ) {
        if( s.indexOf( '%' ) < 0 ) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c == '%' && i + 2 < s.length() && isHex( s.charAt( i + 1 ) ) && isHex( s.charAt( i + 2 ) ) ) {
                out.write( Integer.parseInt( s.substring( i + 1, i + 3 ), 16 ) );
                i += 2;
            } else {
                byte[] b = String.valueOf( c ).getBytes( StandardCharsets.UTF_8 );
                if( Character.isHighSurrogate( c ) && i + 1 < s.length() ) {
                    b = s.substring( i, i + 2 ).getBytes( StandardCharsets.UTF_8 );
                    i++;
                }
                out.writeBytes( b );
            }
        }
        return out.toString( StandardCharsets.UTF_8 );
    }

    private static boolean isHex( char c ) {
        return Character.digit( c, 16 ) >= 0;
    }

    /**
     * Encodes a file path for use in a URL: every char but letters, digits, "/", "-", "_", ".", "~"
     * and ":" is %-escaped as UTF-8; backslashes become slashes.
     * @param path the file path
     * @return the encoded path
     */
    public static String encodeFileUrlPath( String path ) {
        StringBuilder sb = new StringBuilder( path.length() + 16 );
        for( byte b : path.replace( '\\', '/' ).getBytes( StandardCharsets.UTF_8 ) ) {
            int c = b & 0xFF;
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || "/-_.~:".indexOf( c ) >= 0 ) {
                sb.append( (char)c );
            } else {
                sb.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) ).append( Character.toUpperCase( Character.forDigit( c & 0xF, 16 ) ) );
            }
        }
        return sb.toString();
    }
}
