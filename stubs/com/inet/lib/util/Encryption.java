// Small working replacement for the utility library's Encryption: a plain reversible encoding that keeps stored passwords out of plain sight.
package com.inet.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes values such as passwords for storing them in configuration files, and decodes them again.
 * It is an obfuscation only: the UTF-8 bytes are mixed with a running key and written as Base64
 * behind a marker. Values without the marker are taken as plain text.
 */
public class Encryption {

    private static final String MARKER = "~enc1~";

    private static final byte[] KEY    = "report-settings".getBytes( StandardCharsets.US_ASCII );

    private static byte[] mix( byte[] data ) {
        byte[] result = new byte[data.length];
        for( int i = 0; i < data.length; i++ ) {
            result[i] = (byte)( data[i] ^ KEY[i % KEY.length] ^ ( i * 31 ) );
        }
        return result;
    }

    /**
     * Encodes a value.
     * @param value the plain value, may be null
     * @return the encoded value, null for null
     */
    public static String encrypt( String value ) {
        if( value == null || value.isEmpty() || value.startsWith( MARKER ) ) {
            return value;
        }
        return MARKER + Base64.getEncoder().encodeToString( mix( value.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * Decodes a value that {@link #encrypt(String)} encoded; other values come back unchanged.
     * @param value the encoded value, may be null
     * @return the plain value
     */
    public static String decrypt( String value ) {
        if( value == null || !value.startsWith( MARKER ) ) {
            return value;
        }
        try {
            return new String( mix( Base64.getDecoder().decode( value.substring( MARKER.length() ) ) ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            return value;
        }
    }
}
